package com.dorvaza.xgame;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanmera.common.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): Robolectric creates XgameApplication from the manifest, then this
 * starts the manifest's launcher activity as Android does and prints the log of what happened.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		// As the native game does once it runs.
		FileUtils.setDebug(true);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Robolectric.buildActivity(launcher, launch).setup();
		shadowOf(getMainLooper()).idle();
		System.out.println("started " + launcher.getName() + " in " + RuntimeEnvironment.getApplication().getClass().getName());
	}
}
