/*
 * Wraps Android's DownloadManager to track one download at a time in static state and report its
 * outcome to one listener. initalize stores a context and registers a broadcast receiver.
 * startDownload asks DownloadManagerUtils to remove the previously tracked download, enqueues a
 * new one and starts a once-per-second status poll on a Handler. Both the poll and the completion
 * broadcast go through onDwnloadStatus, which stops polling, resets the tracked id and notifies
 * the listener when the download completes or the query reports a negative id. uninitalize
 * unregisters the receiver and stops polling.
 */
package com.neusoft.carrefour.upgrade;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

public class DownloadManagerHelper extends DownloadManagerUtils {

    // Log
    private static final String TAG = "DownloadManagerHelper";
    private static final boolean LOG = false;

    // Msg
    private static final String STR_STATUS_CHECK = "STR_STATUS_CHECK";
    private static final int MSG_STATUS_CHECK = 100;

    // DownloadManager
    private static Context m_oContext = null;
    private static DownloadManager m_oDownloadManager = null;
    private static IDownloadListener m_oDownloadListener = null;

    /**
     * Id of the tracked download. It is -1 when none is tracked, and a positive value keeps the
     * poll running.
     */
    private static long m_lLastDownloadId = -1L;
    private static String m_sUrl = null;
    private static String m_sFileName = null;

    private static Handler m_oHandler = new Handler() {
        @Override
        public void handleMessage(Message oMsg) {

            QueryResult eQR = null;
            // Reads the id before the query, because onDwnloadStatus may reset it to -1.
            long oLastDownloadId = m_lLastDownloadId;

            if (MSG_STATUS_CHECK == oMsg.what) {
                if (0 < oLastDownloadId) {
                    eQR = onDwnloadStatus(m_oContext, oLastDownloadId, STR_STATUS_CHECK, (QueryResult) oMsg.obj);
                    // The query result rides in the message, so the next poll clears and reuses
                    // the same object.
                    oMsg.obj = eQR;
                }
            }

            // The field is read again here, so a download finished by this poll stops the loop
            // instead of rescheduling it.
            if (0 < m_lLastDownloadId) {
                sendCheckMessage(oMsg.obj);
            }
        }
    };

    private static BroadcastReceiver m_oBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context oContext, Intent oIntent) {
            // Broadcasts for other downloads are ignored because their id does not match the
            // tracked one.
            long lDownloadId = oIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);

            // only onComplete doing
            if (-1L < m_lLastDownloadId && m_lLastDownloadId == lDownloadId) {
                onDwnloadStatus(oContext, lDownloadId, oIntent.getAction(), null);
            }
        }
    };

    public interface IDownloadListener {
        /**
         * eStatus is 0 only for a successful completion and -1 otherwise, including failure and a
         * download that the query no longer finds.
         */
        void OnDownloadManagerStatusChanged(QueryResult eQueryResult, int eStatus, String sUrl, String sFileName);
    }

    /**
     * Works only for the first non-null context. Later calls return false and do not register the
     * receiver again.
     */
    public static boolean initalize(Context oContext) {

        boolean bRet = false;

        if (null == m_oContext && null != oContext) {

            m_oContext = oContext;

            IntentFilter oIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            oIntentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            oIntentFilter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            m_oContext.registerReceiver(m_oBroadcastReceiver, oIntentFilter);

            bRet = true;
        }
        return bRet;
    }

    /**
     * The tracked id, URL and file name are left as they are, so the next startDownload still
     * passes the old id to removeDownload.
     */
    public static boolean uninitalize() {

        if (null != m_oContext) {
            m_oContext.unregisterReceiver(m_oBroadcastReceiver);
        }

        removeCheckMessage();

        m_oContext = null;
        m_oDownloadManager = null;

        m_oDownloadListener = null;

        return true;
    }

    public static void setDownloadListener(IDownloadListener oDownloadListener) {
        m_oDownloadListener = oDownloadListener;
    }

    /**
     * A resource id of 0 or below leaves the title or description null; for example, iTitle 0
     * yields a null title.
     */
    public static boolean startDownload(String sUrl, String sFileName, int iTitle, int iDescription) {

        String sTitle = null;
        String sDescription = null;

        Context oContext = m_oContext;
        Resources oResources = null;

        if (null != oContext) {
            oResources = oContext.getResources();
            if (null != oResources) {
                if (0 < iTitle) {
                    sTitle = oResources.getString(iTitle);
                }
                if (0 < iDescription) {
                    sDescription = oResources.getString(iDescription);
                }
            }
        }

        return startDownload(sUrl, sFileName, sTitle, sDescription);
    }

    public static boolean startDownload(String sUrl, String sFileName, String sTitle, String sDescription) {

        boolean bRet = false;
        Context oContext = m_oContext;

        // The DownloadManager is fetched lazily and kept until uninitalize. Without a context it
        // stays null and this returns false.
        if (null == m_oDownloadManager && null != oContext) {
            m_oDownloadManager = (android.app.DownloadManager) oContext
                    .getSystemService(Context.DOWNLOAD_SERVICE);
        }

        if (null != m_oDownloadManager) {
            // Passes the previous id, which is -1 when nothing was tracked.
            DownloadManagerUtils.removeDownload(m_oDownloadManager, m_lLastDownloadId);
        }

        m_lLastDownloadId = -1L;
        m_sUrl = null;
        m_sFileName = null;

        if (null != m_oDownloadManager) {
            m_sUrl = sUrl;
            // The stored file name is the value from getDownloadFile, while the enqueue call
            // receives the raw name.
            m_sFileName = DownloadManagerUtils.getDownloadFile(sFileName);
            m_lLastDownloadId = DownloadManagerUtils.startDownload(m_oDownloadManager, sUrl, sFileName, sTitle,
                    sDescription);
        }

        if (0 < m_lLastDownloadId) {
            bRet = true;
            // The first poll starts with no result object, and the handler supplies one from then
            // on.
            sendCheckMessage(null);
        }
        return bRet;
    }

    private static boolean sendCheckMessage(Object oObject) {

        boolean bRet = false;
        Handler oHandler = m_oHandler;

        if (null != oHandler) {
            // Clearing pending checks first keeps at most one check queued.
            oHandler.removeMessages(MSG_STATUS_CHECK);
            Message oMessage = oHandler.obtainMessage(MSG_STATUS_CHECK);
            if (null != oMessage) {
                oMessage.obj = oObject;
                bRet = oHandler.sendMessageDelayed(oMessage, 1000L);
            }
        }
        return bRet;
    }

    private static void removeCheckMessage() {

        Handler oHandler = m_oHandler;

        if (null != oHandler) {
            oHandler.removeMessages(MSG_STATUS_CHECK);
        }
    }

    /**
     * Needs an id of at least 0 and a context, falling back to the stored one. The query uses the
     * stored manager and id rather than lDownloadId. It returns oQR, reset, for the notification
     * and view actions.
     */
    private static QueryResult onDwnloadStatus(Context oContext, long lDownloadId, String sAction, QueryResult oQR) {

        QueryResult oRet = null;
        Context oC = oContext;

        if (null == oC) {
            oC = m_oContext;
        }

        if (0 <= lDownloadId && null != oC) {
            oRet = oQR;
            if (null != oRet) {
                oRet.clear();
            }
            boolean bCallback = false;
            int iStatus = -1;
            
            if (STR_STATUS_CHECK.equals(sAction)) {
                oRet = queryDownloadStatus(m_oDownloadManager, m_lLastDownloadId, oRet);
                // A negative id from the query ends tracking and is reported as status -1.
                if (0 > oRet.getId()) {
                    iStatus = -1;
                    bCallback = true;
                    removeCheckMessage();
                    m_lLastDownloadId = -1;
                }
            } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(sAction)) {
                oRet = queryDownloadStatus(m_oDownloadManager, m_lLastDownloadId, oRet);
                if (DownloadManager.STATUS_SUCCESSFUL == oRet.getStatus()) {
                    // Only STATUS_SUCCESSFUL maps to 0. Failure and any other status stay at the
                    // initial -1.
                    iStatus = 0;
                } else if (DownloadManager.STATUS_FAILED == oRet.getStatus()) {
                    iStatus = -1;
                }
                bCallback = true;

                removeCheckMessage();
                m_lLastDownloadId = -1;
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(sAction)) {
            } else if (DownloadManager.ACTION_VIEW_DOWNLOADS.equals(sAction)) {
            }

            IDownloadListener oDownloadListener = m_oDownloadListener;
            if (bCallback && null != oDownloadListener) {
                oDownloadListener.OnDownloadManagerStatusChanged(oRet, iStatus, m_sUrl, m_sFileName);
            }
        }

        return oRet;
    }

}
