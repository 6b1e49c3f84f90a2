package com.dorvaza.xgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.lanmera.common.platform.XgamePlatform;
import com.lanmera.common.utils.DeviceUuidFactory;
import com.lanmera.common.utils.DownloadApk;
import com.lanmera.common.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class XgameTest extends GameTest {

	@Test
	public void launchRunsGlobalsAndCreatesThePlatform() {
		assertTrue(xgame.getApplication() instanceof XgameApplication);
		assertTrue(((XgameApplication) xgame.getApplication()).getMainActivityRun());
		assertTrue((xgame.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertSame(xgame, Globals.getContext());
		assertEquals(DeviceUuidFactory.getUUID(), xgame.getSharedPreferences("Cocos2dxPrefsFile", 0).getString("uuid", null));
		assertTrue(FileUtils.getGamePath().endsWith("dpfs_huanli/"));
		assertEquals("com.dorvaza.dpfs.huanli.DownloadApk", DownloadApk.getBoradcastName());
		String log = platformLog();
		assertTrue(log.indexOf("handlePlatform(277)") < log.indexOf("handlePlatform(279)"));
		assertTrue(log.indexOf("handlePlatform(279)") < log.indexOf("handlePlatform(272)"));
	}

	private static void setProcessImportance(Context context, int importance) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = context.getPackageName();
		process.importance = importance;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>(Arrays.asList(process)));
	}

	@Test
	public void lifecycleReachesThePlatformAndTheStopPageShowsOnceAfterBackground() {
		setProcessImportance(xgame, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		controller.pause().stop().restart().start().resume();
		Intent again = new Intent("again");
		controller.newIntent(again);
		controller.configurationChange(new Configuration());
		String log = platformLog();
		for (int code : new int[] {273, 278, 291, 289, 294})
			assertTrue("code " + code, log.contains("handlePlatform(" + code + ")"));
		assertFalse("still in the foreground", log.contains("handlePlatform(280)"));
		assertEquals("again", xgame.getIntent().getAction());
		assertSame(again, XgamePlatform.platformBean.getIntent());

		setProcessImportance(xgame, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		controller.pause().stop().restart().start().resume();
		controller.pause().resume();
		log = platformLog();
		assertEquals(log.indexOf("handlePlatform(280)"), log.lastIndexOf("handlePlatform(280)"));
		assertTrue(log.contains("handlePlatform(280)"));
	}

	@Test
	public void backKeyExitDialogConfirmEndsTheGame() {
		final boolean[] destroyed = {false};
		xgame.setDestroyGameListener(new Xgame.OnDestroyListener() {
			public void destroyGame() {
				destroyed[0] = true;
			}
		});
		assertTrue(xgame.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(destroyed[0]);
		assertTrue(platformLog().contains("handlePlatform(261)"));
		assertEquals(Arrays.asList("nativeExitXGame()"), gameCalls());
		// Home, finish and System.exit wait 2 s on the handler: the test ends before them.
		assertFalse(xgame.isFinishing());
	}

	@Test
	public void exitDialogCancelAndThePlatformsOwnDialog() {
		DownloadApk.ISSHOWINGDIALOG = true;
		xgame.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(DownloadApk.ISSHOWINGDIALOG);
		assertFalse(platformLog().contains("handlePlatform(261)"));

		XgamePlatform.isShowPlatformExitDialog = true;
		try {
			xgame.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} finally {
			XgamePlatform.isShowPlatformExitDialog = false;
		}
		assertSame("no second dialog", dialog, ShadowAlertDialog.getLatestDialog());
		assertTrue(platformLog().contains("handlePlatform(276)"));
	}

	@Test
	public void volumeKeysMoveTheMusicStream() {
		AudioManager audio = (AudioManager) xgame.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = 5;
		xgame.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		xgame.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		xgame.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void listenerSlotsReceiveTheirCallbacks() {
		final List<String> calls = new ArrayList<String>();
		xgame.setActivityResultListener(new Xgame.ActivityResultListener() {
			public void activtiyResultCallBack(int requestCode, int resultCode, Intent data) {
				calls.add("result " + requestCode + " " + data.getStringExtra("v"));
			}
		});
		xgame.setWindowFocusChangedListener(new Xgame.WindowFocusChangedListener() {
			public void windowFocusChangedCallBack(boolean hasFocus) {
				calls.add("focus " + hasFocus);
			}
		});
		xgame.setSaveInstanceStateListener(new Xgame.SaveInstanceStateListener() {
			public void saveInstanceStateCallBack(Bundle outState) {
				outState.putString("k", "saved");
			}
		});
		xgame.setRestoreInstanceStateListener(new Xgame.RestoreInstanceStateListener() {
			public void restoreInstanceStateCallBack(Bundle savedInstanceState) {
				calls.add("restore " + savedInstanceState.getString("k"));
			}
		});
		Intent request = new Intent("r");
		xgame.startActivityForResult(request, 7);
		shadowOf(xgame).receiveResult(request, 0, new Intent().putExtra("v", "x"));
		controller.windowFocusChanged(true);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		controller.restoreInstanceState(state);
		assertEquals(Arrays.asList("result 7 x", "focus true", "restore saved"), calls);

		// A new listener replaces the old one in its slot.
		xgame.setWindowFocusChangedListener(null);
		controller.windowFocusChanged(false);
		assertEquals(3, calls.size());
	}
}
