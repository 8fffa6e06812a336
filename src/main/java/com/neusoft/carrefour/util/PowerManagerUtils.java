package com.neusoft.carrefour.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * 
 * 电源管理器类
 * <p>屏幕暗灭、唤醒、CPU休眠、唤醒等 </p>
 *
 */
public class PowerManagerUtils {
    /** log开关 */
    private static final boolean LOG = Settings.DEBUG;
    /** TAG */
    private static final String TAG = "PowerUtils"; 
    
    
    /**
     * <b>描述：获得电源管理对象</b>
     *
     * @param oContext <br>
     * 上下文信息 <br>
     * 
     */
    public static PowerManager getPowerManager(Context oContext) {
        // Stays null when the context is null; callers must handle a null result.
        PowerManager oRet = null;
        
        if (oContext != null) {
            // getSystemService returns an Object, so a cast is needed.
            oRet = (PowerManager) oContext.getSystemService(Context.POWER_SERVICE);
        }
        
        return oRet;
    }

    /**
     * <b>描述：获取电源的WakeLock对象</b>
     * <p>本方法主要用于调用者根据所需模式、Tag来获取WakeLock对象 </p>
     *
     * @param oPowerManager <br>
     * 电池电源管理器对象 <br>
     * @param iMode <br>
     * WakeLock模式<br>
     * @param sTag <br>
     * WakeLock锁定的Tag <br>
     * 
     */
    public static PowerManager.WakeLock getPowerManagerWakeLock(PowerManager oPowerManager, int iMode, String sTag) {
        // A null power manager gives a null lock; the acquire and release helpers accept null.
        PowerManager.WakeLock oRet = null;

        // The ON_AFTER_RELEASE flag is always added to the caller's mode, so the screen stays lit
        // for a short time after release.
        if (oPowerManager != null) {
            // 0x20000000 = ON_AFTER_RELEASE
            oRet = oPowerManager.newWakeLock(iMode | 0x20000000, sTag);
        }

        return oRet;
    }

    /**
     * <b>描述：开始锁定CPU</b>
     * <p>如果已经锁定，不做任何操作 </p>
     *
     * @param oWakeLock <br>
     * 当前CPU锁 <br>
     * 
     */
    public static boolean acquireWake(PowerManager.WakeLock oWakeLock) {
        // True only when this call acquired the lock; an already-held lock returns false.
        boolean bRet = false;        
        if (oWakeLock != null) {
            if (!oWakeLock.isHeld()) {
                // Guarded by isHeld, so repeated calls never stack up acquisitions on a counted
                // lock.
                oWakeLock.acquire();
                bRet = true;
            }
        }
        
        return bRet;
    }

    /**
     * <b>描述：判断CPU锁是否已锁定</b>
     *
     * @param oWakeLock <br>
     * 当前CPU锁 <br>
     * 
     */
    public static boolean isHeldWake(PowerManager.WakeLock oWakeLock) {
        // A null lock is reported as not held.
        boolean bRet = false;
        
        if (oWakeLock != null) {
            bRet = oWakeLock.isHeld();
        }
        
        return bRet;
    }

    /**
     * <b>描述：释放CPU锁</b>
     * <p>如果未锁定，不做任何操作 </p>
     *
     * @param oWakeLock <br>
     * 当前CPU锁 <br>
     * 
     */
    public static boolean releaseWake(PowerManager.WakeLock oWakeLock) {
        // True only when a held lock was released by this call.
        boolean bRet = false;
        
        if (oWakeLock != null) {
            if (oWakeLock.isHeld()) {
                // Releasing a lock that is not held throws, which the isHeld check prevents.
                oWakeLock.release();
                bRet = true;
            }
        }

        return bRet;
    }
}
