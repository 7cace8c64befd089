/*
 * Each test builds the activity with setup(), calls one of its static entry points, and then
 * checks either the dialog shown or the native calls recorded by ShadowPaopaolong. A local web
 * server answers every request with code 0: parameter requests get ZYIrate=1 and all other
 * requests get an empty list, and zy.host points the library at this server. The recorded calls
 * live in a static list, so setUp clears that list before each test.
 */
package com.telnodex.paopaolong170801;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.telnodex.zylib.ZYParamOnline;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.ISysListener;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The game's calls into paopaolong's static methods, on the activity as Robolectric launches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPaopaolong.class)
public class GameBridgeTest {
	private final MockWebServer server = new MockWebServer();
	/**
	 * This is the same list object as the shadow's static field, so the test reads what the shadow
	 * writes.
	 */
	private final List<String> calls = ShadowPaopaolong.calls;

	@Before
	public void setUp() throws IOException {
		calls.clear();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Only paths that contain /gameParam/ get the ZYIrate parameter; all other paths
				// get an empty dataList.
				boolean params = request.getPath().contains("/gameParam/");
				return new MockResponse().setBody("{\"code\":0,\"dataList\":["
						+ (params ? "{\"name\":\"ZYIrate\",\"value\":\"1\"}" : "") + "]}");
			}
		});
		server.start();
		String url = server.url("/").toString();
		System.setProperty("zy.host", url.substring(0, url.length() - 1));
	}

	@After
	public void tearDown() throws IOException {
		// The property is cleared so that later test classes do not inherit this server's address.
		System.clearProperty("zy.host");
		server.shutdown();
	}

	private static ActivityController<paopaolong> launch() {
		return Robolectric.buildActivity(paopaolong.class).setup();
	}

	private static void idle() {
		// This runs everything already queued on the main looper without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog shownDialog() {
		// Idling first ensures that a dialog posted to the UI thread has already been shown.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void purchaseGrantsGoldOnlyWhenPaid() {
		launch();
		MiCommplatform.payNextOrder();
		// Only the purchase after payNextOrder is expected to grant gold: index 2 is recorded and
		// index 3 is not.
		paopaolong.googlepayCode(2);
		idle();
		paopaolong.googlepayCode(3);
		idle();
		assertEquals(Arrays.asList("getBillingGold 2"), calls);
	}

	@Test
	public void exitDialogInEnglishAndNoClosesEndFrame() {
		launch();
		paopaolong.exitGame();
		AlertDialog dialog = shownDialog();
		assertEquals("Tips", shadowOf(dialog).getTitle());
		assertEquals("Are you sure to quit the game?", shadowOf(dialog).getMessage());
		// In the default English locale, the negative button is the one that calls
		// closeGameEndFrame.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList("closeGameEndFrame"), calls);
	}

	@Test
	@Config(qualifiers = "zh")
	public void exitDialogAndLanguageInChinese() {
		launch();
		// Under the zh qualifier getLanguage returns 2, while deviceInfoForTheGame expects 1 under
		// the default locale.
		assertEquals(2, paopaolong.getLanguage());
		paopaolong.exitGame();
		AlertDialog dialog = shownDialog();
		assertEquals("确认", shadowOf(dialog).getTitle());
		assertEquals("是否确认退出游戏？", shadowOf(dialog).getMessage());
	}

	@Test
	public void gameDialogsShowTheirTextAndASecondAlertReplacesTheFirst() {
		launch();
		paopaolong.alertGet("first");
		paopaolong.alertGet("second");
		idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Both alerts count as shown, yet every recorded dialog carries the second text.
		assertEquals(2, shown.size());
		for (Dialog dialog : shown) {
			assertEquals("second", shadowOf((AlertDialog) dialog).getMessage());
		}
		// The argument order is message first and title second, as the two assertions show.
		paopaolong.gameDialog("Level cleared", "Well done");
		AlertDialog dialog = shownDialog();
		assertEquals("Well done", shadowOf(dialog).getTitle());
		assertEquals("Level cleared", shadowOf(dialog).getMessage());
	}

	@Test
	public void rateWithTipOpensTheMarketAndRewardsThreeSecondsLater() throws InterruptedException {
		paopaolong activity = launch().get();
		// This polls up to 100 rounds of 100 ms until the online parameter ZYIrate reads 1, and
		// only then asks for a rating.
		for (int i = 0; i < 100 && !"1".equals(ZYParamOnline.getInstance().getParamOf("ZYIrate")); i++) {
			Thread.sleep(100);
			idle();
		}
		paopaolong.rateWithTip();
		AlertDialog dialog = shownDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("请给我们一个5星好评"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.telnodex.paopaolong170801",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// The reward must wait three seconds: nothing is recorded at 2900 ms, and rateWithTip3
		// appears once the last 100 ms pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(calls.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Arrays.asList("rateWithTip3"), calls);
	}

	@Test
	public void deviceInfoForTheGame() {
		launch();
		assertEquals(1, paopaolong.getLanguage());
		assertEquals("1.7.0", paopaolong.getVersion());
		assertEquals("17", paopaolong.getBuild());
		String idfv = paopaolong.getIdFv();
		assertFalse(idfv.isEmpty());
		// Two reads must match, because the device id is created once and then reused.
		assertEquals(idfv, paopaolong.getIdFv());
		assertEquals("\\u6ce1\\u0041", paopaolong.getUnicode("泡A"));
	}

	@Test
	public void showVideoRewardsOnTheUiThread() throws InterruptedException {
		launch();
		// showVideo is called from a plain thread, and the reward is recorded only after the main
		// looper runs, so the reward call is posted to the UI thread.
		Thread game = new Thread(paopaolong::showVideo);
		game.start();
		game.join();
		assertTrue(calls.isEmpty());
		idle();
		assertEquals(Arrays.asList("getVideoRewards"), calls);
	}

	@Test
	public void pauseAndResumeReachUmeng() {
		ActivityController<paopaolong> controller = launch();
		final List<String> sessions = Collections.synchronizedList(new ArrayList<String>());
		// The page collection mode is switched for this test only and restored to AUTO in finally,
		// so later tests keep the default mode.
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL);
		try {
			MobclickAgent.getAgent().a(new ISysListener() {
				@Override
				public void onAppResume() {
					sessions.add("resume");
				}

				@Override
				public void onAppPause() {
					sessions.add("pause");
				}
			});
			// A pause followed by a resume must reach the listener in that same order.
			controller.pause().resume();
		} finally {
			MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
		}
		assertEquals(Arrays.asList("pause", "resume"), sessions);
	}
}
