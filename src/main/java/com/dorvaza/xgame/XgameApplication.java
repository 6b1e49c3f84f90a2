/*
 * Application class that forwards attachBaseContext, onCreate and onTerminate to
 * BelrevexApplication after the superclass step. It catches any Exception there, so a failure is
 * only logged. It also keeps the flag that Xgame.onCreate uses to tell the first activity creation
 * in this process from later ones.
 */
package com.dorvaza.xgame;

import android.content.Context;
import android.util.Log;

import com.baidu.gamesdk.BDGameApplication;
import com.belrevex.open.fastaccess.channel.BelrevexApplication;

public class XgameApplication extends BDGameApplication {

	private boolean isMainActivityRun = false;

	public void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		try {
			BelrevexApplication.attachBaseContext(context);
		} catch (Exception e) {
			Log.e("xgame", "[Xgame print] BelrevexApplication attachBaseContext fail");
		}

	}

	public boolean getMainActivityRun() {
		return this.isMainActivityRun;
	}

	public void onCreate() {
		super.onCreate();
		try {
			BelrevexApplication.onApplicationCreate(this);
		} catch (Exception e) {
			Log.e("xgame", "[Xgame print] BelrevexApplication init fail");
		}

	}

	public void onTerminate() {
		super.onTerminate();
		try {
			BelrevexApplication.onApplicationTerminate(this);
		} catch (Exception e) {
			Log.e("xgame", "[Xgame print] BelrevexApplication Terminate fail");
		}

	}

	public void setMainActivityRun(boolean isMainActivityRun) {
		this.isMainActivityRun = isMainActivityRun;
	}

}
