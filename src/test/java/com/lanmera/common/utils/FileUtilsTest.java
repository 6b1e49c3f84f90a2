package com.lanmera.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dorvaza.xgame.Globals;
import com.dorvaza.xgame.GameTest;
import com.lanmera.common.jni.CommonJni;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FileUtilsTest extends GameTest {

	@Test
	public void storageOnTheSdCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileUtils.init(xgame, Globals.getHandler());
		assertTrue(FileUtils.isHadSdk());
		assertEquals(Environment.getExternalStorageDirectory() + "/", FileUtils.getSdPath());
		String game = FileUtils.getGamePath();
		assertEquals(FileUtils.getSdPath() + "dpfs_huanli/", game);
		assertTrue(new File(game, "a.bin").createNewFile());
		assertTrue(new File(game, "empty").mkdir());
		FileUtils.delectAllFile();
		assertEquals(0, new File(game).list().length);

		ShadowStatFs.registerStats(FileUtils.getSdPath(), 100, 10, 10);
		assertEquals(10 * 4096, FileUtils.getAvailableStorage());
		assertEquals(100 * 4096f, FileUtils.getToatleStorage(), 0);
		ShadowStatFs.registerStats(FileUtils.getSdPath(), 2000000, 1000000, 1000000);
		assertEquals("4 GB free is past int", Integer.MAX_VALUE, FileUtils.getAvailableStorage());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		assertTrue(FileUtils.isSdEnough(39));
		assertFalse("equal is too little", FileUtils.isSdEnough(40));
		idle();
		assertEquals("亲，您的设备剩余空间不足，请清理空间后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storageWithoutSdCardIsTheFilesFolder() {
		assertFalse(FileUtils.isHadSdk());
		assertEquals(xgame.getFilesDir().getPath() + "/", FileUtils.getSdPath());
		assertEquals(xgame.getFilesDir().getPath() + "/dpfs_huanli/", FileUtils.getGamePath());
		assertTrue(FileUtils.isSdEnough(Float.MAX_VALUE));
	}

	@Test
	public void assetSettings() {
		assertEquals("1.0.0", FileUtils.getConfigString("version"));
		assertEquals("1001", FileUtils.getPlatformString("ZQB_AD"));
		assertEquals("", FileUtils.getPlatformString("missing"));
		assertTrue(FileUtils.getAssetsString(xgame, "platform.lua").contains("\r\n"));
		assertEquals("", FileUtils.getAssetsString(xgame, "missing.lua"));
		assertNull(FileUtils.getImageFromAssetsFile(xgame, "missing.png"));
	}

	@Test
	public void helpers() {
		assertEquals("1", FileUtils.getVarFromJson("{\"a\":1}", "a"));
		assertEquals("", FileUtils.getVarFromJson("{\"a\":1}", "b"));
		assertEquals("", FileUtils.getVarFromJson("nope", "a"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", FileUtils.md5(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", FileUtils.md5("a"));

		FileUtils.deletUserData();
		assertEquals(Collections.emptyMap(), xgame.getSharedPreferences("Cocos2dxPrefsFile", 0).getAll());

		FileUtils.setDebug(false);
		FileUtils.prints("hidden");
		FileUtils.setDebug(true);
		FileUtils.prints("shown");
		assertFalse(ShadowLog.getLogsForTag("dpfs").toString().contains("hidden"));
		assertTrue(ShadowLog.getLogsForTag("dpfs").toString().contains("shown"));

		FileUtils.showTips("tip");
		assertEquals("tip", ShadowToast.getTextOfLatestToast());
		CommonJni.exceptionMsg("boom");
		assertEquals(Collections.emptyList(), gameCalls());
	}

	@Test
	public void deviceInfo() {
		assertEquals("Huanli", FileUtils.getAppName());
		assertEquals("com.dorvaza.dpfs.huanli", FileUtils.getPackageName());
		assertEquals(xgame.getSharedPreferences("Cocos2dxPrefsFile", 0).getString("uuid", ""), FileUtils.getDeviceUUID());
		assertEquals("15", FileUtils.getSdkVersion());
		assertFalse(FileUtils.getPhoneModel().contains(" "));
		float cpu = FileUtils.getCpuUsage();
		assertTrue(cpu >= 0 && cpu <= 100);
		assertTrue(DeviceHelper.getTotalMemory() > 0);
		assertTrue(FileUtils.getAvailMemory() >= 0);

		shadowOf(xgame.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) xgame.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234");
		assertEquals("861234", DeviceHelper.getImei(xgame));
		assertEquals(3, DeviceHelper.getLoc(xgame).length);
		String ip = DeviceHelper.getLocalIpAddress();
		assertFalse(ip.startsWith("127."));

		assertTrue(DeviceHelper.getAppIsInstalled(xgame, "com.dorvaza.dpfs.huanli"));
		assertFalse(DeviceHelper.getAppIsInstalled(xgame, "no.such.app"));
		assertTrue(DeviceHelper.isNetWorkAvailable(xgame));
		DeviceHelper.checkNetWiFi(xgame);
	}

	@Test
	public void networkChangeReachesTheGame() {
		ConnectivityManager manager = (ConnectivityManager) xgame.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(manager).setActiveNetworkInfo(wifi);
		xgame.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(Arrays.asList("nativePostNettype(WIFI)"), gameCalls());
		assertEquals("WIFI", FileUtils.getNetType());

		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals("", NetUpdateManager.getNetType());
		NetUpdateManager.unregister();
		NetUpdateManager.unregister();
		xgame.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(1, gameCalls().size());
	}
}
