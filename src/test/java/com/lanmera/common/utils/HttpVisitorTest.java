/*
 * Checks the HTTP and HTTPS visitors against local servers. Each test starts a request and waits
 * until the shared listener has recorded the expected number of answers. It then compares those
 * answers, and where serve() is used, the requests that server saw. The listener appends "response
 * …" or "cancelled", so the list keeps the order in which callbacks arrived.
 */
package com.lanmera.common.utils;

import static org.junit.Assert.assertEquals;

import com.dorvaza.xgame.GameTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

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

	/**
	 * The condition is equality, so the wait lasts until exactly count callbacks have been
	 * recorded.
	 */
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
		// The served body "line1\nline2" is expected back as "line1line2", so line breaks are
		// dropped from the reply.
		assertEquals(Arrays.asList("response line1line2", "response line1line2"), answers);
		// Each request reads as method and path, then cookie, then body. The first visitor sends
		// its cookie. The second, new visitor sends none, and "v w" is form-encoded as v+w.
		assertEquals(Arrays.asList("GET /get?a=1|sid=1|", "POST /post|null|k=v+w"), requests);
	}

	@Test
	public void refusedConnectionIsCancelled() throws Exception {
		// Port 1 on loopback is expected to refuse the connection, which must reach the listener
		// as onCancelled.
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

	@Test
	public void bodyCutShortIsNoResponseAndRetries() throws Exception {
		// A raw server on a free loopback port: every reply promises 100 body bytes but sends only
		// 7, then closes.
		final ServerSocket cut = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger served = new AtomicInteger();
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket socket = cut.accept();
						BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						// Reads request headers up to the blank line that ends them before writing
						// the reply.
						while (!request.readLine().isEmpty())
							;
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npartial".getBytes("UTF-8"));
						served.incrementAndGet();
						socket.close();
					}
				} catch (IOException closed) {
				}
			}
		}.start();
		String url = "http://127.0.0.1:" + cut.getLocalPort() + "/";
		new HttpGetVisitor(xgame).doGet(listener, url);
		waitForAnswers(1);
		new HttpsGetVisitor(xgame).doHttpsGet(listener, url);
		waitForAnswers(2);
		// Closing the socket makes accept() throw, which ends the server thread through the caught
		// IOException.
		cut.close();
		// The plain visitor reports the cut body as cancelled, while the HTTPS visitor passes null
		// to onResponse.
		assertEquals(Arrays.asList("cancelled", "response null"), answers);
		// Six connections across the two requests mean a cut body makes the visitors try again
		// rather than stop after one attempt.
		assertEquals(6, served.get());
	}
}
