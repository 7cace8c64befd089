/*
 * Robolectric tests that drive ZYParamOnline and ZYIosRateApp against the mock server from
 * ZYServerTestBase. They check that online parameters are kept across a restart and across failed
 * fetches, and that review status follows a ZYVersion match. They also check that the
 * second-review check follows the new-player and IP-city switches, and that rating opens the jump
 * URL only once. Each test sets the per-path answers before it launches, then uses await to wait
 * for callbacks or state posted to the main looper.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.telnodex.paopaolong170801.paopaolong;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Online parameters, review status, second review check and rating. */
@RunWith(RobolectricTestRunner.class)
public class ZYParamOnlineTest extends ZYServerTestBase {
	/**
	 * Outcomes of callbacks, as text. The list is thread-safe, so a callback on another thread can
	 * add to it while await reads it on the test thread.
	 */
	private final List<String> results = new CopyOnWriteArrayList<>();

	/** Asks for the parameters again and waits for the answer. */
	private void refetch(MockResponse answer) {
		// Swaps the PARAM answer before the request, so the dispatcher serves this one.
		answers.put(PARAM, answer);
		// Cleared so that results.get(0) is this call's outcome only.
		results.clear();
		ZYParamOnline.getInstance().initParam(new ZYParamCall() {
			@Override
			public void paramCallBack(Map<String, String> dict) {
				results.add("ok");
			}

			@Override
			public void paramErrorCallback(String errorString) {
				results.add("error " + errorString);
			}
		});
		// Either callback ends the wait, so callers must read results.get(0) to see which one ran.
		await(() -> !results.isEmpty());
	}

	/** Serves the parameters (with the app's own ZYVersion), then starts again offline, so they are read back from SQLite. */
	private void launchOfflineWith(String... nameValues) {
		answers.put(PARAM, params(nameValues));
		launchWithParams();
		// A true review status shows that parameters with the matching version have landed. DOWN
		// then makes the second start's fetch fail, so only stored values can be seen.
		await(() -> ZYParamOnline.getInstance().isReviewStatus());
		answers.put(PARAM, DOWN);
		launch();
	}

	private boolean checkSecondReviewState() {
		results.clear();
		ZYParamOnline.getInstance().checkSecondReviewState(call -> results.add(String.valueOf(call)));
		await(() -> !results.isEmpty());
		// Any text other than "true" parses to false.
		return Boolean.parseBoolean(results.get(0));
	}

	@Test
	public void paramsAreKeptAndReadBackOfflineAtTheNextStart() {
		answers.put(PARAM, params("ZYAdgame", "1", "ZYVersion", "1.7.0"));
		launchWithParams();
		await(() -> ZYParamOnline.getInstance().isReviewStatus());
		// The request path ends with the app key, and only one request has been made so far.
		assertEquals(1, requestsTo(PARAM + "YOUR_ZY_KEY"));

		answers.put(PARAM, DOWN);
		launch();
		// Right after the offline relaunch, the stored value is already there.
		assertEquals("1", ZYParamOnline.getInstance().getParamOf("ZYAdgame"));
		assertTrue(ZYParamOnline.getInstance().isReviewStatus());
		// The relaunch still sends its own request; once that fails, the stored value remains.
		await(() -> requestsTo(PARAM) >= 2);
		assertEquals("1", ZYParamOnline.getInstance().getParamOf("ZYAdgame"));
	}

	@Test
	public void reviewStatusOnlyForTheAppsOwnVersion() {
		// Does not match the 1.7.0 that the other tests use as the app's own version.
		answers.put(PARAM, params("ZYVersion", "1.6.0"));
		launchWithParams();
		// launchWithParams has already waited for ZYVersion, so the status is settled here.
		assertFalse(ZYParamOnline.getInstance().isReviewStatus());
	}

	@Test
	public void errorAnswersKeepTheParams() {
		answers.put(PARAM, params("ZYAdgame", "1", "ZYVersion", "1.0"));
		launchWithParams();

		// A non-zero code passes its message text to the error callback.
		refetch(json("{\"code\":1,\"message\":\"bad key\"}"));
		assertEquals("error bad key", results.get(0));
		assertEquals("1", ZYParamOnline.getInstance().getParamOf("ZYAdgame"));

		refetch(DOWN);
		// A dropped connection gives error text that is not fixed, so only the prefix is checked.
		assertTrue(results.get(0).startsWith("error"));
		assertEquals("1", ZYParamOnline.getInstance().getParamOf("ZYAdgame"));
	}

	@Test
	public void newPlayerTimerMakesSecondReviewState() {
		answers.put(PARAM, params("ZYCheckNewPlayer", "1", "ZYCheckNewPlayerMinute", "20", "ZYVersion", "1.0"));
		paopaolong activity = launchWithParams();
		assertTrue(checkSecondReviewState());
		// The timer keeps played minutes in the GameData preferences; this waits for the first
		// minute to be counted.
		await(() -> activity.getSharedPreferences("GameData", Context.MODE_PRIVATE).getInt("zy_play_min", 0) == 1);
		// The new-player path makes no IP lookup.
		assertEquals(0, requestsTo("/ip"));

		// an empty minute count means the default 20 minutes
		launchOfflineWith("ZYCheckNewPlayer", "1", "ZYCheckNewPlayerMinute", "", "ZYVersion", "1.7.0");
		assertTrue(checkSecondReviewState());
	}

	@Test
	public void ipCityInIncludesOrExcludesMakesSecondReviewState() {
		// Points the IP check at the mock server; stopServer clears this property.
		System.setProperty("zy.ipcheck.url", server.url("/ip").toString());
		answers.put(PARAM, params("ZYCheckIp", "1", "ZYCheckIpIncludes", "杭州", "ZYCheckIpExcludes", "成都", "ZYVersion", "1.0"));
		launchWithParams();

		answers.put("/ip", json("{\"code\":0,\"data\":{\"city\":\"杭州\"}}"));
		// The city on the include list gives true.
		assertTrue(checkSecondReviewState());
		answers.put("/ip", json("{\"code\":0,\"data\":{\"city\":\"成都\"}}"));
		// The city on the exclude list gives false.
		assertFalse(checkSecondReviewState());
		answers.put("/ip", json("{\"code\":0,\"data\":{\"city\":\"南京\"}}"));
		// A city on neither list gives false.
		assertFalse(checkSecondReviewState());
		answers.put("/ip", json("{\"code\":1}"));
		// A non-zero code, a dropped connection and a non-JSON body all give false rather than an
		// error.
		assertFalse(checkSecondReviewState());
		answers.put("/ip", DOWN);
		assertFalse(checkSecondReviewState());
		answers.put("/ip", json("oops"));
		assertFalse(checkSecondReviewState());

		// empty lists mean the default cities
		launchOfflineWith("ZYCheckIp", "1", "ZYCheckIpIncludes", "", "ZYCheckIpExcludes", "", "ZYVersion", "1.7.0");
		answers.put("/ip", json("{\"code\":0,\"data\":{\"city\":\"北京\"}}"));
		assertTrue(checkSecondReviewState());
	}

	@Test
	public void secondReviewStateOffWithoutSwitches() {
		System.setProperty("zy.ipcheck.url", server.url("/ip").toString());
		answers.put(PARAM, params("ZYVersion", "1.0"));
		launchWithParams();
		assertFalse(checkSecondReviewState());
		// With no switch on, the IP service is never asked.
		assertEquals(0, requestsTo("/ip"));
	}

	@Test
	public void rateOnceThroughTheJumpUrl() {
		answers.put(PARAM, params("ZYIrate", "1", "ZYVersion", "1.0"));
		paopaolong activity = launchWithParams();
		assertTrue(ZYIosRateApp.getInstance().isCanRateApp());

		ZYIosRateApp.getInstance().RateWithUrl(() -> results.add("rated"));
		// Robolectric records the started intent instead of opening a browser.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.game-studio.example", intent.getDataString());
		assertEquals("[rated]", results.toString());
		// One rating turns the rate option off.
		assertFalse(ZYIosRateApp.getInstance().isCanRateApp());

		ZYIosRateApp.getInstance().RateWithUrl(() -> results.add("again"));
		// The second call runs no callback.
		assertEquals("[rated]", results.toString());
	}

	@Test
	public void noRatingWhenSwitchedOff() {
		answers.put(PARAM, params("ZYIrate", "0", "ZYVersion", "1.0"));
		launchWithParams();
		assertFalse(ZYIosRateApp.getInstance().isCanRateApp());

		// no rate switch at all: no prompt either
		refetch(params("ZYVersion", "1.0"));
		ZYIosRateApp.getInstance().RateWithTip(() -> results.add("rated"), "", "Rate us", "Yes", "No", null);
		// A condition that is already true just idles the main looper, so any dialog posted to it
		// would be shown by now.
		await(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
