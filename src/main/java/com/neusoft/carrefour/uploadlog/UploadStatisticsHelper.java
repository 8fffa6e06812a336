/*
 * Records user-action statistics rows in the local database and uploads them on a repeating
 * background timer. initalize must run first: it stores the Context and database helper in static
 * fields that saveOneStatisticsLog, the timer task and uninitalize all share. saveOneStatisticsLog
 * stamps each row with user, shop, client version and time. startUploadStatisticsLogTimer
 * schedules UploadLogTimerTask, which on each tick starts an AddLogInfoLogic request on an async
 * executor when the upload table holds rows. uninitalize clears the shared state and cancels the
 * task but leaves the process-wide Timer running.
 */
package com.neusoft.carrefour.uploadlog;

import android.content.Context;
import android.util.Log;

import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.databasehelper.DatabaseHelper;
import com.neusoft.carrefour.entity.UploadInfoEntity;
import com.neusoft.carrefour.logic.AddLogInfoLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.networkstatus.NetworkStatus;
import com.neusoft.carrefour.networkstatus.WifiConnectivityInfo;
import com.neusoft.carrefour.preferences.MyServerConfigPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UploadStatisticsHelper {
    private final static boolean LOG = false;
    private final static String  TAG = "UploadStatisticsHelper";

    private static Context        m_oContext;
    private static DatabaseHelper m_oDatabaseHelper;

    private static UploadLogTimerTask m_oUploadLogTimerTask;
    private static Timer              m_oUploadLogTimer;

    static {
        m_oContext = null;
        m_oDatabaseHelper = null;

        m_oUploadLogTimerTask = null;
        // The timer is created once per process and kept, so a new MainActivity can start it again.
        m_oUploadLogTimer = new Timer("UploadLogTimer");
    }

    /**
     * Only the first call with a non-null Context takes effect and returns true. Later calls
     * return false and keep the stored Context until uninitalize clears it.
     */
    public static boolean initalize(Context oContext) {
        boolean bRC = false;

        if (m_oContext == null &&
            oContext != null) {
            m_oContext = oContext;

            m_oDatabaseHelper = DatabaseHelper.getInstance();

            bRC = true;
        }

        return bRC;
    }

    /**
     * Cancelling the task stops its future runs, and purge drops cancelled tasks from the timer's
     * queue. The timer thread stays alive, so startUploadStatisticsLogTimer can schedule a new
     * task afterwards.
     */
    public static boolean uninitalize() {
        final boolean bRC = true;

        m_oContext = null;
        m_oDatabaseHelper = null;
        if (m_oUploadLogTimerTask != null) {
            m_oUploadLogTimerTask.cancel();
            m_oUploadLogTimerTask = null;
        }
        if (m_oUploadLogTimer != null) {
            m_oUploadLogTimer.purge();
        }

        return bRC;
    }

    /**
     * Requires initalize first, since the database helper is dereferenced without a null check.
     * The in-or-out-shop value is "-1" with no network, "" when the network is up but the terminal
     * location is not 1, and the user's shop id otherwise.
     */
    public static boolean saveOneStatisticsLog(int oType, String oInfo) {
        boolean bRC = false;
        UploadInfoEntity oUEntity = new UploadInfoEntity();

        String oUserId = UserData.getUserInfo().userId;
        String oShopId = UserData.getUserInfo().shop_id;
        if (!NetworkStatus.isNetworkAvailable(m_oContext)) {
            oShopId = "-1";
        }
        else {
            int oTermLoc = WifiConnectivityInfo.instance()
                    .getTerminalLocation();
            if (oTermLoc != 1) {
                oShopId = "";
            }
        }
        String oMyShopId = UserData.getUserInfo().my_shop_id;

        oUEntity.strUserId = oUserId;

        Date date = new Date();
        // Formats the current local time as year-month-day and hours:minutes:seconds on a 24-hour
        // clock, in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String readTime = formatter.format(date);
        oUEntity.strOperationTime = readTime;
        oUEntity.intOperationType = oType;

        oUEntity.strInorOutShop = oShopId;
        oUEntity.strMyShop = oMyShopId;
        oUEntity.strClientVersion = AppData.getClientVersion();
        oUEntity.intUploadStatus = 1;
        oUEntity.strMoreInfo = oInfo;

        m_oDatabaseHelper.saveOneUploadInfoToDB(oUEntity);

        return bRC;
    }

    /**
     * Reads the interval from the server config preferences and schedules the task to run first
     * after 10 * 1000 = 10,000 ms, then repeat every interval milliseconds. A non-positive
     * interval makes schedule throw IllegalArgumentException; that is caught here, so the method
     * returns false.
     */
    public static boolean startUploadStatisticsLogTimer() {
        boolean bRC = false;

        MyServerConfigPreferences.load(m_oContext,0);
        int uploadLogTimeInterval = MyServerConfigPreferences
                .getLogTimeInterval();
        try {
            m_oUploadLogTimerTask = new UploadLogTimerTask();
            m_oUploadLogTimer.schedule(m_oUploadLogTimerTask, 10 * 1000,
                                       uploadLogTimeInterval);

            bRC = true;

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return bRC;
    }

    static class UploadLogTimerTask extends TimerTask {
        public UploadLogTimerTask() {
            Log.d("UploadLogTimerTask", "create|this=" + this);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            Log.d("UploadLogTimerTask", "finalize|this=" + this);
        }

        @Override
        public void run() {
            // Runs on the Timer's own background thread, not the UI thread.
            Thread.currentThread().setName("UploadLogTimerTask");

            // A null helper means uninitalize has run or initalize never did, so the tick does
            // nothing.
            if (m_oDatabaseHelper != null) {
                int oUploadCount = m_oDatabaseHelper.getUploadTableCount();
                if (oUploadCount > 0) {
                    final AddLogInfoLogic oAddLogInfoLogic = new AddLogInfoLogic();
                    oAddLogInfoLogic.setContext(m_oContext);

                    // The async result is cast back to AddLogInfoLogic; the upload counts as
                    // successful only with response status "200" and a successfully parsed
                    // response.
                    final CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
                        @Override
                        protected void onPostExecute(CarrefourAsyncTaskData result) {
                            final AddLogInfoLogic oALIL = (AddLogInfoLogic)result;

                            final boolean bRC =
                                "200".equals(oALIL.getResponseStatus()) &&
                                oALIL.isResponseParseOk();

                            if (bRC) {
                            }
                        }
                    };

                    final CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
                    oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask,
                                                        oAddLogInfoLogic);
                }
            }
        }
    }
}
