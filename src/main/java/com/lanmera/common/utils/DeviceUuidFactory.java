/*
 * Supplies one identifier per install. init must run before getUUID, which otherwise returns null.
 * init reuses the value stored under "uuid" in the shared-preferences file, or derives a new one
 * and persists it. A new value is a name-based UUID from ANDROID_ID, or else from the telephony
 * device ID, or else a random UUID.
 */
package com.lanmera.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorvaza.xgame.Globals;

import java.util.UUID;

public class DeviceUuidFactory {
	private static final String PREFS_FILE = "Cocos2dxPrefsFile";
	private static final String PREFS_DEVICE_ID = "uuid";
	private static String uuid = null;

	private static String fetchUuid() {
		String androidId = Settings.Secure.getString(Globals.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String uuid = null;
		try {
			// ANDROID_ID is used unless it is null or equals this one fixed value.
			if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
			} else {
				final String deviceId = ((TelephonyManager) Globals.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString() : UUID.randomUUID().toString();
			}

		} catch (Exception e) {
			Log.e("DeviceUuidFactory", "---- get uuid error ----");
		}
		return uuid;
	}

	public static String getUUID() {
		return uuid;
	}

	public static void init() {
		final SharedPreferences prefs = Globals.getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		final String id = prefs.getString(PREFS_DEVICE_ID, null);
		
		if (id != null) {
			// Round-tripping through UUID normalises the stored text; malformed text makes
			// fromString throw IllegalArgumentException.
			uuid = UUID.fromString(id).toString();
		} else {
			uuid = fetchUuid();
			// commit writes synchronously, so the value is on disk before init returns.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
		}
	}

}
