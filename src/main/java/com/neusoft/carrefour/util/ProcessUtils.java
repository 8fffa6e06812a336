/*
 * Finds the name of the running process by looking up its own pid in the ActivityManager's list of
 * running app processes. Returns null when the context is null, when the service or the list is
 * unavailable, or when no entry has a matching pid.
 */
package com.neusoft.carrefour.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 
 * 进程工具类
 * <p>关于进程的功能处理均归纳在本类中实现 </p>
 *
 */
public class ProcessUtils {
    /** log开关 */
    private static final boolean LOG = Settings.DEBUG;
    /** 日志用的TAG */
    private static final String TAG = "ProcessUtils";

    
    /**
     * <b>描述：得到当前进程名</b>
     *
     * @param oContext <br>
     * 活动上下文信息 <br>
     * 
     */
    public static String getCurProcessName(Context oContext) {
        String sRet = null;
        
        List<ActivityManager.RunningAppProcessInfo> oRunningAppProcessInfos = null;
        int iPid = -1;

        if (oContext != null) {
            iPid = android.os.Process.myPid();
            ActivityManager oActivityManager = (ActivityManager) oContext.getSystemService(Context.ACTIVITY_SERVICE);
            
            if (oActivityManager != null) {
                oRunningAppProcessInfos = oActivityManager.getRunningAppProcesses();
            }
        }

        // The iPid > 0 check also rules out the initial -1 left when the context was null.
        if ((oRunningAppProcessInfos != null) && (iPid > 0)) {
            for (ActivityManager.RunningAppProcessInfo info : oRunningAppProcessInfos) {
                // The first entry with the same pid wins, and the loop stops there.
                if (info.pid == iPid) {
                    sRet = info.processName;
                    break;
                }
            }
        }
        
        return sRet;
    }
}
