package com.lanmera.common.utils;

import com.lanmera.common.platform.XgamePlatform;

public class XgameHelper {

	/**
	 * Keeps the charge url found under key in the charge's JSON as XgamePlatform.charge_url.
	 * False when the key is missing or empty, and then nothing is kept.
	 */
	public static boolean getChargeUrl_(String json, String key) {
		String url = FileUtils.getVarFromJson(json, key);
		if (url.equals("")) {
			return false;
		}
		XgamePlatform.charge_url = url;
		return true;
	}

	/**
	 * key names the XgamePlatform field that holds the url, e.g. "charge_url". "" when there is
	 * no such field.
	 */
	public static String getChargeUrl(String key) {
		try {
			return (String) XgamePlatform.class.getField(key).get(null);
		} catch (Exception e) {
			FileUtils.prints(e.getMessage());
			return "";
		}
	}
}
