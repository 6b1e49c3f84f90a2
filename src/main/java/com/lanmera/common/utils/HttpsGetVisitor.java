/*
 * Sends one HTTPS GET or form POST and reports the body to a listener. doHttpsGet or doHttpsPost
 * stores the listener, method and pairs, then executes the task, whose background loop calls
 * executeHttps. initHttpClient builds each client. It registers plain sockets on port 80 and the
 * inner SSLSocketFactoryImp on 443 behind a thread-safe connection manager, and falls back to a
 * default client if that setup throws. Unlike HttpGetVisitor, onPostExecute passes even a null
 * result to onResponse, and no cookies are sent.
 */
package com.lanmera.common.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Same one-shot task and 3-attempt loop as HttpGetVisitor. GET and POST both go through the client
 * built by initHttpClient.
 */
public class HttpsGetVisitor extends AsyncTask<String, Void, String> {
	private static final String TAG = "HttpsGetVisitor";
	private static final int MAX_RETRY_TIME = 3;

	/**
	 * Set to null after onResponse or onCancelled so only one callback fires.
	 */
	private HttpVisitorListener mListener;
	private Context mContext;
	private boolean mIsHttpsPost;
	private ArrayList<NameValuePair> mKeyValueArray;
	/**
	 * Attempt counter reset by doHttpsGet and doHttpsPost; doInBackground allows three attempts.
	 */
	private int mRetryCount;

	public HttpsGetVisitor(Context context) {
		mContext = context;
	}

	/**
	 * An AsyncTask runs only once, so each instance sends a single request.
	 */
	public void doHttpsGet(HttpVisitorListener listener, String url) {
		mListener = listener;
		mIsHttpsPost = false;
		mRetryCount = 0;
		this.execute(url);
	}

	public void doHttpsPost(HttpVisitorListener listener,
			ArrayList<NameValuePair> keyValueArray, String url) {
		mListener = listener;
		mIsHttpsPost = true;
		mKeyValueArray = keyValueArray;
		mRetryCount = 0;
		this.execute(url);
	}

	@Override
	protected String doInBackground(String... arguments) {
		String retString = null;

		// Ends on the first non-null body, on cancel, or after three attempts; the status code is
		// only logged, so any body is accepted.
		while (retString == null && mRetryCount < MAX_RETRY_TIME) {
			if (isCancelled()) {
				break;
			}
			try {

				String request = arguments[0];
				Log.d(TAG, this.toString() + "||mRetryCount=" + mRetryCount);
				Log.d(TAG, this.toString() + "||request=" + request);
				HttpResponse response = executeHttps(mContext, request);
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

			} catch (SSLHandshakeException e) {
				// All four caught types are IOException or its subtypes and are handled alike;
				// exceptions of other kinds are not caught here and leave doInBackground.
				FileUtils.prints(e.getMessage());
			} catch (UnsupportedEncodingException e) {
				FileUtils.prints(e.getMessage());
			} catch (ClientProtocolException e) {
				FileUtils.prints(e.getMessage());
			} catch (IOException e) {
				FileUtils.prints(e.getMessage());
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
		// A null result after three failed attempts still reaches onResponse, so the listener must
		// handle null.
		if (mListener != null && !isCancelled()) {
			Log.d(TAG, this.toString() + "||onResponse");
			mListener.onResponse(result);
			mListener = null;
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * readLine drops line breaks, so lines are concatenated with no separator.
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

	private HttpResponse executeHttps(Context context, String url)
			throws SSLHandshakeException, ClientProtocolException, IOException {
		if (mIsHttpsPost) {
			return executePost(context, url, mKeyValueArray);
		}

		return executeGet(context, url);
	}

	/**
	 * The 10-second connect and read timeouts go into the params passed to initHttpClient, so they
	 * reach the connection manager and client it builds.
	 */
	private HttpResponse executeGet(Context context, String url) {
		HttpResponse response = null;
		try {
			HttpGet httpGet = new HttpGet(url);
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient httpclient = initHttpClient(httpParameters);
			response = httpclient.execute(httpGet);

		} catch (ClientProtocolException e) {
				FileUtils.prints(e.getMessage());
		} catch (IOException e) {
				FileUtils.prints(e.getMessage());
		}
		return response;
	}

	/**
	 * A fresh BasicHttpParams is passed, so the POST client carries only the version and charset
	 * that initHttpClient adds.
	 */
	private HttpResponse executePost(Context context, String url,
			ArrayList<NameValuePair> KeyValuePairArray) {
		HttpResponse response = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(KeyValuePairArray, "UTF-8"));
			HttpClient httpclient = initHttpClient(new BasicHttpParams());
			response = httpclient.execute(httpPost);
		} catch (ClientProtocolException e) {
			FileUtils.prints(e.getMessage());
		} catch (IOException e) {
			FileUtils.prints(e.getMessage());
		}
		return response;
	}

	/**
	 * Builds a new client and connection manager for every request. The key store is loaded empty
	 * by load(null, null) and handed to the SSLSocketFactory constructor, while the TLS sockets
	 * come from SSLSocketFactoryImp's own SSLContext. If any step throws, a DefaultHttpClient with
	 * the same params and its default schemes is returned, so the result is never null.
	 */
	private HttpClient initHttpClient(HttpParams httpParameters) {
		DefaultHttpClient client = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);
			SSLSocketFactory sf = new SSLSocketFactoryImp(trustStore);
			// The browser-compatible verifier checks the host against the certificate's names and
			// accepts wildcard matches.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			// These settings go into the caller's params object (executeGet's already holds its
			// 10 s timeouts).
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParameters,
					"UTF-8");

			// Only these two schemes are registered with the connection manager, on ports 80 and
			// 443.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					httpParameters, registry);
			client = new DefaultHttpClient(ccm, httpParameters);
		} catch (Exception e) {
			client = new DefaultHttpClient(httpParameters);
		}
		return client;
	}

	/**
	 * A non-static inner class, so it needs an enclosing HttpsGetVisitor, which initHttpClient
	 * supplies. Both createSocket overrides draw sockets from its own TLS context.
	 */
	public class SSLSocketFactoryImp extends SSLSocketFactory {
		/**
		 * Initialized after super() returns but before the constructor body, so it exists before
		 * init is called; the NoSuchAlgorithmException from getInstance is declared by the
		 * constructor.
		 */
		final SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryImp(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// null trust managers: the platform defaults validate the server chain
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket; the connection manager connects it afterwards.
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected socket to host and port; autoClose decides
			// whether closing the TLS socket also closes the underlying one.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}
	}
}
