/*
 * Fetches string parameters from a server, stores them, and serves lookups; the other classes read
 * them through getInstance().getParamOf. The constructor registers the singleton and creates the
 * game-server, rating and ad-display objects. It then opens telnodex.db in the files directory,
 * creates its tables, loads the last saved parameters and derives the review flag, so parameters
 * are available before any network call. initParam fetches fresh parameters on an OkHttp
 * background thread, swaps in the whole map, saves it to the param table and recomputes the flag.
 * checkSecondReviewState combines a per-minute play counter kept in GameData preferences with an
 * IP-based city lookup; each check is switched on by its own parameter.
 */
package com.telnodex.zylib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.telnodex.zylib.manager.DBManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZYParamOnline {
	//服务端连接地址（系统属性 zy.host 可指向其他服务器）
	private final String ZY_HOST=System.getProperty("zy.host", "http://203.0.113.10:80") ;
	private final String ZY_URL_PARAM="/ZYGameServer/app/v1/gameParam/";
	
	//*** 系统变量
	private Activity _activity = null; //! 上下文
	private boolean _isShowLog = false; //! 日志开关
	private boolean _isReviewStatus = false; //! 是否是审核状态（审核状态相关代码可以都放到这个模块里来）
	private String _appleID = ""; //! appleID,更新函数用
	
	/**
	 * The network callback builds a complete new map and assigns it in one step, so readers on
	 * other threads see either the old map or the whole new one. Only the constructor's load fills
	 * the map in place, and that happens before any request can start.
	 */
	private volatile HashMap<String, String> _paramDict; //! 参数字典数组（收到新参数时整体替换）
	private String _telnodex_key = ""; //! 聚屏key
	private ZYParamCall _delegate = null;

	private OkHttpClient client = new OkHttpClient();
	private ZYGameServer _gameServer = null; //! 聚屏对象
	private ZYIosRateApp _rateApp = null; //! 商城对象
	
	
	//*** 单例变量
	private static ZYParamOnline mInstance = null;
	/**
	 * @brief 单例获取函数
     */
    public static ZYParamOnline getInstance() {
	    // Returns null until the constructor has run. Other classes call getParamOf on the result
	    // without checking for null.
	    if (mInstance == null) {
            return null;
        }
        return mInstance;
    }

	/**
	 * @brief 构造函数
	 * @param activity：活动指针
	 * @param telnodexKey：参数key（最好用大写）
     */
    public ZYParamOnline(Activity activity, String telnodexKey) {
		_activity = activity;
		mInstance = this;
		_telnodex_key = telnodexKey;
		// The map must exist before loadParamFromSqlite runs, because that method clears it first.
		_paramDict = new HashMap<String, String>();
		// These objects are created before the database is opened; _gameServer receives the
		// connection later, through loadDataFromDb.
		_gameServer = new ZYGameServer(_activity, telnodexKey);
		_rateApp = new ZYIosRateApp(_activity);
        new ZYAdGameShow(_activity);

		// On first launch zy_second_login is 0, so today's yyyy-MM-dd string is saved under
		// LoginTime and the flag is set to 1. isSameDay later compares against this first-launch
		// day.
		int secondLogin = loadData("zy_second_login",0);
		if (secondLogin == 0){
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
			todayTime = df.format(new Date());
			//把时间存到本地
			saveTime(todayTime);
			saveData("zy_second_login",1);
		}
		/**
		 * 打开数据库 创建conn对象
		 */
		String dbPath = activity.getFilesDir().getAbsolutePath() + "/telnodex.db";
		// The database file is created if it is missing; this connection is kept open until
		// onDestroy.
		db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		//创建参数表
		String sqlCreateTable1 = "CREATE TABLE IF NOT EXISTS param (name varchar(100) NOT NULL, value TEXT);";
		//创建广告表
		String sqlCreateTable2 = "CREATE TABLE IF NOT EXISTS adgame (zyno varchar(50) not null, scheme varchar(200) NOT NULL, packageName varchar(50) NOT NULL, version varchar(50) NOT NULL, url varchar(300) NOT NULL, button varchar(300) NOT NULL, buttonFlash varchar(300) NOT NULL, triButton varchar(300) NOT NULL, buttonType int(10) NOT NULL, img varchar(300) NOT NULL, listImg varchar(300) NOT NULL, rewardid varchar(50) not null, rewardname varchar(50) not null, rewardicon varchar(300) not null, reward int(10) NOT NULL, pushdate date, defdate date);";
		String sqlCreateTable3 = "CREATE TABLE IF NOT EXISTS defaultlist (zyno varchar(50) not null);";
		String sqlCreateTable4 = "CREATE TABLE IF NOT EXISTS showlist (zyno varchar(50) not null);";
		//执行建表语句
		execSql(sqlCreateTable1, false);
		execSql(sqlCreateTable2, false);
		execSql(sqlCreateTable3, false);
		execSql(sqlCreateTable4, false);

		//创建统计表
		DBManager dbm = new DBManager(activity);
		dbm.openDB(dbPath, db);
		dbm.createStatisticsTable();

		// Loading the saved parameters first lets checkReviewStatus use the last fetched ZYVersion
		// even when the device is offline. On first launch the table is empty.
		loadParamFromSqlite();
		checkReviewStatus();
		_gameServer.loadDataFromDb(db);
	}

	public String getTelnodexKey() {
		return _telnodex_key;
	}

	public Activity getActivity() {
		return _activity;
	}

	public String getZYHost() {
		return ZY_HOST;
	}
	/**
	 * @brief 程序切换时
     */
	public void onResume() {
		_rateApp.onResume();
		_gameServer.onResume();
	}


	/**
	 * @brief 参数值获取函数（同步）
	 * @param key：参数的key
     */
	public String getParamOf(String key) {
	    // A missing key returns an empty string rather than null, so callers test isEmpty.
	    String paramValue = _paramDict.get(key);
	    if (paramValue == null) {
	        if (_isShowLog) {
	            Log.e("在线参数：数组中没有这个key：%@",key);
	        }
	    	paramValue = "";
		}
		
	    return paramValue;
	}
	
	/**
	 * @brief 审核状态获取函数
     */
	public boolean isReviewStatus(){
		return _isReviewStatus;
	}
	
	/**
	 * @brief 参数收取函数（异步请求，结果通过回调返回）
     */
	public void initParam(ZYParamCall delegate) {
		_delegate = delegate;
		// With key ABC, for example, the request goes to the host followed by
		// /ZYGameServer/app/v1/gameParam/ABC.
		String url = ZY_HOST + ZY_URL_PARAM + _telnodex_key;
		getParamFromServer(url);
	}

	private void getParamFromServer(String urlString) {
		Request request = new Request.Builder().url(urlString).build();
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				// This runs on an OkHttp worker thread, so the delegate callbacks below are not on
				// the main thread.
				String response = httpResponse.body().string();
				try {
					JSONObject dataJson = new JSONObject(response);
					String code = dataJson.getString("code");
					Log.d("在线参数", "网络参数获取"+dataJson);
					// The code arrives as a string and is parsed here. Any non-zero code keeps the
					// old map and passes the server message to the error callback.
					if (Integer.parseInt(code) == 0) {
						JSONArray arrayJson = dataJson.getJSONArray("dataList");
						HashMap<String, String> paramDict = new HashMap<String, String>();
						for (int i = 0; i < arrayJson.length(); i++) {
							// A non-object entry, or one missing name or value, throws. The catch
							// below reports the error and keeps the previous map.
							JSONObject paramEnt = arrayJson.optJSONObject(i);
							String paramKey = paramEnt.getString("name");
							String paramValue = paramEnt.getString("value");
							if (paramKey != null && paramValue != null) {
								paramDict.put(paramKey,paramValue);
							}
						}
						// The whole map is replaced only after every entry has parsed.
						_paramDict = paramDict;
						if (_delegate != null) {
							_delegate.paramCallBack(_paramDict);
						}
					} else {
						String message = dataJson.getString("message");
						Log.e("在线参数", message);
						if (_delegate != null) {
							_delegate.paramErrorCallback(message);
						}
					}

					// This also runs after an error response, rewriting the unchanged map. As a
					// result, once any response parses, the param table matches the in-memory map.
					storeParamSqlite();
                    checkReviewStatus();

				} catch (Exception e) {
					e.printStackTrace();
					if (_delegate != null) {
						_delegate.paramErrorCallback(e.getLocalizedMessage());
					}
				}

			}

			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure leaves both the map and the table unchanged.
				if (_delegate != null) {
					_delegate.paramErrorCallback(e.getLocalizedMessage());
				}

			}

		});
	}

	private void checkReviewStatus() {
		String paramVersion = getParamOf("ZYVersion"); //服务器参数中的版本号
		try {
			PackageInfo info = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			String curVerison = info.versionName;
			// Review state holds only when ZYVersion equals the installed versionName as a string.
			// If versionName cannot be read, the flag keeps its previous value.
			if (paramVersion.equals(curVerison)) { //相同才是审核状态
				_isReviewStatus = true;
			} else {
				_isReviewStatus = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void loadParamFromSqlite() {
		// Clearing and refilling in place is fine here because this runs only from the
		// constructor, before any request can swap the map.
		_paramDict.clear();
		Cursor cursor = db.query("param", new String[] { "name", "value"},
				null, null, null, null,null);
		while (cursor.moveToNext()){
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String value = cursor.getString(cursor.getColumnIndex("value"));
			_paramDict.put(name, value);
		}
		cursor.close();
	}

	private void storeParamSqlite() {
	    // All rows are deleted, then one row is inserted per key, so the table ends up holding
	    // exactly the current map; an empty map leaves it empty.
	    db.delete("param", null, null);
	    
		if (_paramDict.size() > 0) {
			Set<String> keys = _paramDict.keySet();
			for (String key : keys) {
				ContentValues cValue = new ContentValues();
		        cValue.put("name", key);
		        cValue.put("value", _paramDict.get(key));
		        db.insert("param", null, cValue);
		    }
	    }
	}
	
	private void checkNewVersion() {
}

    private void checkNewVersionFor(String appId){
    	_appleID = appId;
    }

	private void execSql(String sql,boolean close){
		db.execSQL(sql);
	}

    public void onDestroy() {
		// Stops the new-player minute counter before the database is closed.
		if (zyNewPlayerTimer != null) {
			zyNewPlayerTimer.cancel();
		}
		if (db != null) {
			db.close();
		}
    }
    private SQLiteDatabase db;


	public void checkSecondReviewState(final ZYCheckSecondReviewStateCallBack paramCheckCall){
        // When the new-player timer starts, the callback receives true after 50 ms on a Handler
        // bound to the caller's Looper. Otherwise the answer comes from checkIpAddress, whose
        // callback may run on an OkHttp thread.
        if (checkNewPlayer()){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (paramCheckCall != null){
						paramCheckCall.checkSecondReviewStateCallBack(true);
					}
				}
			}, 50);
        }else{
            checkIpAddress(new ZYCheckIpAddressCallBack() {
                @Override
                public void checkIpAddressCallBack(boolean call) {
                    if (paramCheckCall != null) {
                        try {
                            paramCheckCall.checkSecondReviewStateCallBack(call);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }
            });
		}
	}

	/**
	 * @brief 利用淘宝IP服务检测所在城市
     */
	public void checkIpAddress(final ZYCheckIpAddressCallBack paramCall) {

		String expected = "1";
		String checkIp = getInstance().getParamOf("ZYCheckIp");
		// Only ZYCheckIp equal to "1" enables the lookup. Any other value, including an empty one,
		// answers false at once on the caller's thread.
		if (!expected.equals(checkIp)){
			if (paramCall != null) {
				paramCall.checkIpAddressCallBack(false);
			}
		}else{
			OkHttpClient okHttpClient = new OkHttpClient();
			// The lookup URL can be replaced with the zy.ipcheck.url system property.
			Request request = new Request.Builder()
					.url(System.getProperty("zy.ipcheck.url", "http://ip.taobao.com/service/getIpInfo.php?ip=myip"))
					.build();
			okHttpClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response httpResponse) throws IOException {
					String response = httpResponse.body().string();
					try {
						JSONObject dataJson = new JSONObject(response);
						Log.d("IP地址", "淘宝IP获取"+dataJson);
						// A true or false answer from checkCity needs code 0 and a city inside
						// data. A non-zero code, a missing field or a body that is not JSON each
						// answer false.
						int code = dataJson.getInt("code");
						if (code == 0) {
							JSONObject detailJson = dataJson.getJSONObject("data");
							String city = detailJson.getString("city");
							if (checkCity(city)){
								if (paramCall != null) {
									paramCall.checkIpAddressCallBack(true);
								}
							}else{
								if (paramCall != null) {
									paramCall.checkIpAddressCallBack(false);
								}
							}
						}else{
							if (paramCall != null) {
								try {
									paramCall.checkIpAddressCallBack(false);
								}catch (Exception e){
									e.printStackTrace();
								}

							}
						}
					}catch (Exception e){
						e.printStackTrace();
						if (paramCall != null) {
							paramCall.checkIpAddressCallBack(false);
						}
					}
				}
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
					if (paramCall != null) {
						paramCall.checkIpAddressCallBack(false);
					}
				}
			});

		}
	}


	/**
	 * @brief 新用户开关检测
     */

	private TimerTask zyNewPlayerTask;
	/**
	 * The timer and its task are replaced on each successful checkNewPlayer. The previous timer is
	 * cancelled first, so only one timer counts minutes at a time.
	 */
	private Timer zyNewPlayerTimer;

	/**
	 * Starts counting when ZYCheckNewPlayer is "1" and either fewer minutes than the limit have
	 * been played in total or today is the first-launch day. The limit comes from
	 * ZYCheckNewPlayerMinute and defaults to 20. For example, with limit 20 and 5 recorded minutes
	 * the timer starts; with 20 recorded minutes on a later day it does not. A non-numeric limit
	 * throws here.
	 */
	private boolean checkNewPlayer() {
        boolean  started = false;
		String expected = "1";
		String checkNewPlayerFlag = getInstance().getParamOf("ZYCheckNewPlayer");
        if (expected.equals(checkNewPlayerFlag)){
            //zy_play_min 游戏总时长，时间结束之后会停止计时
			int checkNewPlayerMinute = 20;
			String checkNewPlayerMinuteStr = getInstance().getParamOf("ZYCheckNewPlayerMinute");
			if (checkNewPlayerMinuteStr != null && !checkNewPlayerMinuteStr.isEmpty()){
				checkNewPlayerMinute = Integer.parseInt(checkNewPlayerMinuteStr);
			}
			int playMin = loadData("zy_play_min",0);

		    if (playMin < checkNewPlayerMinute || isSameDay()){
				// 开始按分钟计时

				zyNewPlayerTask = new TimerTask() {
					@Override
					public void run() {
						onNewPlayerTimerTicked();
					}
				};
				if (zyNewPlayerTimer != null) { //再次检测时停止上一个计时器
					zyNewPlayerTimer.cancel();
				}
				zyNewPlayerTimer = new Timer();
				// The first tick runs immediately and then every 60,000 ms on the Timer's own
				// thread, so one minute is added right away.
				zyNewPlayerTimer.schedule(zyNewPlayerTask, 0, 60000);
				started = true;

			}

        }

        return started;
	}


	/**
	 * Adds one to zy_play_min, which persists across launches. When the new total reaches the
	 * limit, the timer and task stop, and this last minute is still saved. For example, with limit
	 * 20 and 19 stored, this tick stores 20 and cancels.
	 */
	public void onNewPlayerTimerTicked() {

		int checkNewPlayerMinute = 20;
		String checkNewPlayerMinuteStr = getInstance().getParamOf("ZYCheckNewPlayerMinute");
		if (checkNewPlayerMinuteStr != null && !checkNewPlayerMinuteStr.isEmpty()){
			checkNewPlayerMinute = Integer.parseInt(checkNewPlayerMinuteStr);
		}
		int playMin = loadData("zy_play_min",0);
		playMin ++;
		if (playMin >= checkNewPlayerMinute) {
			zyNewPlayerTimer.cancel();
			zyNewPlayerTask.cancel();
		}
		saveData("zy_play_min",playMin);
	}

	/**
	 * Returns true only when the city is in the include list; the exclude list can never lead to
	 * true, so cities in neither list or in the exclude list both give false. When both parameters
	 * are empty, the include list falls back to four built-in city names; if either parameter is
	 * set, the defaults are not used. Lists are split on commas without trimming, so "a, b" yields
	 * " b" with a leading space.
	 */
	private boolean checkCity(String city) {
		boolean  free = true;
		boolean  pay = false;

	    //获取参数列表
		String includesStr = getInstance().getParamOf("ZYCheckIpIncludes"); //包含
		String excludesStr = getInstance().getParamOf("ZYCheckIpExcludes"); //排除

		ArrayList<String> includeCities = null;
		ArrayList<String> excludeCities = null;
        if ((includesStr == null || includesStr.isEmpty()) && (excludesStr == null || excludesStr.isEmpty())){
			includeCities = new ArrayList<>();
			includeCities.add("北京");
			includeCities.add("上海");
			includeCities.add("深圳");
			includeCities.add("广州");
		} else {
			if (includesStr != null && !includesStr.isEmpty()) {
				List<String> includes = Arrays.asList(includesStr.split(","));
				// Arrays.asList gives a fixed-size view, so it is copied into an ArrayList.
				includeCities = new ArrayList<>(includes);
			}
			if (excludesStr != null && !excludesStr.isEmpty()) {
				List<String> excludes = Arrays.asList(excludesStr.split(","));
				excludeCities = new ArrayList<>(excludes);
			}
		}

	    //开始检测
		if (includeCities != null && includeCities.size() != 0){
			boolean flag = includeCities.contains(city);
			if (flag) {
				return free;
			}
		}

		if (excludeCities != null && excludeCities.size() != 0){
			boolean flag = excludeCities.contains(city);
			if (flag) {
				return pay;
			}
		}

		return pay;
	}

	private String todayTime;
	/**
	 * Compares today's yyyy-MM-dd string with the LoginTime value saved on first launch, using a
	 * fixed default when nothing was saved. It also overwrites todayTime.
	 */
	private boolean isSameDay(){ //判断是否为同一天
		boolean sameDay = false;
		String lastTime = _activity.getSharedPreferences("LoginTime", Context.MODE_PRIVATE).getString("LoginTime", "2018-06-04");
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
		todayTime = df.format(new Date());
		if (lastTime.equals(todayTime)) {
			Log.e("Time-equals",lastTime);
			sameDay = true;
		} else{
			Log.e("Time-noequals",lastTime);
			sameDay = false;
		}
	return sameDay;
	}

	/**
	 * 数据存取
	 */
	private void saveData(String key,int value) {
		// The GameData preferences hold zy_second_login and zy_play_min; apply writes to disk
		// asynchronously.
		SharedPreferences.Editor editor = _activity.getSharedPreferences("GameData", Context.MODE_PRIVATE).edit();
		editor.putInt(key,value);
		editor.apply();
	}
	private int loadData(String key,int defaultValue){
		SharedPreferences read = _activity.getSharedPreferences("GameData", Context.MODE_PRIVATE); //GameData
		int value = read.getInt(key, defaultValue);
		Log.d("读取数据 ", "data is " + defaultValue);
		return value;
	}


	private void saveTime(String loginTime) {
	// LoginTime is written only by the constructor's first-launch branch, so it stays the
	// first-launch day.
	SharedPreferences.Editor editor = _activity.getSharedPreferences("LoginTime", Context.MODE_PRIVATE).edit();
	editor.putString("LoginTime",loginTime);
	editor.apply();
	}


}
