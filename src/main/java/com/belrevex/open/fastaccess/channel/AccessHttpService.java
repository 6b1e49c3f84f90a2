package com.belrevex.open.fastaccess.channel;

import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;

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
	String encoding = charset == null ? "UTF-8" : charset;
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
	    // Blocks: the kit's pages call this from threads of their own, off the main thread.
	    HttpResponse response = new DefaultHttpClient().execute(new HttpGet(request.toString()));
	    return EntityUtils.toString(response.getEntity(), encoding);
	} catch (Exception e) {
	    Log.e("fastaccess", "doGet failed: " + url, e);
	    return null;
	}
    }
}
