/*
 * Manages per-game statistics counters in a database opened elsewhere. openDB must come first,
 * because every other method uses the stored handle, and createStatisticsTable must run before the
 * first update or read. Counters are kept as one row per record key, game number and date, and
 * they are returned all at once as JSON.
 */
package com.telnodex.zylib.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 统计表管理（使用在线参数模块打开的数据库）
 */
public class DBManager {
	//*** 单例变量
	private static DBManager mInstance = null;
	private Context _context = null;
	private SQLiteDatabase _db = null;

	public DBManager(Context context) {
		_context = context;
		// shareManager returns the instance that was constructed last.
		mInstance = this;
	}

	/**
	 * @brief 单例获取函数
	 */
	public static DBManager shareManager() {
		return mInstance;
	}

	/**
	 * @brief 使用已打开的数据库
	 * @param path：数据库文件路径
	 * @param db：在线参数模块打开的数据库
	 */
	public void openDB(String path, SQLiteDatabase db) {
		_db = db;
	}

	/**
	 * @brief 创建统计表：每个游戏、统计项、日期一行
	 */
	public void createStatisticsTable() {
		// The UNIQUE triple lets the INSERT OR IGNORE in updateStatistics act as
		// create-if-missing.
		_db.execSQL("CREATE TABLE IF NOT EXISTS statistics (recordKey varchar(50) NOT NULL, zyno varchar(50) NOT NULL, date varchar(50) NOT NULL, count int(10) NOT NULL, UNIQUE (recordKey, zyno, date));");
	}

	/**
	 * @brief 统计次数加n（没有这条记录时新建）
	 */
	public void updateStatistics(String recordKey, String zyno, String date, int n) {
		// Example: a first call with n=1 inserts count 0 and then raises it to 1; a second call
		// with n=2 is ignored by the insert and raises the count to 3.
		_db.execSQL("INSERT OR IGNORE INTO statistics (recordKey, zyno, date, count) VALUES (?, ?, ?, 0);", new Object[] { recordKey, zyno, date });
		_db.execSQL("UPDATE statistics SET count = count + ? WHERE recordKey = ? AND zyno = ? AND date = ?;", new Object[] { n, recordKey, zyno, date });
	}

	/**
	 * @brief 读取全部统计记录
	 */
	public JSONArray loadStatistics() {
		JSONArray rows = new JSONArray();
		Cursor cursor = _db.query("statistics", new String[] { "recordKey", "zyno", "date", "count" }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				row.put("recordKey", cursor.getString(0));
				row.put("zyno", cursor.getString(1));
				row.put("date", cursor.getString(2));
				row.put("count", cursor.getInt(3));
				rows.put(row);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cursor.close();
		return rows;
	}
}
