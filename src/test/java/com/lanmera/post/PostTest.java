/*
 * Checks local-notification scheduling under Robolectric's shadow alarm and notification managers.
 * PostNotification and ServiceCommon set alarms whose intent action is the notification key.
 * ServiceReceiver turns a delivered key into a notification, and removal clears both the alarm and
 * the stored text. The helpers find alarms by that action, so each key should be distinct among
 * scheduled alarms.
 */
package com.lanmera.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dorvaza.xgame.GameTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PostTest extends GameTest {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) xgame.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns the first scheduled alarm whose pending intent carries key as its action, or null
	 * when none does.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarm(String key) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (key.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) xgame.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void localNotifyShowsTitleAndContentAndIsRemoved() {
		long now = System.currentTimeMillis();
		// The first argument is a delay in seconds, so 60 gives a trigger one minute ahead,
		// checked to within a second.
		PostNotification.localNotifyShed(60, ServiceCommon.NotifyRepeatType_None, "k1", "Title", "Body");
		assertEquals(now + 60000, alarm("k1").getTriggerAtMs(), 1000);
		// Thirty days in milliseconds is 2,592,000,000, beyond int range, so the expectation is
		// computed as a long.
		PostNotification.localNotifyShed(30 * 86400, ServiceCommon.NotifyRepeatType_None, "k30", "M", "G");
		assertEquals(now + 30 * 86400000L, alarm("k30").getTriggerAtMs(), 1000);
		// Title and content are stored under the key joined by '#', and the notification shown for
		// that key carries them.
		assertEquals("Title#Body", xgame.getSharedPreferences("Postfile", 0).getString("k1", null));

		// An action with no stored text produces no notification.
		new ServiceReceiver().onReceive(xgame, new Intent("unknown"));
		assertEquals(0, notifications().size());
		new ServiceReceiver().onReceive(xgame, new Intent("k1"));
		Notification shown = notifications().get(0);
		assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT));

		PostNotification.localNotifyRemove("k1");
		assertNull(alarm("k1"));
		assertNull(xgame.getSharedPreferences("Postfile", 0).getString("k1", null));

		// localNotify takes an absolute time in epoch seconds. Truncating now to seconds loses up
		// to a second, hence the wider 2000 ms tolerance.
		PostNotification.localNotify((int) (now / 1000) + 60, ServiceCommon.NotifyRepeatType_None, "k2", "T", "C");
		assertEquals(now + 60000, alarm("k2").getTriggerAtMs(), 2000);
	}

	@Test
	public void repeatTypesAndTheClamp() {
		long day = 86400000L;
		ServiceCommon.nextTimePush(xgame, ServiceCommon.NotifyRepeatType_Day, 10, "d");
		ServiceCommon.nextTimePush(xgame, ServiceCommon.NotifyRepeatType_Week, 10, "w");
		ServiceCommon.nextTimePush(xgame, ServiceCommon.NotifyRepeatType_Month, 10, "m");
		assertEquals(day, alarm("d").getIntervalMs());
		assertEquals(7 * day, alarm("w").getIntervalMs());
		assertEquals(30 * day, alarm("m").getIntervalMs());

		// Pairs of requested delay and expected trigger offset in ms: 0 becomes one hour, 500
		// becomes 2000, 5000 stays as it is, and 100000000 is cut to two hours.
		long[][] clamp = {{0, 3600000}, {500, 2000}, {5000, 5000}, {100000000, 7200000}};
		for (long[] c : clamp) {
			long now = System.currentTimeMillis();
			ServiceCommon.startAlarm(xgame, c[0], "c");
			assertEquals("delay " + c[0], now + c[1], alarm("c").getTriggerAtMs(), 1000);
		}
	}

	@Test
	public void retentionPushes() {
		ServiceCommon.nextDayPush(xgame);
		ServiceCommon.twoDaysOfflinePush();
		ServiceCommon.fourDaysOfflinePush();
		long now = SystemClock.elapsedRealtime();
		long hour = 3600000L;
		long day = 24 * hour;
		long[] days = {1, 2, 4};
		String[] keys = {ServiceCommon.NEXT_DAY_PUSH, ServiceCommon.TWO_DAY_OFFLINE_PUSH, ServiceCommon.FOUR_DAY_OFFLINE_PUSH};
		for (int i = 0; i < keys.length; i++) {
			ShadowAlarmManager.ScheduledAlarm alarm = alarm(keys[i]);
			assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
			// Measured from elapsed realtime because the alarms use ELAPSED_REALTIME_WAKEUP. For
			// the next-day push the window allows 9 h to 41 h ahead.
			long in = alarm.getTriggerAtMs() - now;
			// 09:00 on the day N days ahead, in GMT+8 or, while the class's parser kept the zone it
			// started with, up to 8 h later.
			assertTrue(keys[i] + " in " + in, in > days[i] * day - 15 * hour && in <= days[i] * day + 17 * hour);
		}
		// Scheduling the retention pushes also stores a logout time in the engine's preferences
		// file.
		assertTrue(xgame.getSharedPreferences("Cocos2dxPrefsFile", 0).getLong("logoutTime", 0) > 0);
		// The third argument is a default, and "d" comes back here.
		assertEquals("d", ServiceCommon.getServiceInfo(xgame, "server", "d"));
	}
}
