/*
 * Base for server-backed tests. It starts a MockWebServer before each test and points the app at
 * it through the zy.host system property. Its dispatcher logs every request and serves the first
 * answers entry whose key prefixes the path. Subclasses fill answers, launch paopaolong through
 * Robolectric, and call await to advance the main looper until their condition holds. stopServer
 * shuts the server down and clears both system properties.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnodex.paopaolong170801.paopaolong;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A MockWebServer as the ZY server (answers by path prefix) and the app launched as Android starts it. */
public abstract class ZYServerTestBase {
	static final String PARAM = "/ZYGameServer/app/v1/gameParam/";
	static final String GAME_LIST = "/ZYGameServer/app/v1/gameList/";
	static final String STATISTICS = "/ZYGameServer/app/v1/statistics";
	/**
	 * Closes the socket once the request is read, so the client sees an I/O failure rather than an
	 * HTTP status.
	 */
	static final MockResponse DOWN = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);

	MockWebServer server;
	/**
	 * Concurrent, because MockWebServer runs the dispatcher on its own threads while tests change
	 * the map.
	 */
	final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
	final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
	ActivityController<paopaolong> controller;

	@Before
	public void startServer() throws Exception {
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				requests.add(request);
				// ConcurrentHashMap has no fixed iteration order, so when two keys both prefix a
				// path, either one may win.
				for (Map.Entry<String, MockResponse> answer : answers.entrySet()) {
					if (request.getPath().startsWith(answer.getKey())) {
						return answer.getValue();
					}
				}
				// Any path that no key prefixes gets a 404.
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start();
		System.setProperty("zy.host", server.url("/").toString().replaceAll("/$", ""));
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
		System.clearProperty("zy.host");
		System.clearProperty("zy.ipcheck.url");
	}

	static MockResponse json(String body) {
		return new MockResponse().setBody(body);
	}

	/** An online-parameter answer from name, value pairs. */
	static MockResponse params(String... nameValues) {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			// Values are inserted unescaped, so they must hold no quotes or backslashes.
			// params("A","1") gives {"code":0,"dataList":[{"name":"A","value":"1"}]}. An odd count
			// throws at nameValues[i + 1].
			list.append(i == 0 ? "" : ",").append("{\"name\":\"").append(nameValues[i]).append("\",\"value\":\"").append(nameValues[i + 1]).append("\"}");
		}
		return json("{\"code\":0,\"dataList\":[" + list + "]}");
	}

	paopaolong launch() {
		controller = Robolectric.buildActivity(paopaolong.class).setup();
		return controller.get();
	}

	/** Launches and waits until the online parameters have landed (the answer must hold ZYVersion). */
	paopaolong launchWithParams() {
		paopaolong activity = launch();
		// Relies on getParamOf returning non-null for a name that has not arrived yet.
		await(() -> !ZYParamOnline.getInstance().getParamOf("ZYVersion").isEmpty());
		return activity;
	}

	int requestsTo(String path) {
		int n = 0;
		for (RecordedRequest request : requests) {
			// Counts by prefix, so PARAM counts requests for every key.
			n += request.getPath().startsWith(path) ? 1 : 0;
		}
		return n;
	}

	/** Idles the main looper until done, for at most 10 s. */
	public static void await(Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!done.call()) {
				// A timeout is an AssertionError, which is not an Exception, so it passes the
				// catch below unchanged.
				assertTrue("timed out", System.currentTimeMillis() < end);
				// Advances the paused main looper's clock by 100 ms and runs the tasks that fall
				// due; the sleep gives background threads time to finish.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Exceptions thrown by the condition fail the test as an AssertionError.
			throw new AssertionError(e);
		}
		// Runs tasks that are already due once the condition holds, so follow-up work posted by
		// the callback has happened before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
