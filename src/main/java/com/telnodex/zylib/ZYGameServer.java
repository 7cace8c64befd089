/*
 * Keeps the promoted game list in memory and in the adgame table, refreshes it from the server,
 * and grants each installed promoted game's reward once. loadDataFromDb must run first, because it
 * sets the database that storeGames writes and seeds the list from the last saved copy.
 * loadGameServer fetches the list on an OkHttp thread and then moves to the UI thread to save it
 * and call checkAwards. onResume repeats checkAwards so that games installed while the app was
 * away are caught. The device identifiers and the statistics upload share the same activity and
 * HTTP client.
 */
package com.telnodex.zylib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 游戏服务器：互推游戏列表、互推奖励、设备标识、统计上传
 */
public class ZYGameServer {
	private final String ZY_URL_GAMELIST = "/ZYGameServer/app/v1/gameList/";
	private final String ZY_URL_STATISTICS = "/ZYGameServer/app/v1/statistics";
	//adgame表的字段
	private static final String[] ADGAME_COLUMNS = { "zyno", "scheme", "packageName", "version", "url", "button", "buttonFlash", "triButton", "buttonType", "img", "listImg", "rewardid", "rewardname", "rewardicon", "reward", "pushdate", "defdate" };

	//*** 单例变量
	private static ZYGameServer mInstance = null;
	private Activity _activity = null; //! 上下文
	private String _telnodexKey = ""; //! 聚屏key
	private SQLiteDatabase _db = null;
	/**
	 * The list is replaced as a whole and never edited in place: loadDataFromDb and storeGames
	 * each swap in a new list, and getGameList hands out whichever list is current.
	 */
	private ArrayList<ContentValues> _gameList = new ArrayList<ContentValues>(); //! 互推游戏列表
	private ZYAwardCall _awardCall = null;
	/**
	 * One client is shared by the game list fetch and the statistics upload.
	 */
	private OkHttpClient client = new OkHttpClient();

	public ZYGameServer(Activity activity, String zyKey) {
		_activity = activity;
		_telnodexKey = zyKey;
		// The newest instance wins: getInstance returns whichever instance was constructed last,
		// or null before any exists.
		mInstance = this;
		new ZYAdStatistics(activity);
	}

	/**
	 * @brief 单例获取函数
	 */
	public static ZYGameServer getInstance() {
		return mInstance;
	}

	/**
	 * @brief 广告id（设备没有时返回空字符串）
	 */
	public String getIdfa() {
		// This reads the system secure settings, and a missing setting comes back as null, which
		// becomes an empty string so callers never receive null.
		String idfa = Settings.Secure.getString(_activity.getContentResolver(), "advertising_id");
		return idfa == null ? "" : idfa;
	}

	/**
	 * @brief 本应用的设备标识：首次生成后存在本地
	 */
	public String getIdfv() {
		// A random UUID is generated on the first call and kept in private preferences, so every
		// later call returns the same value until the app data is cleared.
		SharedPreferences sp = _activity.getSharedPreferences("TelnoDex", Context.MODE_PRIVATE);
		String idfv = sp.getString("zongyiidfv", "");
		if (idfv.isEmpty()) {
			idfv = UUID.randomUUID().toString();
			sp.edit().putString("zongyiidfv", idfv).apply();
		}
		return idfv;
	}

	public String getOpenUdid() {
		return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @brief 设备语言代码，如zh、en
	 */
	public String getLanguage() {
		return _activity.getResources().getConfiguration().locale.getLanguage();
	}

	public ArrayList<ContentValues> getGameList() {
		return _gameList;
	}

	/**
	 * @brief 读取本地保存的互推游戏（离线时也能互推），并上传统计数据
	 */
	public void loadDataFromDb(SQLiteDatabase db) {
		_db = db;
		ArrayList<ContentValues> games = new ArrayList<ContentValues>();
		// This reads every column of every row, in the table's natural order.
		Cursor cursor = db.query("adgame", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ContentValues game = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, game);
			games.add(game);
		}
		cursor.close();
		// The list is swapped in only after the cursor has been fully read, so other code never
		// sees a half-filled list.
		_gameList = games;
		// This runs after the list is loaded and uses the same key that the game list URL uses.
		ZYAdStatistics.getInstance().uploadData(_telnodexKey);
	}

	/**
	 * @brief 从服务器获取互推游戏列表，已安装的游戏通过回调发放奖励（UI线程）
	 * @param channel：渠道
	 */
	public void loadGameServer(String channel, ZYAwardCall awardCall) {
		// The callback is kept so that later checkAwards calls, including those from onResume, can
		// report rewards; until it is set, checkAwards does nothing.
		_awardCall = awardCall;
		String url = ZYParamOnline.getInstance().getZYHost() + ZY_URL_GAMELIST + _telnodexKey + "?channel=" + channel;
		Request request = new Request.Builder().url(url).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				// This runs on an OkHttp worker thread, not on the UI thread.
				String response = httpResponse.body().string();
				try {
					JSONObject dataJson = new JSONObject(response);
					Log.d("游戏服务器", "互推游戏获取" + dataJson);
					// A nonzero code leaves both the in-memory list and the table as they were.
					if (dataJson.getInt("code") != 0) {
						return;
					}
					JSONArray arrayJson = dataJson.getJSONArray("dataList");
					final ArrayList<ContentValues> games = new ArrayList<ContentValues>();
					for (int i = 0; i < arrayJson.length(); i++) {
						JSONObject gameJson = arrayJson.getJSONObject(i);
						ContentValues game = new ContentValues();
						// optString turns a missing key into an empty string, and any key not
						// listed in ADGAME_COLUMNS is dropped.
						for (String column : ADGAME_COLUMNS) {
							game.put(column, gameJson.optString(column));
						}
						games.add(game);
					}
					// Saving and rewarding run on the UI thread in this order, so that checkAwards
					// sees the new list; storeGames needs the _db set by an earlier
					// loadDataFromDb.
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							storeGames(games);
							checkAwards();
						}
					});
				} catch (JSONException e) {
					// A malformed body is only printed, and nothing is stored.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				Log.e("游戏服务器", "互推游戏获取失败：" + e.getLocalizedMessage());
			}
		});
	}

	private void storeGames(ArrayList<ContentValues> games) {
		_gameList = games;
		// Deleting and then inserting makes the table an exact copy of the latest server list,
		// ready for the next offline start.
		_db.delete("adgame", null, null);
		for (ContentValues game : games) {
			_db.insert("adgame", null, game);
		}
	}

	/**
	 * @brief 程序切换时：检查新安装的互推游戏
	 */
	public void onResume() {
		checkAwards();
	}

	/**
	 * @brief 已安装且未领奖的互推游戏，每个游戏只奖励一次
	 */
	private void checkAwards() {
		if (_awardCall == null) {
			return;
		}
		SharedPreferences sp = _activity.getSharedPreferences("TelnoDex", Context.MODE_PRIVATE);
		// The set is copied because the set returned by getStringSet must not be modified; the
		// copy is changed and then written back.
		Set<String> awarded = new HashSet<String>(sp.getStringSet("zongyiawarded", new HashSet<String>()));
		ArrayList<ZYAwardInfo> awardList = new ArrayList<ZYAwardInfo>();
		for (ContentValues game : _gameList) {
			// Example: A is installed and new, B is installed but already in the set, and C is not
			// installed, so only A is rewarded and added. Because zyno is added inside the loop, a
			// second row with the same zyno is skipped.
			if (!awarded.contains(game.getAsString("zyno")) && isInstalled(game.getAsString("packageName"))) {
				awarded.add(game.getAsString("zyno"));
				awardList.add(new ZYAwardInfo(game));
			}
		}
		// When nothing is new, there is no preference write and no callback.
		if (awardList.size() > 0) {
			sp.edit().putStringSet("zongyiawarded", awarded).apply();
			_awardCall.awardCall(awardList);
		}
	}

	public boolean isInstalled(String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed;
			// flag 0 asks for no extra details.
			_activity.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * @brief 上传统计数据
	 */
	public void statisticsApp(JSONObject json) {
		// The JSON goes out as the UTF-8 body of a POST, and the answer is only logged.
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
		Request request = new Request.Builder().url(ZYParamOnline.getInstance().getZYHost() + ZY_URL_STATISTICS).post(body).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				Log.d("游戏服务器", "统计上传：" + httpResponse.body().string());
			}

			@Override
			public void onFailure(Call call, IOException e) {
				Log.e("游戏服务器", "统计上传失败：" + e.getLocalizedMessage());
			}
		});
	}
}
