package com.lanmera.platform;

import android.app.Activity;
import android.content.Intent;

import com.belrevex.sdk.activity.FastAccessLoginActivity;
import com.belrevex.sdk.activity.FastAccessNotifyActivity;
import com.dorvaza.xgame.Globals;
import com.dorvaza.xgame.Xgame;
import com.lanmera.common.platform.PlatformBean;
import com.lanmera.common.platform.XgamePlatform;
import com.lanmera.common.utils.FileUtils;

import java.net.URLEncoder;

/**
 * The bridge from XgamePlatform's events to the channel, here the fast-access kit: its login page
 * and its pay-notify page. Events that the kit has no page for are only logged.
 */
public class Platform {
	public static final int LOGIN_REQUEST = 1;

	public static void handlePlatform(int code, PlatformBean bean) {
		switch (code) {
		case XgamePlatform.LOGIN:
			login();
			break;
		case XgamePlatform.LOGIN_VERIFY:
			XgamePlatform.commonLoginVerify();
			break;
		case XgamePlatform.CHARGE:
			charge(bean);
			break;
		case XgamePlatform.LOGOUT:
			Globals.getHandler().sendEmptyMessage(FileUtils.LOGOUT_PLATFORM);
			break;
		default:
			FileUtils.prints("Platform -> handlePlatform(" + code + ") roleId=" + bean.getRoleId()
					+ " roleName=" + bean.getRoleName() + " roleLevel=" + bean.getRoleLevel()
					+ " serverId=" + bean.getServerId() + " serverName=" + bean.getServerName()
					+ " floatButton=" + bean.isFloatButton() + " gameData=" + bean.getSubmitGameData()
					+ " createPlayer=" + bean.getCreatePlayerMsg());
		}
	}

	/**
	 * The login page's reply comes back through Xgame.onActivityResult and becomes the token that
	 * the later login verify sends.
	 */
	private static void login() {
		Xgame xgame = Globals.getContext();
		xgame.setActivityResultListener(new Xgame.ActivityResultListener() {
			@Override
			public void activtiyResultCallBack(int requestCode, int resultCode, Intent data) {
				if (requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
					XgamePlatform.setPlatformToken(data.getStringExtra("value"));
				}
			}
		});
		Intent intent = new Intent(xgame, FastAccessLoginActivity.class);
		intent.putExtra("url", FileUtils.getPlatformString("FASTACCESS_LOGIN_URL"));
		intent.putExtra("productId", FileUtils.getPlatformString("FASTACCESS_PRODUCT_ID"));
		xgame.startActivityForResult(intent, LOGIN_REQUEST);
	}

	/**
	 * The notify page puts the callback address typed there in place of notifyUrl.
	 */
	private static void charge(PlatformBean bean) {
		Intent intent = new Intent(Globals.getContext(), FastAccessNotifyActivity.class);
		intent.putExtra("data", "notifyUrl?amount=" + bean.getPayAmount()
				+ "&callback=" + URLEncoder.encode(bean.getCallback())
				+ "&charge=" + URLEncoder.encode(XgamePlatform.getChargStr()));
		Globals.getContext().startActivity(intent);
	}
}
