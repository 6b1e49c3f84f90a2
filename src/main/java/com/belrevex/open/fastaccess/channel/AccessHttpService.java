package com.belrevex.open.fastaccess.channel;

import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AccessHttpService {

    public static String doGet(String url) {
	return doGet(url, null, null);
    }

    /**
     * Plain GET of url with the parameters URL-encoded into its query; returns the reply body, or
     * null when the request fails. charset null means UTF-8.
     */
    public static String doGet(String url, Map<String, String> parameters,
	    String charset) {
	final String encoding = charset == null ? "UTF-8" : charset;
	try {
	    StringBuilder request = new StringBuilder(url);
	    if (parameters != null) {
		char separator = url.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
		    request.append(separator)
			    .append(URLEncoder.encode(entry.getKey(), encoding))
			    .append('=')
			    .append(URLEncoder.encode(entry.getValue(), encoding));
		    separator = '&';
		}
	    }
	    final HttpGet get = new HttpGet(request.toString());
	    // The kit's pages call this on the main thread, where Android forbids network I/O: the
	    // request runs on a thread of its own and this waits for its reply.
	    FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
		@Override
		public String call() throws Exception {
		    HttpResponse response = new DefaultHttpClient().execute(get);
		    return EntityUtils.toString(response.getEntity(), encoding);
		}
	    });
	    new Thread(task).start();
	    return task.get();
	} catch (Exception e) {
	    Log.e("fastaccess", "doGet failed: " + url, e);
	    return null;
	}
    }
}
