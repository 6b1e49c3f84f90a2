/*
 * Builds a notify URL from the launching intent and lets the user test, copy or close it. onCreate
 * reads /sdcard/notify.txt, prefills a text field with the part before its first "?", and shows a
 * dialog that cannot be cancelled, asking for a callback address. On Commit with non-empty text,
 * process replaces each "notifyUrl" in the intent's "data" extra with that text. It then shows the
 * result, saves it back to notify.txt, and wires the access, copy and close buttons to that
 * string.
 */
package com.belrevex.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrevex.open.fastaccess.channel.AccessHttpService;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FastAccessNotifyActivity extends Activity {

    /**
     * Created in onCreate and read later by the commit listener, after the dialog has closed.
     */
    private EditText mEtAppid = null;
    /**
     * Resolved under /sdcard; the same file is read at start and overwritten after each commit, so
     * the last entered address is offered next time.
     */
    private String fileName = "notify.txt";

    private DialogInterface.OnClickListener mAppidCommitListener = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    switch (which) {
	    case DialogInterface.BUTTON_POSITIVE: {
		String appId = mEtAppid.getText().toString().trim();
		// A blank entry does nothing, and because the dialog only has Commit, the buttons are then
		// left without listeners.
		if (!TextUtils.isEmpty(appId)) {
		    process(appId);
		}
	    }
		break;
	    case DialogInterface.BUTTON_NEGATIVE:
		break;
	    }

	}

    };

    private void process(String appId) {
	Intent intent = getIntent();
	String data = intent.getStringExtra("data");
	// Every occurrence is replaced; for example "notifyUrl?x=1" with address "abc" becomes
	// "abc?x=1", which is also what gets written to the file.
	data = data.replace("notifyUrl", appId);

	// A final copy is needed so the anonymous listeners below can capture it.
	final String str = data;

	TextView textView = (TextView) findViewById(getResources()
		.getIdentifier("fastaccess_TextViewY2", "id", getPackageName()));
	textView.setText(data);

	writeFile(data);

	Button btn_access = (Button) findViewById(getResources().getIdentifier(
		"fastaccess_btn_access", "id", getPackageName()));
	btn_access.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// The request runs off the main thread; the reply is shown on it.
		new Thread() {
		    @Override
		    public void run() {
			final String access_msg = AccessHttpService.doGet(str);
			// The toast has to be shown on the main thread, not the worker thread.
			runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
				Toast.makeText(FastAccessNotifyActivity.this, access_msg,
					Toast.LENGTH_SHORT).show();
			    }
			});
		    }
		}.start();
	    }
	});

	Button btn_copy = (Button) findViewById(getResources().getIdentifier(
		"fastaccess_btn_copy", "id", getPackageName()));
	btn_copy.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {

	    	ClipboardManager cmb = (ClipboardManager) FastAccessNotifyActivity.this
		.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(str);
		Toast.makeText(FastAccessNotifyActivity.this, "成功复制到剪切板！",
			Toast.LENGTH_SHORT).show();
	    }
	});

	Button btn_close = (Button) findViewById(getResources().getIdentifier(
		"fastaccess_btn_close", "id", getPackageName()));
	btn_close.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	});
    }

    @SuppressLint("SdCardPath")
    private String readFile() {
	try {
	    // 创建FileReader对象，用来读取字符流
	    FileReader fr = new FileReader("/sdcard/" + fileName);
	    // Only one read of at most 1000 characters is made, so longer content is cut off; an empty
	    // file yields -1, the loop does not run and "" is returned.
	    char[] buf = new char[1000];
	    // 读取字符流
	    int len = fr.read(buf);
	    // 关闭流
	    fr.close();

	    StringBuilder b = new StringBuilder();
	    for (int i = 0; i < len; i++) {
		b.append(buf[i]);
	    }
	    return b.toString();
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	// Null when the file is missing or unreadable, and onCreate then leaves the field empty.
	return null;
    }

    @SuppressLint("SdCardPath")
    private void writeFile(String content) {
	try {
	    // 创建FileWriter对象，用来写入字符流
	    FileWriter fw = new FileWriter("/sdcard/" + fileName);
	    // 将缓冲对象中的数据写入到文件中
	    fw.write(content);
	    // 关闭流对象
	    fw.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(getResources().getIdentifier("fastaccess_notifypage",
		"layout", getPackageName()));

	mEtAppid = new EditText(FastAccessNotifyActivity.this);
	String context = readFile();
	if (context != null) {
	    // The "?" is escaped because split takes a regex; element 0 is the text before the first
	    // "?", or the whole text when there is none, so "abc?x=1" prefills "abc".
	    String[] context_array = context.split("\\?");
	    mEtAppid.setText(context_array[0]);
	}
	// 提示输入回调地址
	new AlertDialog.Builder(FastAccessNotifyActivity.this)
		.setTitle("请输入回调地址").setCancelable(false).setView(mEtAppid)
		.setPositiveButton("Commit", mAppidCommitListener).show();

    }
}
