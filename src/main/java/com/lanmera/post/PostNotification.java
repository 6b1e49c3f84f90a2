/*
 * Schedules and removes local notifications by pairing an alarm from ServiceCommon with a
 * "title#content" string. That string is stored under the same key in the Postfile preferences,
 * which ServiceReceiver reads when the alarm fires. The key is also the alarm's intent action, so
 * scheduling again with the same key replaces both the alarm and its text.
 */
package com.lanmera.post;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvaza.xgame.Globals;
import com.dorvaza.xgame.Xgame;

import java.text.ParseException;

/**
 * @brief：本地通知
 *
 */
public class PostNotification {

	private static final String PREFS_NAME = "Postfile";

	// 注册本地通知（在某个时间点）
	public static void localNotify(int delaySeconds, int repeatType,String tip, String title , String content) {
		// Here delaySeconds is an absolute time in epoch seconds, which nextTimeStampPush turns
		// into a delay from now.
		ServiceCommon.nextTimeStampPush(Globals.getContext(), repeatType,
				delaySeconds, tip);
		PostNotification.setString(tip, title + "#" + content);

	}

	/**
	 * 移除通知
	 *
	 * @param key
	 */
	public static void localNotifyRemove(String key) {
		try {
			// 清除之
			ServiceCommon.clearPush(Xgame.getContext(), key);
			removeContent(key);
		} catch (ParseException e) {
		}
	}

	/**
	 * @brief 注册本地通知（延迟若干秒）
	 *
	 * @param delaySeconds
	 * @param repeatType
	 * @param tip
	 * @param title
	 * @param content
	 */
	public static void localNotifyShed(int delaySeconds, int repeatType,
			String tip, String title , String content) {
		// Here delaySeconds is relative: the alarm fires that many seconds from now, with no
		// repeat unless repeatType is 1, 2 or 3.
		ServiceCommon.nextTimePush(Globals.getContext(), repeatType,
				delaySeconds, tip);

		PostNotification.setString(tip, title + "#" + content);

	}

	private static void removeContent(String key) {
		SharedPreferences.Editor prefs = Xgame.getContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(key);
		prefs.commit();
	}

	private static void setString(String key, String content) {
		SharedPreferences.Editor prefs = Xgame.getContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(key, content);
		prefs.commit();
	}
}
