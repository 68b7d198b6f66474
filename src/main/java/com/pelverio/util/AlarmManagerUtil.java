/*
 * Schedules and cancels a daily 18:00 broadcast to UpdateSMSReceiver through AlarmManager. Both
 * methods build the same intent (component, action and request code 0), which is what lets the
 * PendingIntent found or cancelled in one match the other.
 */
package com.pelverio.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelverio.receiver.UpdateSMSReceiver;

import java.util.Calendar;

public class AlarmManagerUtil {
	
	/**
	 * 获取系统闹钟管理器
	 * 
	 * @param ctx
	 * @return
	 */
	public static AlarmManager getAlarmManager(Context ctx) {
		AlarmManager alarmManager = (AlarmManager) ctx .getSystemService(Context.ALARM_SERVICE);
		return alarmManager;
	}
   
	/**
	 * 设定每天18:00定时发送的任务
	 * 
	 */
	public static void sendUpdateBroadcast(Context ctx) {
		Log.i("AlarmManagerUtil", "send to start update broadcase,delay time :" + 18 + ":00");
		Intent intent = new Intent(ctx, UpdateSMSReceiver.class);
		intent.setAction("com.pelverio.util.updateSms");
		// FLAG_NO_CREATE only looks up an existing matching PendingIntent. An alarm is set only
		// when none exists, so repeated calls do not reschedule it.
		boolean alarmUp = (PendingIntent.getBroadcast(ctx, 0, intent,
		PendingIntent.FLAG_NO_CREATE) != null);
		if (!alarmUp) {
			Log.i("AlarmManagerUtil", "start alarm");
			AlarmManager am = getAlarmManager(ctx);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar calendar = Calendar.getInstance();
			// 设定起点时间；当前系统时间
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, 18);// 设置小时
			calendar.set(Calendar.MINUTE, 0);// 设置几分发送
			calendar.set(Calendar.SECOND, 0);// 设置过几秒发送
			// Example: called at 19:30, today's 18:00 has already passed, so the first broadcast
			// comes tomorrow at 18:00 and then every day.
			if (calendar.getTimeInMillis() < System.currentTimeMillis())
				calendar.add(Calendar.DAY_OF_MONTH, 1);// 已过18:00则从明天开始
			am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pendingIntent);
		}
	}
   
	/**
	 * 取消任务。
	 */
	public static void cancelUpdateBroadcast(Context ctx) {
		AlarmManager am = getAlarmManager(ctx);
		Intent intent = new Intent(ctx, UpdateSMSReceiver.class);
		intent.setAction("com.pelverio.util.updateSms");// 给你的Intent取个一名字
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
		intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
		// Cancelling the PendingIntent as well makes the FLAG_NO_CREATE check in
		// sendUpdateBroadcast return null later, so it can schedule again.
		pendingIntent.cancel();
	}
   
}
