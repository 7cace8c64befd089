/*
 * Checks launch-time fetching of the promoted-games list, the cross-promotion views, install
 * awards and the daily statistics upload, using the base class's answers map, recorded requests,
 * launch helpers and path constants. Helpers build game-list replies, launch with the ZYAdgame
 * switch and wait for the list, mark packages installed through the package manager shadow, and
 * read per-game counters from the statistics table. Promotions and awards depend on which example
 * packages are installed, so tests call install between steps.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.telnodex.paopaolong170801.paopaolong;
import com.telnodex.zylib.manager.DBManager;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch, the promoted games, cross-promotion views, awards and the daily statistics upload. */
@RunWith(RobolectricTestRunner.class)
public class ZYGameServerTest extends ZYServerTestBase {
	/**
	 * Placeholders in order: zyno, package suffix, URL suffix, the three image fields button,
	 * triButton and img, then the integer reward; rewardid is always gold.
	 */
	private static final String GAME = "{\"zyno\":\"%s\",\"packageName\":\"com.example.%s\",\"url\":\"https://games.example/%s\","
			+ "\"button\":\"%s\",\"triButton\":\"%s\",\"img\":\"%s\",\"rewardid\":\"gold\",\"rewardname\":\"金币\",\"reward\":%d}";

	private void serveGames(String... games) {
		answers.put(GAME_LIST, json("{\"code\":0,\"dataList\":[" + String.join(",", games) + "]}"));
	}

	private String game(String name, int reward) {
		String image = server.url("/images/" + name + ".png").toString();
		// The same server image URL fills all three image fields of the entry.
		return String.format(GAME, name, name, name, image, image, image, reward);
	}

	/** Launches with ZYAdgame at the given value and waits for the game list. */
	private paopaolong launchWithGames(String adGame, int games) {
		// ZYAdgame "1" turns promotions on and "0" off, as the tests below use it.
		answers.put(PARAM, params("ZYAdgame", adGame, "ZYVersion", "1.0"));
		paopaolong activity = launchWithParams();
		// Waiting on the list size keeps tests from acting before the list has loaded.
		await(() -> ZYGameServer.getInstance().getGameList().size() == games);
		return activity;
	}

	private static void install(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example." + name;
		// Installed through the package manager of the activity that ZYParamOnline holds, which
		// after a relaunch is the current one.
		shadowOf(ZYParamOnline.getInstance().getActivity().getPackageManager()).installPackage(info);
	}

	/**
	 * Returns the count of the first row for that game and key, or 0 when no row exists yet.
	 */
	private static int counted(String zyno, String recordKey) throws Exception {
		JSONArray rows = DBManager.shareManager().loadStatistics();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.getString("zyno").equals(zyno) && row.getString("recordKey").equals(recordKey)) {
				return row.getInt("count");
			}
		}
		return 0;
	}

	/**
	 * Children at index before and later are the views added since before was taken.
	 */
	private static List<View> newViews(ViewGroup layer, int before) {
		List<View> views = new ArrayList<>();
		for (int i = before; i < layer.getChildCount(); i++) {
			views.add(layer.getChildAt(i));
		}
		return views;
	}

	@Test
	public void launchFetchesTheGamesAndKeepsThemForOfflineStarts() {
		serveGames(game("alpha", 10), game("beta", 20));
		paopaolong activity = launchWithGames("1", 2);
		ViewGroup layer = activity.findViewById(android.R.id.content);
		// The first child of the content view is expected to be a GLSurfaceView.
		assertTrue(layer.getChildAt(0) instanceof android.opengl.GLSurfaceView);
		// The list is requested with the key and the baidu channel in the path.
		assertEquals(1, requestsTo(GAME_LIST + "YOUR_ZY_KEY?channel=baidu"));

		// A code 1 reply keeps the two games already loaded.
		answers.put(GAME_LIST, json("{\"code\":1,\"message\":\"no games\"}"));
		ZYGameServer.getInstance().loadGameServer("baidu", null);
		await(() -> requestsTo(GAME_LIST) == 2);
		assertEquals(2, ZYGameServer.getInstance().getGameList().size());

		answers.put(GAME_LIST, DOWN);
		answers.put(PARAM, DOWN);
		// With both servers down the relaunch still has the two games, and the triangle view added
		// is the last child of the content view, a TextView.
		launch();
		assertEquals(2, ZYGameServer.getInstance().getGameList().size());
		await(() -> requestsTo(GAME_LIST) >= 3);
		paopaolong.setAdTriangle(true, 1f);
		ViewGroup offlineLayer = ZYParamOnline.getInstance().getActivity().findViewById(android.R.id.content);
		assertTrue(offlineLayer.getChildAt(offlineLayer.getChildCount() - 1) instanceof android.widget.TextView);
	}

	@Test
	public void promotionsShowNotInstalledGamesAndCountShowsAndTaps() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		answers.put("/images/", new MockResponse().setBody(new Buffer().write(png.toByteArray())));
		serveGames(game("alpha", 10), game("beta", 20));
		paopaolong activity = launchWithGames("1", 2);
		// alpha is installed, so beta is the game promoted in every view.
		install("alpha");
		ViewGroup layer = activity.findViewById(android.R.id.content);
		int before = layer.getChildCount();

		paopaolong.setAdTriangle(true, 1f);
		paopaolong.setAdCircle(true, 0f, 0f, 1f);
		paopaolong.showBigPic();
		List<View> views = newViews(layer, before);
		// Triangle, circle and big picture each add one view.
		assertEquals(3, views.size());
		await(() -> views.get(0).getBackground() instanceof BitmapDrawable);
		// Showing each view counts one show for beta under that view's key.
		assertEquals(1, counted("beta", "triangle_show"));
		assertEquals(1, counted("beta", "circle_show"));
		assertEquals(1, counted("beta", "direct_show"));

		views.get(0).performClick();
		// Tapping the triangle opens beta's URL and counts one triangle_click; alpha, being
		// installed, counts no shows.
		assertEquals("https://games.example/beta", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(1, counted("beta", "triangle_click"));
		assertEquals(0, counted("alpha", "triangle_show"));

		((ViewGroup) views.get(2)).getChildAt(1).performClick();
		paopaolong.setAdTriangle(false, 1f);
		paopaolong.setAdCircle(false, 0f, 0f, 1f);
		// Clicking the big picture's second child and turning both promotions off restores the
		// child count.
		assertEquals(before, layer.getChildCount());
	}

	@Test
	public void noPromotionsWhenSwitchedOffOrAllInstalled() {
		serveGames(game("alpha", 10));
		paopaolong activity = launchWithGames("0", 1);
		ViewGroup layer = activity.findViewById(android.R.id.content);
		int before = layer.getChildCount();
		paopaolong.setAdTriangle(true, 1f);
		paopaolong.setAdCircle(true, 0f, 0f, 1f);
		paopaolong.showBigPic();
		// With ZYAdgame "0" none of the three views is added.
		assertEquals(before, layer.getChildCount());

		answers.put(PARAM, params("ZYAdgame", "1", "ZYVersion", "1.0"));
		// Refetches the parameters so ZYAdgame becomes "1"; the only game is then installed, so
		// again nothing is added.
		ZYParamOnline.getInstance().initParam(null);
		await(() -> "1".equals(ZYParamOnline.getInstance().getParamOf("ZYAdgame")));
		install("alpha");
		paopaolong.setAdTriangle(true, 1f);
		paopaolong.showBigPic();
		assertEquals(before, layer.getChildCount());
	}

	@Test
	public void installedGamesAreAwardedOnce() {
		serveGames(game("alpha", 10), game("beta", 20));
		launchWithGames("1", 2);
		install("alpha");
		List<String> awards = new ArrayList<>();
		// The callback lists awards for installed games: at first only alpha.
		ZYGameServer.getInstance().loadGameServer("baidu", list -> {
			for (ZYAwardInfo award : list) {
				awards.add(award.zyno + " " + award.rewardid + " " + award.reward);
			}
		});
		await(() -> !awards.isEmpty());
		assertEquals("[alpha gold 10]", awards.toString());

		install("beta");
		// A pause and resume awards beta, now installed; a second pair adds nothing, so each game
		// is awarded once.
		controller.pause().resume();
		assertEquals("[alpha gold 10, beta gold 20]", awards.toString());
		controller.pause().resume();
		assertEquals(2, awards.size());
	}

	@Test
	public void statisticsAreUploadedOnceADay() throws Exception {
		answers.put(STATISTICS, json("{\"code\":0}"));
		serveGames(game("alpha", 10));
		paopaolong activity = launchWithGames("1", 1);
		// The stored date uses this pattern, so it is compared as a string.
		String today = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
		assertEquals(today, activity.getSharedPreferences("TelnoDex", 0).getString("zongyistatistics", null));
		paopaolong.setAdTriangle(true, 1f);
		// Launch stored today's date, so a show on the same day triggers no upload.
		assertEquals(0, requestsTo(STATISTICS));

		String yesterday = new SimpleDateFormat("yyyy年MM月dd日").format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
		// Setting yesterday's date makes the next launch upload once and store today again.
		activity.getSharedPreferences("TelnoDex", 0).edit().putString("zongyistatistics", yesterday).commit();
		launch();
		await(() -> requestsTo(STATISTICS) == 1);
		RecordedRequest post = null;
		for (RecordedRequest request : requests) {
			post = request.getPath().equals(STATISTICS) ? request : post;
		}
		JSONObject body = new JSONObject(post.getBody().readUtf8());
		assertEquals("YOUR_ZY_KEY", body.getString("zyno"));
		JSONObject row = body.getJSONArray("dataList").getJSONObject(0);
		// The upload's single row is alpha's triangle_show counted once.
		assertEquals("alpha triangle_show 1", row.getString("zyno") + " " + row.getString("recordKey") + " " + row.getInt("count"));
		assertEquals(today, activity.getSharedPreferences("TelnoDex", 0).getString("zongyistatistics", null));
	}
}
