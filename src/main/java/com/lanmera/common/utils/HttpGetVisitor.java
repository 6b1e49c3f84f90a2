/*
 * Runs one HTTP GET or form POST off the UI thread and hands the body string to a listener. doGet
 * or doPost stores the listener, method and form pairs in fields, then starts the AsyncTask.
 * doInBackground reads those fields and makes up to three attempts through executeHttp.
 * onPostExecute or onCancelled then reports once on the UI thread. An AsyncTask executes only
 * once, so each instance serves one request, and setCookies must come before doGet.
 */
package com.lanmera.common.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpGetVisitor extends AsyncTask<String, Void, String> {
	private static final String TAG = "HttpGetVisitor";
	private static final int MAX_RETRY_TIME = 3;

	/**
	 * Set to null after a callback so the listener is notified only once.
	 */
	private HttpVisitorListener mListener;
	private Context mContext;
	private boolean mIsHttpPost;
	private ArrayList<NameValuePair> mKeyValueArray;
	/**
	 * Reset to 0 by doGet and doPost, then counted up by doInBackground until it reaches
	 * MAX_RETRY_TIME (3).
	 */
	private int mRetryCount;
	/**
	 * Sent as a Cookie header by executeGet only; null means no header is sent.
	 */
	private String cookies = null;

	public HttpGetVisitor(Context context) {
		mContext = context;
	}

	public void doGet(HttpVisitorListener listener, String url) {
		mListener = listener;
		mIsHttpPost = false;
		mRetryCount = 0;
		this.execute(url);
	}

	public void doPost(HttpVisitorListener listener,
			ArrayList<NameValuePair> keyValueArray, String url) {
		mListener = listener;
		mIsHttpPost = true;
		mKeyValueArray = keyValueArray;
		mRetryCount = 0;
		this.execute(url);
	}

	@Override
	protected String doInBackground(String... arguments) {
		String retString = null;

		// Any body ends the loop, whatever the status code: st is logged but not checked, so an
		// error page's body is returned like any other. A null response, missing entity or
		// exception leaves retString null and uses up one attempt; after three, null goes to
		// onPostExecute.
		while (retString == null && mRetryCount < MAX_RETRY_TIME) {
			if (isCancelled()) {
				break;
			}
			try {

				String request = arguments[0];
				Log.d(TAG, this.toString() + "||mRetryCount=" + mRetryCount);
				Log.d(TAG, this.toString() + "||request=" + request);
				HttpResponse response = executeHttp(mContext, request);
				// Cancellation is checked again after the request, so a cancelled task never reads
				// the body.
				if (response != null && !isCancelled()) {
					int st = response.getStatusLine().getStatusCode();
					Log.d(TAG, this.toString() + "||st=" + st);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream is = entity.getContent();
						if (is != null)
							retString = convertStreamToString(is);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(TAG, this.toString() + "||response=" + retString);
			mRetryCount++;
		}
		return retString;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mListener != null) {
			Log.d(TAG, this.toString() + "||onCancelled");
			mListener.onCancelled();
			mListener = null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null && mListener != null && !isCancelled()) {
			Log.d(TAG, this.toString() + "||onResponse");
			mListener.onResponse(result);
			mListener = null;
		} else if (mListener != null) {
			mListener.onCancelled(); 
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * readLine strips line endings, so lines are joined with no separator and a multi-line body
	 * arrives as one line.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			FileUtils.prints(e.getMessage());
			// A body cut short is no response: null makes the loop try again.
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				FileUtils.prints(e.getMessage());
			}
		}
		return sb.toString();
	}

	/**
	 * Both helpers catch their own exceptions and return null, which doInBackground counts as a
	 * failed attempt.
	 */
	private HttpResponse executeHttp(Context context, String url)
			throws SSLHandshakeException, ClientProtocolException, IOException {
		if (mIsHttpPost) {
			return executePost(context, url, mKeyValueArray);
		}

		return executeGet(context, url);
	}

	/**
	 * Each attempt builds a new client with 10-second connect and read timeouts.
	 */
	private HttpResponse executeGet(Context context, String url) {
		HttpResponse response = null;
		try {
			HttpGet httpGet = new HttpGet(url);
			if (cookies != null) {
				httpGet.addHeader(new BasicHeader("Cookie", cookies));
			}
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			response = httpclient.execute(httpGet);

		} catch (ClientProtocolException e) {
			FileUtils.prints(e.getMessage());
		} catch (IOException e) {
			FileUtils.prints(e.getMessage());
		}
		return response;
	}
	
	/**
	 * Sends the pairs as a UTF-8 URL-encoded form body through a default client, with no timeouts
	 * set and no Cookie header added here.
	 */
	private HttpResponse executePost(Context context, String url,
			ArrayList<NameValuePair> KeyValuePairArray) {
		HttpResponse response = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
					KeyValuePairArray, "UTF-8");
			httppost.setEntity(formEntity);
			response = httpclient.execute(httppost);
		} catch (Exception e) {
			FileUtils.prints(e.getMessage());
		}
		return response;
	}
	/**
	 * Must be called before doGet, and it affects GET requests only.
	 */
	public void setCookies(String cookies) {
		this.cookies = cookies;
	}
}
