package com.dorvaza.xgame;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.lanmera.common.platform.PlatformBean;
import com.lanmera.common.platform.XgamePlatform;
import com.lanmera.common.utils.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as Android does (the application from the manifest, then the launcher Xgame)
 * before each test, and offers a local HTTP server on 127.0.0.1 for the jobs that call one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected ActivityController<Xgame> controller;
	protected Xgame xgame;
	/** What the local server received: "METHOD uri|Cookie header|body" per request. */
	protected final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The local server answers each request with the next reply, keeping the last one. */
	protected final List<byte[]> replies = new CopyOnWriteArrayList<byte[]>();
	private HttpServer server;

	@Before
	public void startGame() {
		FileUtils.setDebug(true);
		XgamePlatform.platformBean = new PlatformBean();
		controller = Robolectric.buildActivity(Xgame.class).setup();
		xgame = controller.get();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Starts the local server with these replies and returns its address. */
	protected String serve(String... bodies) throws Exception {
		for (String body : bodies)
			replies.add(body.getBytes("UTF-8"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|"
						+ exchange.getRequestHeaders().getFirst("Cookie") + "|" + body.toString("UTF-8"));
				byte[] reply = replies.size() > 1 ? replies.remove(0) : replies.get(0);
				exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, for background tasks that post back. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	protected static void waitForGameCalls(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gameCalls().size() == count;
			}
		});
	}

	/** The calls that reached the native game (libgame), e.g. "nativeDoLogout()". */
	protected static List<String> gameCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
			calls.add(item.msg);
		return calls;
	}

	/** The codes that reached Platform's log, e.g. "handlePlatform(277)". */
	protected static String platformLog() {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dpfs"))
			log.append(item.msg).append('\n');
		return log.toString();
	}
}
