/*
 * Starts PushClientService whenever the repeating alarm broadcast arrives, so every alarm tick
 * gives the push service another start request.
 */
package com.neusoft.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 闹钟广播
 * */
public class AlarmReceiver extends BroadcastReceiver{
	/** intent中传递的service名 */
    public static final String SERVICE_NAME = "org.neusoft.carrefour.push.NotificationService";
	@Override
	public void onReceive(Context context, Intent intent) {
		// This action string must match the one BootBroadcastReceiver sets on its alarm intent, or
		// the alarm never starts the service. Any other action is ignored.
		if (intent.getAction().equals("neusoft.carrefour.arui.alarm.action")) {
			Intent msgIntent = new Intent(context, PushClientService.class);
			context.startService(msgIntent);
		}
	}
}
