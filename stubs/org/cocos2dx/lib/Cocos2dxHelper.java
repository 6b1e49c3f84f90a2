/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper: only setLongForKey, which stores into the
 * engine's Cocos2dxPrefsFile preferences (the file that the project's own code also reads).
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {
	private static final String PREFS_NAME = "Cocos2dxPrefsFile";

	public static void setLongForKey(String key, long value) {
		Cocos2dxActivity.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong(key, value).commit();
	}
}
