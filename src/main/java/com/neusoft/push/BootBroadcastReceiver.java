/*
 * On boot, or on the app's own start action, replaces the repeating one-minute wakeup alarm that
 * drives AlarmReceiver, which in turn starts the push service. On a locale change it does the
 * opposite and ends the app's process. It first notifies MobclickAgentUtil, then destroys all
 * tracked activities, restarts the package and kills the process.
 */
package com.neusoft.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.neusoft.carrefour.util.ActivityUtil;
import com.neusoft.carrefour.util.MobclickAgentUtil;

/**
 * 开机启动广播接收
 ***********************************
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    /** 开机广播 */
    public static String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
    public static String ACTION_START = "neusoft.carrefour.start";

	@Override
	public void onReceive(Context context, Intent intent) {
        if ((intent.getAction().equals(ACTION_BOOT)) ||
                       (intent.getAction().equals(ACTION_START))) {
            //启动推送服务
        	Intent cancelIntent = new Intent(context, AlarmReceiver.class);
        	cancelIntent.setAction("neusoft.carrefour.arui.alarm.action");
    		// The request code (0), component and action all match the alarm intent below, so
    		// cancelling this PendingIntent clears an alarm set by an earlier boot or start
    		// broadcast before the new one is set.
    		PendingIntent sender = PendingIntent.getBroadcast(context, 0, cancelIntent, 0);   
    		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
    		am.cancel(sender); 
    		
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.setAction("neusoft.carrefour.arui.alarm.action");
    		PendingIntent alarmSender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);   
    		long firstime=SystemClock.elapsedRealtime();   
    		AlarmManager aliveAm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
    		// The first tick fires at once, since its start time is now on the elapsed clock. It
    		// then repeats every 1000*60 ms = 60 seconds and wakes the device if it is asleep.
    		aliveAm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 1000*60, alarmSender); 
        }else if(intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0){
            // These steps run in order until one of them ends the process. killProcess normally
            // ends it, so the exit and the signals after it run only if the process is still
            // alive.
            MobclickAgentUtil.onKillProcess(context);
   		ActivityUtil.destroyAll();
         ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
         am.restartPackage(context.getPackageName());
         android.os.Process.killProcess(android.os.Process.myPid());
         System.exit(10);
     	android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
     	android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_QUIT);
        }
	}
}
