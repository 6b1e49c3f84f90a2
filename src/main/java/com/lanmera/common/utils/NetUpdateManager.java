package com.lanmera.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvaza.xgame.Globals;

/**
 * Reports each connectivity change to the game through FileUtils.changeNetType.
 */
public class NetUpdateManager {
	private static BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FileUtils.changeNetType();
		}
	};

	public static void register() {
		Globals.getContext().registerReceiver(netReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Xgame may call this twice (exit dialog, then onDestroy); the second call finds nothing to
	 * unregister.
	 */
	public static void unregister() {
		try {
			Globals.getContext().unregisterReceiver(netReceiver);
		} catch (IllegalArgumentException e) {
			FileUtils.prints(e.getMessage());
		}
	}

	/**
	 * The active network's type name, such as "WIFI" or "MOBILE", or "" when there is none.
	 */
	public static String getNetType() {
		ConnectivityManager manager = (ConnectivityManager) Globals.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info == null ? "" : info.getTypeName();
	}
}
