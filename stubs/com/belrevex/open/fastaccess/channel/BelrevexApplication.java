/*
 * Stand-in for the channel SDK's application hooks (sign-in/billing SDK, not rebuilt here): the
 * three static calls that XgameApplication makes, each doing nothing.
 */
package com.belrevex.open.fastaccess.channel;

import android.app.Application;
import android.content.Context;

public class BelrevexApplication {
	public static void attachBaseContext(Context context) {
	}

	public static void onApplicationCreate(Application application) {
	}

	public static void onApplicationTerminate(Application application) {
	}
}
