/*
 * Wraps Android's DownloadManager for single-file downloads into the shared public Downloads
 * directory. A caller enqueues with startDownload and keeps the returned id. The Context overload
 * resolves string resources and the system service, then delegates to the DownloadManager
 * overload. That id later feeds queryDownloadStatus, which copies one row of the download table
 * into a reusable QueryResult, or removeDownload. getDownloadFile rebuilds the same absolute path
 * the request targets, so the finished file can be found by name. Missing or empty arguments give
 * -1, null, a cleared result or no action rather than an error.
 */
package com.neusoft.carrefour.upgrade;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DownloadManagerUtils {
    private final static boolean    LOG                     = false;
    private final static String     TAG                     = "DownloadManagerUtils";

    /**
     * Returns the id from the DownloadManager overload, or -1 when the context is null, the URL or
     * file name is empty, or the download service is unavailable. Resource ids of 0 or less mean
     * no title or description; for example, iTitle 0 leaves sTitle null, so the request gets no
     * title. A null Resources still lets the download start, just untitled.
     */
    public static long startDownload(Context oContext, String sUrl,
                                     String sFileName, int iTitle,
                                     int iDescription) {
        final long lRC;

        String sTitle = null;
        String sDescription = null;
        DownloadManager oDownloadManager = null;

        if (oContext != null &&
            sUrl != null && 0 < sUrl.length() &&
            sFileName != null && 0 < sFileName.length()) {
            final Resources oResources = oContext.getResources();
            if (oResources != null) {

                if (0 < iTitle) {
                    sTitle = oResources.getString(iTitle);
                }

                if (0 < iDescription) {
                    sDescription = oResources.getString(iDescription);
                }
            }

            oDownloadManager =
                    (DownloadManager)oContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        if (oDownloadManager != null) {
            lRC =
                    startDownload(oDownloadManager, sUrl, sFileName, sTitle, sDescription);

        } else {
            lRC = -1L;
        }


        return lRC;
    }

    /**
     * Enqueues only when external storage is mounted, because the destination lies in the public
     * Downloads directory. Otherwise, or with a null manager or an empty URL or file name, it
     * returns -1. On success the returned id is what queryDownloadStatus and removeDownload take.
     */
    public static long startDownload(DownloadManager oDownloadManager,
                                     String sUrl, String sFileName,
                                     String sTitle, String sDescription) {
        long lRC = -1L;

        if (oDownloadManager != null &&
            sUrl != null && 1 <= sUrl.length() &&
            sFileName != null && 1 <= sFileName.length() &&
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            final File oDirectory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // mkdir creates only the last directory level and its result is ignored; an existing
            // Downloads directory makes it a no-op.
            if (oDirectory != null) {
                oDirectory.mkdir();
            }

            final Uri oUri = Uri.parse(sUrl);
            final DownloadManager.Request oRequest =
                new DownloadManager.Request(oUri);
            if (oRequest != null) {
                // Either Wi-Fi or mobile data may carry the transfer, but not while roaming.
                oRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                                                DownloadManager.Request.NETWORK_MOBILE);
                oRequest.setAllowedOverRoaming(false);
                // Empty strings are treated like null, so no empty title or description is ever
                // set on the request.
                if (sTitle != null &&
                    0 < sTitle.length()) {
                    oRequest.setTitle(sTitle);
                }

                if (sDescription != null &&
                    0 < sDescription.length()) {
                    oRequest.setDescription(sDescription);
                }
                oRequest.setShowRunningNotification(true);
                // The file lands as sFileName inside the public Downloads directory, the same path
                // getDownloadFile returns for that name; for example, "update.apk" becomes
                // <Downloads>/update.apk.
                oRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                                           sFileName);


                lRC = oDownloadManager.enqueue(oRequest);
            }
        }

        return lRC;
    }

    /**
     * Ids of 0 or less are ignored, so passing the -1 failure value from startDownload is a no-op.
     */
    public static void removeDownload(DownloadManager oDownloadManager,
                                      long lDownloadId) {
        if (oDownloadManager != null && 0L < lDownloadId) {
            oDownloadManager.remove(lDownloadId);
        }
    }

    /**
     * Fills oQR, or a new QueryResult when it is null, from the row whose id matches lDownloadId,
     * and returns that same object. The object is cleared first, so when no row matches or the
     * manager is null, the caller sees the -1 and null defaults instead of values left from an
     * earlier query.
     */
    public static QueryResult queryDownloadStatus(DownloadManager oDownloadManager,
                                                  long lDownloadId,
                                                  QueryResult               oQR) {
        if (oQR == null) {
            oQR = new QueryResult();
        }
        final QueryResult oRC = oQR.clear();

        Cursor oCursor = null;
        final DownloadManager.Query oQuery = new DownloadManager.Query();
        if (oQuery != null &&
            oDownloadManager != null) {
            oQuery.setFilterById(lDownloadId);
            oCursor = oDownloadManager.query(oQuery);
        }

        if (oCursor != null) {
            try {
                // Only the first row of the id-filtered cursor is read; an empty cursor leaves
                // every field at its cleared default.
                if (oCursor.moveToFirst()) {
                    oQR.m_lId =
                            oCursor.getLong(oCursor.getColumnIndex(DownloadManager.COLUMN_ID));

                    oQR.m_sTitle =
                            oCursor.getString(oCursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    oQR.m_sDescription =
                            oCursor.getString(oCursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                    oQR.m_sUri =
                            oCursor.getString(oCursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    oQR.m_sMediaType =
                            oCursor.getString(oCursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    oQR.m_lTotalSize =
                            oCursor.getLong(oCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    oQR.m_sLocalUri =
                            oCursor.getString(oCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));


                    oQR.m_iStatus =
                            oCursor.getInt(oCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    oQR.m_iReason =
                            oCursor.getInt(oCursor.getColumnIndex(DownloadManager.COLUMN_REASON));


                    oQR.m_lDownloadSoFar =
                            oCursor.getLong(oCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    oQR.m_lTimestamp =
                            oCursor.getLong(oCursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                }

                // Nulling the reference marks the cursor as closed, so the fallback close below
                // runs only if an exception skipped this point.
                oCursor.close();
                oCursor = null;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Still set only when reading the cursor failed above
        if (oCursor != null) {
            try {
                oCursor.close();
                oCursor = null;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return oRC;
    }

    /**
     * Returns the absolute path of sFileName inside the public Downloads directory, or null for a
     * null or empty name. The path is built whether or not the file exists, so existence has to be
     * checked separately.
     */
    public static String getDownloadFile(String sFileName) {
        final String sRC;

        File oFile = null;

        if (sFileName != null && 0 < sFileName.length()) {
            final File oPath =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (oPath != null) {
                oFile = new File(oPath, sFileName);
            }
        }

        if (oFile != null) {
            sRC = oFile.getAbsolutePath();

        } else {
            sRC = null;
        }

        return sRC;
    }


    /**
     * Snapshot of one download row. A field holding -1 or null was not read, either because clear
     * ran last or because no matching row existed.
     */
    public static class QueryResult {
        private final static boolean    ILOG    = false;
        private final static String     ITAG    = "DownloadManagerUtils.QueryResult";
        private long    m_lId                   = -1L;
        private String  m_sTitle                = null;
        private String  m_sDescription          = null;
        private String  m_sUri                  = null;
        private String  m_sMediaType            = null;
        private long    m_lTotalSize            = -1L;
        private String  m_sLocalUri             = null;
        private int     m_iStatus               = -1;
        private int     m_iReason               = -1;
        private long    m_lDownloadSoFar        = -1L;
        private long    m_lTimestamp            = -1L;

        /**
         * Resets every field to its unread default and returns this, which lets
         * queryDownloadStatus reuse one instance across repeated polls.
         */
        public QueryResult clear() {
            m_lId = -1L;
            m_sTitle = null;
            m_sDescription = null;
            m_sUri = null;
            m_sMediaType = null;
            m_lTotalSize = -1L;
            m_sLocalUri = null;
            m_iStatus = -1;
            m_iReason = -1;
            m_lDownloadSoFar = -1L;
            m_lTimestamp = -1L;

            return this;
        }

        public long getId() {
            return m_lId;
        }

        public String getTitle() {
            return m_sTitle;
        }
        public String getDescription() {
            return m_sDescription;
        }

        public String getUri() {
            return m_sUri;
        }
        public String getMediaType() {
            return m_sMediaType;
        }

        public long getTotalSize() {
            return m_lTotalSize;
        }

        public String getLocalUri() {
            return m_sLocalUri;
        }

        public int getStatus() {
            return m_iStatus;
        }

        /**
         * Maps a DownloadManager status code to its constant name for logging; any other value,
         * including the cleared -1, gives "UNKNOWN".
         */
        public static String getStatus(int iStatus) {
            final String sRC;

            switch (iStatus) {
            case DownloadManager.STATUS_FAILED:
                sRC = "FAILED";
                break;

            case DownloadManager.STATUS_PAUSED:
                sRC = "PAUSED";
                break;

            case DownloadManager.STATUS_PENDING:
                sRC = "PENDING";
                break;

            case DownloadManager.STATUS_RUNNING:
                sRC = "RUNNING";
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                sRC = "SUCCESSFUL";
                break;

            default:
                sRC = "UNKNOWN";
            }

            return sRC;
        }

        public int getReason() {
            return m_iReason;
        }

        /**
         * Maps a reason code to its constant name. It covers both the ERROR_* codes that accompany
         * a failed status and the PAUSED_* codes that accompany a paused one; unlisted values,
         * including the cleared -1, give "UNKNOWN".
         */
        public static String getReason(int iReason) {
            final String sRC;

            switch (iReason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                sRC = "ERROR_CANNOT_RESUME";
                break;

            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                sRC = "ERROR_DEVICE_NOT_FOUND";
                break;

            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                sRC = "ERROR_FILE_ALREADY_EXISTS";
                break;

            case DownloadManager.ERROR_FILE_ERROR:
                sRC = "ERROR_FILE_ERROR";
                break;

            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                sRC = "ERROR_HTTP_DATA_ERROR";
                break;

            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                sRC = "ERROR_INSUFFICIENT_SPACE";
                break;

            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                sRC = "ERROR_TOO_MANY_REDIRECTS";
                break;

            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                sRC = "ERROR_UNHANDLED_HTTP_CODE";
                break;

            case DownloadManager.ERROR_UNKNOWN:
                sRC = "ERROR_UNKNOWN";
                break;

            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                sRC = "PAUSED_QUEUED_FOR_WIFI";
                break;

            case DownloadManager.PAUSED_UNKNOWN:
                sRC = "PAUSED_UNKNOWN";
                break;

            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                sRC = "PAUSED_WAITING_FOR_NETWORK";
                break;

            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                sRC = "PAUSED_WAITING_TO_RETRY";
                break;

            default:
                sRC = "UNKNOWN";
            }

            return sRC;
        }

        public long getDownloadSoFar() {
            return m_lDownloadSoFar;
        }

        public long getTimestamp() {
            return m_lTimestamp;
        }

        /**
         * Logs the snapshot at debug level, turning status and reason codes into names through the
         * static helpers above.
         */
        public void dump() {
            Log.d(ITAG, "dump|Id=" + m_lId + ",Timestamp=" + m_lTimestamp);
            Log.d(ITAG, "dump|    Title=" + m_sTitle +
                  ",Description=" + m_sDescription);
            Log.d(ITAG, "dump|    Uri=" + m_sUri +
                  ",MediaType=" + m_sMediaType);
            Log.d(ITAG, "dump|    TotalSize=" + m_lTotalSize +
                  ",DownloadSoFar=" + m_lDownloadSoFar);
            Log.d(ITAG, "dump|    Status=" + getStatus(m_iStatus) +
                  ",iReason=" + getReason(m_iReason));
        }
    }
}
