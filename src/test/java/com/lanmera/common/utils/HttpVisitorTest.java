package com.lanmera.common.utils;

import static org.junit.Assert.assertEquals;

import com.dorvaza.xgame.GameTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class HttpVisitorTest extends GameTest {
	private final List<String> answers = new ArrayList<String>();
	private final HttpVisitorListener listener = new HttpVisitorListener() {
		public void onResponse(String response) {
			answers.add("response " + response);
		}

		public void onCancelled() {
			answers.add("cancelled");
		}
	};

	private void waitForAnswers(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answers.size() == count;
			}
		});
	}

	@Test
	public void httpGetWithCookieAndPost() throws Exception {
		String url = serve("line1\nline2");
		HttpGetVisitor get = new HttpGetVisitor(xgame);
		get.setCookies("sid=1");
		get.doGet(listener, url + "/get?a=1");
		waitForAnswers(1);
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("k", "v w"));
		new HttpGetVisitor(xgame).doPost(listener, form, url + "/post");
		waitForAnswers(2);
		assertEquals(Arrays.asList("response line1line2", "response line1line2"), answers);
		assertEquals(Arrays.asList("GET /get?a=1|sid=1|", "POST /post|null|k=v+w"), requests);
	}

	@Test
	public void refusedConnectionIsCancelled() throws Exception {
		new HttpGetVisitor(xgame).doGet(listener, "http://127.0.0.1:1/");
		waitForAnswers(1);
		assertEquals("cancelled", answers.get(0));
	}

	@Test
	public void httpsVisitorGetsAndPosts() throws Exception {
		String url = serve("ok");
		new HttpsGetVisitor(xgame).doHttpsGet(listener, url + "/s");
		waitForAnswers(1);
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("k", "v w&x"));
		new HttpsGetVisitor(xgame).doHttpsPost(listener, form, url + "/p");
		waitForAnswers(2);
		assertEquals(Arrays.asList("response ok", "response ok"), answers);
		assertEquals(Arrays.asList("GET /s|null|", "POST /p|null|k=v+w%26x"), requests);
	}
}
