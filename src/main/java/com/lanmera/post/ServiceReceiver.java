/*
 * Receives the alarm broadcasts set by ServiceCommon and turns each one into a status-bar
 * notification. onReceive matches the intent action against the keys stored in the Postfile
 * preferences and splits the stored "title#content" value into a PushInfo. showNotification then
 * builds an intent that reopens the game.
 */
package com.lanmera.post;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dorvaza.dpfs.huanli.R;

import java.util.Map;

public class ServiceReceiver extends BroadcastReceiver {

	/**
	 * Builds the notification id from the key: 1000 plus each letter's alphabet position, ignoring
	 * case, with other characters adding nothing. "Ab1" gives 1003, while all-digit keys such as
	 * "11" give 1000 and so share one id, and a later notification replaces an earlier one.
	 */
	private static int Str2Int(String value) {
		int out = 1000;
		if (value != null) {
			char[] arr = value.toLowerCase().toCharArray();
			for (int i = 0; i < arr.length; i++) {
				int t = 1;
				for (char c = 'a'; c <= 'z'; c++) {
					if (arr[i] == c) {
						out += t;
					}
					t++;
				}
			}
		}
		return out;
	}

	private void initConfig(Context context) {
	}

	private void showNotification(Context context, PushInfo info) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = null;
		try {
			// Every PushInfo built in onReceive has a null url, because that constructor leaves it
			// unset, so the explicit Xgame intent is the path taken there.
			if (null != info.getUrl())
			{
				notificationIntent = new Intent();

				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				notificationIntent.setData(Uri.parse(info.getUrl()));

			}

			else {
				notificationIntent = new Intent(
						context,
						Class.forName("com.dorvaza.xgame.Xgame"));

				// FLAG_ACTIVITY_CLEAR_TOP below brings an existing game activity forward.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.setAction(Intent.ACTION_MAIN);

			}
		} catch (Exception e) {
			// If the activity class cannot be loaded, no notification is posted.
			return;
		}
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0, notificationIntent, 0);

		Notification notification = new Notification();
		notification.tickerText = info.getMessage();
		notification.icon = R.drawable.icon;
		// Tapping the notification removes it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context.getApplicationContext(),
				info.getTitle(), info.getMessage(), contentIntent);
		nm.notify(info.getId(), notification);
	}

	public void onReceive(Context context, Intent intent) {
		initConfig(context);

		SharedPreferences settings = context.getSharedPreferences("Postfile",
				Activity.MODE_PRIVATE);
		Map<String, ?> keyMap = settings.getAll();

		String action = intent.getAction();
		for (Map.Entry<String, ?> entry : keyMap.entrySet()) {
			if (entry.getKey().equals(action)) {
				if (!entry.getValue().equals("")) {
					// 存储格式为 title#content
					String[] strArray = ("" + entry.getValue()).split("#", -1);
					PushInfo info = new PushInfo(Str2Int(entry.getKey()),
							entry.getKey(), strArray[0], strArray[1]);
					setNotiType(context, info);
				}
			}
		}
	}

	public void setNotiType(Context context, PushInfo info) {
		if (info != null)
			showNotification(context, info);
	}

	public static interface ServiceReceiverListener {

		public void showNotification(Context context, PushInfo info);
	}
}
