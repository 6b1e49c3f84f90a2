package com.lanmera.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.dorvaza.dpfs.huanli.R;
import com.dorvaza.xgame.GameTest;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadApkTest extends GameTest {

	/** FileUtils.downloadApp shows the update dialog; returns it. */
	private AlertDialog updateDialog(String url) {
		FileUtils.downloadApp(url);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("更新应用", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private void waitForInstallOrToast() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(xgame).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0;
			}
		});
	}

	@Test
	public void manualUpdateOpensTheBrowser() {
		updateDialog("http://127.0.0.1:9/game.apk").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent browser = shadowOf(xgame).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:9/game.apk", browser.getDataString());
	}

	@Test
	public void automaticUpdateDownloadsAndInstalls() throws Exception {
		String url = serve(new String(new char[1024 * 1024]));
		updateDialog(url + "/game.apk").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitForInstallOrToast();
		assertEquals("100%", ((TextView) progress.findViewById(R.id.percent)).getText().toString());
		assertFalse(progress.isShowing());
		NotificationManager notifications = (NotificationManager) xgame.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		Intent install = shadowOf(xgame).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(FileUtils.getGamePath() + "game.apk", apk.getPath());
		assertEquals(1024 * 1024, apk.length());

		// The file is there now: the next update installs it at once.
		updateDialog(url + "/game.apk").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(install.getData(), shadowOf(xgame).getNextStartedActivity().getData());
		assertEquals(1, requests.size());
	}

	@Test
	public void automaticUpdateWarnsOnASmallFile() throws Exception {
		String url = serve("too small");
		updateDialog(url + "/small.apk").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		waitForInstallOrToast();
		assertEquals("下载的文件出错，请重启程序！", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(FileUtils.getGamePath() + "small.apk").exists());
	}

	@Test
	public void failedDownloadOffersRetry() throws Exception {
		AlertDialog update = updateDialog("http://127.0.0.1:1/retry.apk");
		update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestDialog() != null
						&& "连接超时".equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
			}
		});
		String url = serve(new String(new char[1024 * 1024]));
		DownloadApk.setDownloadUrl(url + "/retry.apk");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		idleFor(100);
		waitForInstallOrToast();
		assertTrue(shadowOf(xgame).getNextStartedActivity().getDataString().endsWith("/retry.apk"));
	}
}
