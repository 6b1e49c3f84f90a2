/*
 * Schedules and cancels AlarmManager broadcasts to ServiceReceiver, using a string key as the
 * intent action so each key has its own alarm. startAlarm is the common path: relative and
 * timestamp pushes become a delay, and the repeat type picks a one-shot alarm or a daily, weekly
 * or 30-day repeating RTC alarm. The next-day and offline pushes instead target 09:00 on a date N
 * days ahead and set an elapsed-realtime wakeup alarm.
 */
package com.lanmera.post;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.dorvaza.xgame.Globals;
import com.lanmera.common.utils.FileUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ServiceCommon {
	
	//push
	public static final String NEXT_TIME_PUSH = "11001";
		
	//留存push
	public static final String NEXT_DAY_PUSH = "11"; //第二天push
	public static final String TWO_DAY_OFFLINE_PUSH = "12";
	public static final String FOUR_DAY_OFFLINE_PUSH = "13";
	
	public static final String PUSH_ACTIVITY_7 = "20";
	public static final String PUSH_ACTIVITY_6 = "19";
	public static final String PUSH_ACTIVITY_5 = "18";
	public static final String PUSH_ACTIVITY_4 = "17";
	public static final String PUSH_ACTIVITY_3 = "16";
	public static final String PUSH_ACTIVITY_2 = "15";
	public static final String PUSH_ACTIVITY_1 = "14";
	
	
	// 通知重复周期
	public static final int NotifyRepeatType_None = 0;  //永不
	public static final int NotifyRepeatType_Day = 1;   //每天
	public static final int NotifyRepeatType_Week = 2;  //每周
	public static final int NotifyRepeatType_Month = 3; //每月
	
	
	private static final SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Default one-hour delay used by the clamping startAlarm overload, where a parameter of the
	 * same name shadows it.
	 */
	private static long delayMillis = AlarmManager.INTERVAL_HOUR;

	private static String cTime(long time, String format) {
		Date d = getDate(time);
		SimpleDateFormat simpleDateFormat = getSimpleDateFormat(format);
		return simpleDateFormat.format(d);
	}
	/**
	 * The cancel matches only an alarm whose intent has the same receiver class and action; a null
	 * type does nothing.
	 */
	public static void  clearPush(Context context, String type) throws ParseException
	{
		if (null != type)
		{
			FileUtils.prints("clear push type = " + type);
			AlarmManager amActivity = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	 		
	 		Intent intent = new Intent(context, ServiceReceiver.class);
	 		intent.setAction(type);
			PendingIntent pActivity = PendingIntent.getBroadcast(context,0, intent, 0);
			amActivity.cancel(pActivity);
		}
	}
	
	public static void fourDaysOfflinePush() {
		// The date part is formatted in GMT+8 and parsed back at 09:00 with dFormat. For example,
		// at 22:00 on day D with the device in GMT+8, time falls at 22:00 on D+4, so the target is
		// 09:00 on D+4, 83 hours ahead.
		long time = now() + AlarmManager.INTERVAL_DAY * 4L;
		String sTime = (cTime(time / 1000L, "yyyy-MM-dd"));
		sTime += " 09:00:00";
		// If parsing fails, later keeps this value, an epoch time in 1970, so elapseTime is
		// negative and no alarm is set.
		long later = 3600000L;
		try {
			later = dFormat.parse(sTime).getTime();
		} catch (ParseException e) {
			FileUtils.prints(e.getMessage());
		}
		long elapseTime = later - now();
		if (elapseTime > 0L) {
			Context mContext = Globals.getContext();
			Intent intent = new Intent(mContext, ServiceReceiver.class);
			intent.setAction(FOUR_DAY_OFFLINE_PUSH);
			PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// The wakeup alarm is set on the elapsed-realtime clock, so wall-clock changes after
			// scheduling do not move it.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapseTime + SystemClock.elapsedRealtime(), pending);
			Date date = new Date();
			// The current wall-clock time is saved under logoutTime only when an alarm was
			// actually set.
			Cocos2dxHelper.setLongForKey("logoutTime", date.getTime());
		}
	}
	
	public static String getServiceInfo(Context context, String name, String defaultValues) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("serverinfo", Context.MODE_PRIVATE);
		return sharedPreferences.getString(name, defaultValues);
	}

	/**
	 * 获得 date 对象
	 * 
	 * @param time
	 * @return
	 */
	private static Date getDate(long time) {
		// This sets the JVM-wide default time zone to GMT+8 as a side effect; the time argument is
		// in seconds and is scaled to milliseconds.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		return new Date(time * 1000L);
	}

	private static SimpleDateFormat getSimpleDateFormat(String format) {
		SimpleDateFormat sdfNormal = new SimpleDateFormat(format);
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
		sdfNormal.setTimeZone(TimeZone.getDefault());
		return sdfNormal;
	}

	/**
	 * Same scheme as fourDaysOfflinePush but one day ahead. At 08:00 in GMT+8 the target is 09:00
	 * tomorrow, 25 hours away; a failed parse leaves no alarm.
	 */
	public static void nextDayPush(Context context) { 
		long time = now() + AlarmManager.INTERVAL_DAY;
		String sTime = (cTime(time / 1000L, "yyyy-MM-dd"));
		sTime += " 09:00:00";
		long later = 3600000L;
		try {
			later = dFormat.parse(sTime).getTime();
		} catch (ParseException e) {
			FileUtils.prints(e.getMessage());
		}
		long elapseTime = later - now();

		if (elapseTime > 0L) {
			Intent intent = new Intent(context, ServiceReceiver.class);
			intent.setAction(NEXT_DAY_PUSH);
			PendingIntent pending = PendingIntent.getBroadcast(context, 0,
					intent, 0);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			
			Log.i("ALARM", "第二天推送："
					+ elapseTime
					+ "/CTIME="
					+ cTime(elapseTime/1000L,
							"yyyy-MM-dd HH:mm:ss"));
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapseTime
					+ SystemClock.elapsedRealtime(), pending);// 设置
		}
	}

	/**
	 * push 通送注册
	 * 
	 * @param context
	 * @param repeatType
	 * @param delaySeconds
	 * @param key
	 */
	public static void nextTimePush(Context context, int repeatType, int delaySeconds,String key) {
		startAlarm(context, repeatType, delaySeconds * 1000L, key);
	}
	
	/**
	 * 注册 push 在某个时间点
	 * @param context
	 * @param repeatType
	 * @param delaySeconds
	 * @param key
	 */
	public static void nextTimeStampPush(Context context, int repeatType, int delaySeconds, String key){
		// delaySeconds is an absolute epoch time in seconds. Subtracting now here and adding it
		// back in startAlarm puts the first trigger at about delaySeconds * 1000 ms, and a past
		// time makes the alarm fire right away.
		startAlarm(context, repeatType, (delaySeconds * 1000L - now())  , key);
	}

	/**
	 * 返回当前时间,单位:毫秒
	 * 
	 * @return
	 */
	private static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Uses request code 0 with the key as action, so setting the same key again replaces its
	 * earlier alarm while different keys coexist. RTC alarms follow the wall clock and do not wake
	 * the device. Any repeat type other than 1, 2 or 3 gives a single alarm.
	 */
	public static void startAlarm(Context context, int repeatType, long delayMillis, String key) {
		Intent intent = new Intent(context, ServiceReceiver.class);
		intent.setAction(key);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
				0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long firstTime = System.currentTimeMillis() + delayMillis;
		long oneDay = AlarmManager.INTERVAL_DAY;
		long sevenDay = oneDay * 7;
		// A month repeat is a fixed 30 days, not a calendar month.
		long oneMonth = oneDay * 30;
		
		switch(repeatType)
		{
		case NotifyRepeatType_Day: //每天重复
			alarmManager.setRepeating(AlarmManager.RTC, firstTime, oneDay,pending);// 设置每天
			break;
		case NotifyRepeatType_Week: //每周重复
			alarmManager.setRepeating(AlarmManager.RTC, firstTime, sevenDay,pending);// 每周
			break;
		case NotifyRepeatType_Month: //每个月重复
			alarmManager.setRepeating(AlarmManager.RTC, firstTime, oneMonth,pending);// 每个月
			break;
		default:
			alarmManager.set(AlarmManager.RTC, firstTime, pending);// 设置
		}
	}

	/**
	 * Clamps the delay before scheduling a one-shot alarm. Zero or negative becomes one hour,
	 * anything over two hours becomes two hours, and anything under 2000 ms becomes 2000 ms; for
	 * example, -5 gives 3600000, 9000000 gives 7200000 and 500 gives 2000.
	 */
	public static void startAlarm(Context context, long delayMillis, String key) {
		delayMillis = delayMillis <= 0L ? ServiceCommon.delayMillis
				: delayMillis;
		delayMillis = delayMillis > (2 * ServiceCommon.delayMillis) ? (2 * ServiceCommon.delayMillis)
				: delayMillis;
		delayMillis = (delayMillis > 2000L) ? delayMillis : 2000L;
		startAlarm(context, NotifyRepeatType_None, delayMillis, key);
	}

	/**
	 * Two-day version of fourDaysOfflinePush, with the same 09:00 target, parse fallback and
	 * logoutTime record. It uses its own action, so it does not replace the four-day alarm.
	 */
	public static void twoDaysOfflinePush() {
		long time = now() + AlarmManager.INTERVAL_DAY * 2L;
		String sTime = (cTime(time / 1000L, "yyyy-MM-dd"));
		sTime += " 09:00:00";
		long later = 3600000L;
		try {
			later = dFormat.parse(sTime).getTime();
		} catch (ParseException e) {
			FileUtils.prints(e.getMessage());
		}
		long elapseTime = later - now();
		if (elapseTime > 0L) {
			Context mContext = Globals.getContext();
			Intent intent = new Intent(mContext, ServiceReceiver.class);
			intent.setAction(TWO_DAY_OFFLINE_PUSH);
			PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapseTime + SystemClock.elapsedRealtime(), pending);
			Date date = new Date();
			Cocos2dxHelper.setLongForKey("logoutTime", date.getTime());
		}
	}

}
