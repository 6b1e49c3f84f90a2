/*
 * Holds process-wide static references to the game activity, a message handler and a DownloadApk
 * instance. Xgame.onCreate calls init and then load, and init has to come first because load
 * passes the stored context to FileUtils.init.
 */
package com.dorvaza.xgame;

import android.os.Handler;
import android.os.Message;

import com.lanmera.common.jni.PlatformJni;
import com.lanmera.common.utils.DeviceUuidFactory;
import com.lanmera.common.utils.DownloadApk;
import com.lanmera.common.utils.FileUtils;
import com.lanmera.common.utils.NetUpdateManager;

public class Globals
{

	private static Xgame context;
	private static Handler handler;
	private static DownloadApk downloadApk;

	public static Xgame getContext()
	{
		return context;
	}

	public static DownloadApk getDownloadApk()
	{
		return downloadApk;
	}

	public static Handler getHandler()
	{
		return handler;
	}

	/**
	 * Message 0 opens the download dialog. Message 1 posts the native logout with zero delay, so
	 * it runs on a later pass of this handler's looper rather than inside handleMessage.
	 */
	static class XgameHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				getDownloadApk().showDialog();
			} else if (msg.what == 1)
			{
				postDelayed(new Runnable()
				{
					public void run()
					{
						PlatformJni.nativeDoLogout();
					}
				}, 0);
			}
			super.handleMessage(msg);
		}
	}

	public static void init(Xgame xgame)
	{
		context = xgame;
	}

	public static void load()
	{
		handler = new XgameHandler();
		DeviceUuidFactory.init();
		NetUpdateManager.register();
		FileUtils.init(context, handler);
		downloadApk = new DownloadApk();
	}

}
