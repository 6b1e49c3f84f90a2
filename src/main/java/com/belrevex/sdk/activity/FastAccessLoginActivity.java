/*
 * Shows a login form whose layout and views are looked up by name at runtime. On click it sends
 * the typed account and password, plus the launching intent's productId extra, as a GET request to
 * that intent's url extra on a background thread. The worker posts the raw reply to handler, which
 * puts it in the result intent under "value" with RESULT_OK and finishes the activity.
 */
package com.belrevex.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.open.fastaccess.channel.AccessHttpService;

import java.util.HashMap;
import java.util.Map;

public class FastAccessLoginActivity extends Activity {

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);

	    Bundle b = msg.getData();
	    Intent intent = new Intent();
	    intent.putExtra("value", b.getString("value"));
	    setResult(Activity.RESULT_OK, intent);
	    finish();
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	setContentView(getResources().getIdentifier("fastaccess_loginpage",
		"layout", getPackageName()));

	Button btnLogin = (Button) findViewById(getResources().getIdentifier(
		"fastaccess_login_btn_login", "id", getPackageName()));

	btnLogin.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		TextView tv_account = (TextView) findViewById(getResources()
			.getIdentifier("fastaccess_login_edit_account", "id",
				getPackageName()));
		TextView tv_pwd = (TextView) findViewById(getResources()
			.getIdentifier("fastaccess_login_edit_pwd", "id",
				getPackageName()));
		String account = tv_account.getText().toString();
		String pwd = tv_pwd.getText().toString();
		// Extras are read at click time, so the launching intent must carry them; a missing extras
		// bundle fails here.
		Bundle extras = getIntent().getExtras();
		final String url = extras.getString("url");
		String productId = extras.getString("productId");

		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("passport", account);
		parameters.put("password", pwd);
		parameters.put("productId", productId);
		// The request runs off the main thread; the handler brings the reply back to it.
		new Thread() {
		    @Override
		    public void run() {
			String result = AccessHttpService.doGet(url, parameters, null);
			Log.d("fastaccess", "登录请求结果：" + result);

			Bundle data = new Bundle();
			data.putString("value", result);
			Message msg = new Message();
			msg.setData(data);
			handler.sendMessage(msg);
		    }
		}.start();
	    }
	});
    }
}
