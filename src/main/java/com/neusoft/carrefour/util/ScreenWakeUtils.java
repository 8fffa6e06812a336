/*
 * Keeps one process-wide screen-dim wake lock in static fields so any caller can keep the screen
 * on. initalize must come before force and unforce; until then the lock is null and both return
 * false through PowerManagerUtils. uninitalize releases the lock and clears all three fields, so a
 * later initalize builds a new one.
 */
package com.neusoft.carrefour.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * 
 * 屏幕唤醒工具类
 * <p> </p>
 *
 */
public class ScreenWakeUtils {
    /** log开 */
    private static final boolean LOG = Settings.DEBUG;
    /** 日志用的TAG */
    private static final String TAG = "ScreenWakeUtils";
    
    /** 上下文对象 */
    private static Context m_oContext = null;
    /** 电源管理类对象 */
    private static PowerManager m_oPowerManager = null;
    /** 电源锁 */
    private static PowerManager.WakeLock m_oWakeLock = null;
    
    
    /**
     * <b>描述：初始化屏幕唤醒</b>
     * <p>仅在未初始化时取得电源管理对象和唤醒锁 </p>
     *
     * @param oContext <br>
     * 上下文信息 <br>
     * 
     */
    public static boolean initalize(Context oContext) {
        boolean bRet = false;
        
        // Only the first non-null context is stored; later calls return false and keep the
        // existing lock, even if they pass a different context.
        if ((m_oContext == null) && (oContext != null)) {
            m_oContext = oContext;
            m_oPowerManager = PowerManagerUtils.getPowerManager(m_oContext);
            
            // 取得唤醒锁
            m_oWakeLock = PowerManagerUtils.getPowerManagerWakeLock(m_oPowerManager, PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "com.neusoft.carrefour");
            // Becomes true once a context is stored, even if the power manager lookup gave null
            // and so left the lock null.
            bRet = true;
        }

        return bRet;
    }
    
    /**
     * <b>描述：取消唤醒屏幕</b>
     * <p>  </p>
     *
     */
    public static boolean uninitalize() {
        // 释放唤醒锁
        PowerManagerUtils.releaseWake(m_oWakeLock);

        // Clearing the context is what lets initalize run again.
        m_oContext = null;
        m_oPowerManager = null;
        m_oWakeLock = null;
       
        return true;
    }

    /**
     * <b>描述：开始唤醒屏幕</b>
     * <p> </p>
     *
     */
    public static boolean force() {
        // Returns false when the lock is already held or was never created; repeated calls do not
        // stack, because acquire is skipped while the lock is held.
        return PowerManagerUtils.acquireWake(m_oWakeLock);
    }

    /**
     * <b>描述：释放唤醒屏幕</b>
     * <p> </p>
     *
     */
    public static boolean unforce() {
        return PowerManagerUtils.releaseWake(m_oWakeLock);
    }
}
