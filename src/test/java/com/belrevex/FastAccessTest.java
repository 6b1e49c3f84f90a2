package com.belrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrevex.open.fastaccess.channel.CommonInterfaceProxy;
import com.belrevex.open.fastaccess.channel.InitCallback;
import com.belrevex.sdk.activity.FastAccessLoginActivity;
import com.belrevex.sdk.activity.FastAccessNotifyActivity;
import com.dorvaza.xgame.GameTest;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FastAccessTest extends GameTest {
	private static final File NOTIFY = new File("/sdcard/notify.txt");

	private <T extends Activity> T page(Class<T> page, Intent intent) {
		return Robolectric.buildActivity(page, intent.setClass(xgame, page)).setup().get();
	}

	/** The page's view by its id name, looked up as the kit's pages do. */
	private static <V extends View> V view(Activity activity, String id) {
		return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	private static void click(Activity activity, String id) {
		view(activity, id).performClick();
	}

	@Test
	public void loginPageSendsAccountAndReturnsTheReply() throws Exception {
		String url = serve("token-1");
		final Activity login = page(FastAccessLoginActivity.class, new Intent().putExtra("url", url + "/login").putExtra("productId", "1"));
		FastAccessTest.<TextView>view(login, "fastaccess_login_edit_account").setText("u 1");
		FastAccessTest.<TextView>view(login, "fastaccess_login_edit_pwd").setText("p&w");
		click(login, "fastaccess_login_btn_login");
		assertFalse("the request runs off the main thread", login.isFinishing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertTrue(requests.get(0).startsWith("GET /login?"));
		for (String part : new String[] {"passport=u+1", "password=p%26w", "productId=1"})
			assertTrue(requests.get(0), requests.get(0).contains(part));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("token-1", shadowOf(login).getResultIntent().getStringExtra("value"));
	}

	private FastAccessNotifyActivity notifyPage(String address) {
		FastAccessNotifyActivity page = page(FastAccessNotifyActivity.class, new Intent().putExtra("data", "notifyUrl?amount=6"));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(ask).getView()).setText(address);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return page;
	}

	@Test
	public void notifyPageSavesAccessesCopiesAndCloses() throws Exception {
		new File("/sdcard").mkdirs();
		NOTIFY.delete();
		String url = serve("notified");
		FastAccessNotifyActivity page = notifyPage(url + "/notify");
		TextView shown = view(page, "fastaccess_TextViewY2");
		assertEquals(url + "/notify?amount=6", shown.getText().toString());
		assertEquals(url + "/notify?amount=6", new String(Files.readAllBytes(NOTIFY.toPath()), "UTF-8"));
		click(page, "fastaccess_btn_access");
		assertNull("the request runs off the main thread", ShadowToast.getTextOfLatestToast());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "notified".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("GET /notify?amount=6|null|", requests.get(0));
		click(page, "fastaccess_btn_copy");
		ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url + "/notify?amount=6", clipboard.getText().toString());
		click(page, "fastaccess_btn_close");
		assertTrue(page.isFinishing());

		// The next page asks with the saved address; an empty one changes nothing.
		page(FastAccessNotifyActivity.class, new Intent().putExtra("data", "notifyUrl?amount=6"));
		assertEquals(url + "/notify", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		page = notifyPage("  ");
		shown = view(page, "fastaccess_TextViewY2");
		assertEquals("", shown.getText().toString());
		NOTIFY.delete();
	}

	public interface Channel {
		void login();

		void pay(String product, int amount, String extra);

		void applicationInit(Context context, InitCallback callback);
	}

	public static class TestChannel implements Channel {
		public final List<String> calls = new ArrayList<String>();
		public boolean init;
		public InitCallback callback;

		public boolean isInit() {
			return init;
		}

		public void initSuccess() {
			calls.add("initSuccess");
			init = true;
		}

		public void login() {
			calls.add("login");
		}

		public void pay(String product, int amount, String extra) {
			calls.add("pay " + amount);
		}

		public void applicationInit(Context context, InitCallback callback) {
			this.callback = callback;
		}
	}

	@Test
	public void proxyRefusesUntilInitAndLowersTestAmounts() throws Exception {
		TestChannel channel = new TestChannel();
		Channel proxy = new CommonInterfaceProxy<Channel>(channel, xgame, null).getProxy();
		proxy.login();
		assertEquals("sdk未初始化，不能调用登陆", ShadowToast.getTextOfLatestToast());
		proxy.pay("gem", 600, "x");
		assertEquals("sdk未初始化，不能调用支付", ShadowToast.getTextOfLatestToast());
		assertTrue(channel.calls.isEmpty());

		final List<String> inits = new ArrayList<String>();
		proxy.applicationInit(xgame, new InitCallback() {
			public void onInitSuccess() {
				inits.add("game told");
			}
		});
		channel.callback.onInitSuccess();
		assertEquals("[game told]", inits.toString());

		proxy.login();
		proxy.pay("gem", 600, "x");
		File flag = new File("/sdcard/pay_flag.belrevex.mao");
		new File("/sdcard").mkdirs();
		flag.createNewFile();
		try {
			proxy.pay("gem", 600, "x");
			proxy.pay("gem", 6, "x");
		} finally {
			flag.delete();
		}
		assertEquals("[initSuccess, login, pay 600, pay 10, pay 6]", channel.calls.toString());
		assertTrue(Proxy.isProxyClass(channel.callback.getClass()));
	}
}
