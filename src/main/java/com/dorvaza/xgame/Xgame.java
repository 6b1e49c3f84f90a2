/*
 * Main game activity that forwards each lifecycle step to the static XgamePlatform and runs the
 * exit flow. It passes activity results, saved state and focus changes to at most one listener
 * each. onCreate wires up Globals and the platform after the static block has loaded the native
 * library. A foreground flag cleared in onStop and checked in onResume makes XgamePlatform show
 * its stop page when the user returns from another app.
 */
package com.dorvaza.xgame;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.lanmera.common.platform.XgamePlatform;
import com.lanmera.common.utils.DownloadApk;
import com.lanmera.common.utils.FileUtils;
import com.lanmera.common.utils.NetUpdateManager;

import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Xgame extends Cocos2dxActivity {
	/**
	 * onStop clears this only when the process is no longer foreground; onResume then shows the
	 * stop page once and sets it back to true.
	 */
	private boolean isAppForeground = true;
	private XgameApplication app;
	/**
	 * Each listener slot holds at most one callback; its setter replaces the previous one, and a
	 * null slot is skipped.
	 */
	private ActivityResultListener activityResultListener = null;
	private OnDestroyListener onDestroyListener;
	private WindowFocusChangedListener windowFocusChangedListener = null;
	private SaveInstanceStateListener saveInstanceStateListener = null;
	private RestoreInstanceStateListener restoreInstanceStateListener = null;

	/**
	 * With the platform dialog flag off, the activity's own confirm dialog handles exit. With it
	 * on, the platform dialog is shown, and teardown runs at once only if isPlatformExitFinish is
	 * already true.
	 */
	private void exit() {
		if (!XgamePlatform.isShowPlatformExitDialog)
			this.showExitDialog();
		else {
			XgamePlatform.showExitDialog();
			if (XgamePlatform.isPlatformExitFinish)
				exitActivity();
		}
	}

	/**
	 * Called from exit(), from the exit dialog's confirm button and from onDestroy. It tears down
	 * the platform, unregisters the network listener and then notifies the destroy listener, if
	 * one is set.
	 */
	private void exitActivity() {
		XgamePlatform.destroyPlatform();
		NetUpdateManager.unregister();
		if (this.onDestroyListener != null)
			this.onDestroyListener.destroyGame();
	}

	/**
	 * True only if this package's process is listed with IMPORTANCE_FOREGROUND. A
	 * null process list counts as background.
	 */
	private boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
		ActivityManager.RunningAppProcessInfo processes;
		// The loop returns false when the list runs out and keeps going while an entry fails
		// either the name test or the importance test, so it returns true at the first entry that
		// passes both.
		do {
			if (!iterator.hasNext())
				return false;
			processes = iterator.next();
		} while (
				!processes.processName.equals(packageName) ||
				processes.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (this.activityResultListener != null) {
			this.activityResultListener.activtiyResultCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		XgamePlatform.configirationChange(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the manifest's application class to be XgameApplication; any other
		// class throws ClassCastException here.
		this.app = (XgameApplication)getApplicationContext();
		// The application-wide flag marks the first creation of this activity in the process;
		// later creations only log a message.
		if (!this.app.getMainActivityRun()) {
			this.app.setMainActivityRun(true);
		} else if (!getPackageName().equals("com.dorvaza.xgame.anzhi")) {
			Log.i("XGAME", "[xgame print] xgame finish");
		}
		Log.i("XGAME", "[xgame print] xgame start");

		Globals.init(this);
		// Keeps the display on while this activity's window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Globals.load();
		XgamePlatform.createPlatform();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FileUtils.prints("Xgame -> onDestroy()");
		exitActivity();
	}

	/**
	 * Returns true for every key, so no key event reaches the superclass. Back runs the exit flow,
	 * and the volume keys change the music stream with the system volume bar shown.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent mKeyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // 音量加键
			((AudioManager)getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // 音量减键
			((AudioManager)getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
		return true;
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		// Replacing the stored intent makes later getIntent calls return this one instead of the
		// launch intent.
		this.setIntent( intent );
		XgamePlatform.newIntentPlatform(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		XgamePlatform.pausePlatform();
	}

	public void onRestart() {
		super.onRestart();
		XgamePlatform.reStartPlatform();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (this.restoreInstanceStateListener != null) {
			this.restoreInstanceStateListener.restoreInstanceStateCallBack(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		XgamePlatform.resumePlatform();
		if (!this.isAppForeground) {
			XgamePlatform.showStopPage();
			this.isAppForeground = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.saveInstanceStateListener != null) {
			this.saveInstanceStateListener.saveInstanceStateCallBack(outState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		XgamePlatform.startPlatform();
	}

	@Override
	protected void onStop() {
		super.onStop();
		XgamePlatform.stopPlatform();
		// The flag is cleared only when the process has lost foreground importance, as when the
		// user switches to another app.
		if (!isAppOnForeground()) {
			this.isAppForeground = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (this.windowFocusChangedListener != null) {
			this.windowFocusChangedListener.windowFocusChangedCallBack(hasFocus);
		}
	}

	public void setActivityResultListener(ActivityResultListener listener) {
		this.activityResultListener = listener;		
	}

	public void setDestroyGameListener(OnDestroyListener listener) {
		this.onDestroyListener = listener;
	}

	public void setRestoreInstanceStateListener(RestoreInstanceStateListener listener) {
		this.restoreInstanceStateListener = listener;
	}

	public void setSaveInstanceStateListener(SaveInstanceStateListener listener) {
		this.saveInstanceStateListener = listener;
	}

	public void setWindowFocusChangedListener(WindowFocusChangedListener listener) {
		this.windowFocusChangedListener = listener;
	}

	/**
	 * Confirm tears down the activity and then calls XgamePlatform.exitGame. The cancel button
	 * cancels the dialog, which, like pressing Back on it, fires the cancel listener that clears
	 * DownloadApk.ISSHOWINGDIALOG.
	 */
	public void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("退出游戏");
		builder.setMessage("确定退出吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Xgame.this.exitActivity();
				XgamePlatform.exitGame();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				DownloadApk.ISSHOWINGDIALOG = false;
			}
		});
		builder.show();
	}

	public static interface ActivityResultListener {
		public void activtiyResultCallBack(int requestCode, int resultCode, Intent data);
	}

	public static interface OnDestroyListener {
		public void destroyGame();
	}

	public static interface RestoreInstanceStateListener {
		public void restoreInstanceStateCallBack(Bundle savedInstanceState);
	}

	public static interface SaveInstanceStateListener {
		public void saveInstanceStateCallBack(Bundle outState);
	}

	public static interface WindowFocusChangedListener {
		public void windowFocusChangedCallBack(boolean hasFocus);
	}

	static {
		// Loads the native library named game when the class is first initialized, before any
		// instance reaches onCreate.
		System.loadLibrary("game");
	}
}
