/*
 * Drives XgamePlatform's static entry points under Robolectric and checks what they leave behind:
 * the platform log, activities started on xgame, native game calls, the shared platformBean and
 * requests to a local server. Several steps run as posted work, so tests call idle() or idleFor()
 * before reading results and await network replies with waitForGameCalls. platformBean and
 * isShowPlatformExitDialog are static, so state set in one test outlives it unless restored.
 */
package com.lanmera.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.belrevex.sdk.activity.FastAccessLoginActivity;
import com.belrevex.sdk.activity.FastAccessNotifyActivity;
import com.dorvaza.xgame.GameTest;
import com.lanmera.common.platform.PlatformBean;
import com.lanmera.common.platform.XgamePlatform;
import com.lanmera.common.utils.DeviceUuidFactory;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlatformTest extends GameTest {
	/**
	 * Pipe-separated login fields appended to the server URL. The field after the platform id is
	 * empty, and it shows up as openId= in the request checked below.
	 */
	private static final String VERIFY = "|youai|1||1700000000|x|imei|model|wifi|android|0";

	@Test
	public void initLoginTokenAndLogout() {
		assertEquals(1, XgamePlatform.initPlatform());
		idle();
		assertTrue(platformLog().contains("handlePlatform(256)"));

		assertEquals(1, XgamePlatform.loginPlatform());
		idle();
		// Login is scheduled 100 ms ahead, so nothing has started until the clock is advanced by
		// that much.
		assertNull("login waits 100 ms", shadowOf(xgame).peekNextStartedActivity());
		idleFor(100);
		Intent login = shadowOf(xgame).getNextStartedActivity();
		assertEquals(FastAccessLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8080/login", login.getStringExtra("url"));
		assertEquals("1", login.getStringExtra("productId"));
		// A RESULT_OK result carrying a value extra from the login page is how the token reaches
		// platformBean.
		shadowOf(xgame).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("value", "tok 1"));
		assertEquals("tok 1", XgamePlatform.platformBean.getToken());

		XgamePlatform.logoutPlatform();
		idle();
		assertEquals(Arrays.asList("nativeDoLogout()"), gameCalls());

		assertFalse(XgamePlatform.isTouristsLogin());
		assertTrue(platformLog().contains("handlePlatform(292)"));
	}

	@Test
	public void loginVerifySendsTheTokenAndReportsEachReply() throws Exception {
		// Nine replies, served one per request in order, each paired with the code at the same
		// index in expected.
		String url = serve("success", "server_closed", "login faile", "account locked", "",
				"{\"result\":\"success\",\"data\":{\"accountid\":\"u7\",\"session_id\":\"s7\"}}",
				"{\"result\":\"server_closed\"}", "{\"result\":\"no\"}", "not json");
		XgamePlatform.setPlatformToken("a b&c");
		// Plain text: "success" gives 2, "server_closed" gives 4 and any other text gives 1. JSON
		// is read by its result field. Success gives code 3, with openid and token taken from
		// accountid and session_id. server_closed gives 4 and any other result gives 1.
		String[] expected = {"2", "4", "1", "1", "1", "code=3|openid=u7|token=s7", "4", "1", "1"};
		for (int i = 0; i < expected.length; i++) {
			XgamePlatform.loginVerify(url + VERIFY);
			waitForGameCalls(i + 1);
			assertEquals("reply " + i, "nativePostLoginVerify(" + expected[i] + ")", gameCalls().get(i));
		}
		// The earlier token is form-encoded into the query, so "a b&c" becomes a+b%26c, and the
		// empty field is sent as openId=.
		assertEquals("GET /index.php?r=verifylogin&platform=youai&platform_id=1&openId=&timestamp=1700000000"
				+ "&token=a+b%26c&imei=imei&phone_type=model&net_type=wifi&os=android&debug=0|null|", requests.get(0));
		assertEquals("u7", XgamePlatform.platformBean.getOpenId());
	}

	@Test
	public void loginVerifyKeepsTheMessagesOpenIdAndFailsWithoutServer() throws Exception {
		String url = serve("{\"result\":\"success\",\"data\":{\"accountid\":\"u7\",\"session_id\":\"s7\"}}");
		// This time the openId field holds "mine", and the success reply keeps it instead of the
		// reply's accountid u7. The token still comes from session_id.
		XgamePlatform.loginVerify(url + "|youai|1|mine|1700000000|x|imei|model|wifi|android|0");
		waitForGameCalls(1);
		assertEquals("nativePostLoginVerify(code=3|openid=mine|token=s7)", gameCalls().get(0));
		// With the server stopped the request fails, and the failure is reported to the game as
		// code 1.
		stopServer();
		XgamePlatform.loginVerify(url + VERIFY);
		waitForGameCalls(2);
		assertEquals("nativePostLoginVerify(1)", gameCalls().get(1));
	}

	@Test
	public void roleDataFillsTheBean() {
		XgamePlatform.updateNickName("Nick");
		XgamePlatform.updateLevel(9);
		XgamePlatform.loginServer(7);
		XgamePlatform.submitData("42", "Hero", "8", "S8");
		XgamePlatform.submitGameData("{\"g\":1}");
		XgamePlatform.createPlayerSubmit("created");
		idle();
		PlatformBean bean = XgamePlatform.platformBean;
		assertEquals(Arrays.asList("42", "Hero", 9, "8", "S8", "{\"g\":1}", "created"), Arrays.asList(bean.getRoleId(),
				bean.getRoleName(), bean.getRoleLevel(), bean.getServerId(), bean.getServerName(),
				bean.getSubmitGameData(), bean.getCreatePlayerMsg()));
		String log = platformLog();
		int at = 0;
		// Each code must appear at or after the previous one's position, so the loop checks the
		// order of the log entries, not only that they are present.
		for (int code : new int[] {265, 264, 263, 260, 290, 288}) {
			// Since at starts at 0, a missing code yields -1 and fails the check.
			assertTrue("code " + code, log.indexOf("handlePlatform(" + code + ")", at) >= at);
			at = log.indexOf("handlePlatform(" + code + ")", at);
		}
	}

	@Test
	public void chargeStartsTheNotifyPageAndBuildsTheChargeStrings() throws Exception {
		String json = "{\"chargeurl\":\"http://127.0.0.1:9\",\"platform\":\"p\",\"loginname\":\"abc\",\"sign\":\"sg\",\"unixtime\":\"5\"}";
		assertEquals(1, XgamePlatform.chargePlatform("7", "Hero A&B", 600, "cb|1", "42", "3", json));
		idle();
		Intent notify = shadowOf(xgame).getNextStartedActivity();
		assertEquals(FastAccessNotifyActivity.class.getName(), notify.getComponent().getClassName());
		// The data extra is URL-encoded. Decoded, it holds the amount, the callback and the charge
		// string: player id, nickname, platform, server id and login name.
		assertEquals("notifyUrl?amount=600&callback=cb|1&charge=42|Hero A&B|p|7|abc",
				URLDecoder.decode(notify.getStringExtra("data"), "UTF-8"));

		// Here the nickname is form-encoded, "Hero A&B" becoming Hero+A%26B. The plain charge
		// string keeps it as given.
		String charge = "http://127.0.0.1:9/charge.php/charge/create?playerId=42&nickname=Hero+A%26B&platform=p&serverId=7"
				+ "&loginname=abc&sign=sg&unixtime=5";
		assertEquals(charge, XgamePlatform.getChargePlatfromUrl());
		// Appends the device id, channel 1001 when none is passed, and the player level taken from
		// the sixth argument, "3".
		String reyun = charge + "&deviceid=" + DeviceUuidFactory.getUUID() + "&channelid=1001&playerLevel=3";
		assertEquals(reyun, XgamePlatform.getReyunChargePlatfromUrl());
		// Passing a channel changes only the channelid value, from 1001 to 77.
		assertEquals(reyun.replace("=1001", "=77"), XgamePlatform.getReyunChargePlatfromUrl("77"));
		assertEquals("42|Hero A&B|p|7|abc", XgamePlatform.getChargStr());
		assertEquals("42|Hero A&B|p|7|abc|" + DeviceUuidFactory.getUUID() + "|1001|3", XgamePlatform.getReyunChargStr());
	}

	@Test
	public void chargeWithoutChargeUrlOnlyLogs() {
		// An empty chargeurl and text that is not JSON both end in the log message. Neither starts
		// the notify page or stores the amount.
		XgamePlatform.chargePlatform("7", "Hero", 600, "cb", "42", "3", "{\"chargeurl\":\"\"}");
		XgamePlatform.chargePlatform("7", "Hero", 600, "cb", "42", "3", "not json");
		idle();
		assertNull(shadowOf(xgame).getNextStartedActivity());
		assertEquals(0, XgamePlatform.platformBean.getPayAmount());
		assertTrue(platformLog().contains("获取chargeurl失败"));
	}

	@Test
	public void platformUiCallsReachThePlatform() {
		XgamePlatform.showFloatButton(false);
		assertFalse(XgamePlatform.platformBean.isFloatButton());
		XgamePlatform.showPlatformView(1);
		XgamePlatform.showCeneter();
		XgamePlatform.showStopPage();
		// With the flag off, no exit dialog is shown and code 276 is not logged until the flag is
		// set below.
		assertFalse(XgamePlatform.showExitDialog());
		Configuration config = new Configuration();
		XgamePlatform.configirationChange(config);
		assertSame(config, XgamePlatform.platformBean.getConfiguration());
		idle();
		String log = platformLog();
		for (int code : new int[] {262, 293, 275, 280, 294})
			assertTrue("code " + code, log.contains("handlePlatform(" + code + ")"));
		assertFalse(log.contains("handlePlatform(276)"));
		XgamePlatform.isShowPlatformExitDialog = true;
		try {
			assertTrue(XgamePlatform.showExitDialog());
		} finally {
			// Restored in finally because the static flag would otherwise carry into later tests.
			XgamePlatform.isShowPlatformExitDialog = false;
		}
		assertTrue(platformLog().contains("handlePlatform(276)"));
	}
}
