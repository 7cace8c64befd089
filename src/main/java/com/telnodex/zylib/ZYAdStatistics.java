/*
 * Counts events per day and uploads the collected records when a full day has passed since the
 * stored date. statistics() records one occurrence for a record key, zyno and the current day
 * through DBManager. uploadData() keeps a day string in the TelnoDex preferences; once today is at
 * least one day later, it sends every loaded record together with the key to ZYGameServer and
 * stores today. uploadData must run before statistics, because statistics reads _nowDate and only
 * uploadData gives it a first value.
 */
package com.telnodex.zylib;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnodex.zylib.manager.DBManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZYAdStatistics {
	//*** 单例变量
	private static ZYAdStatistics mInstance = null;

    //服务端连接地址
	private final String ZY_URL_STATISTICS = "ZYGameServer/app/v1/statistics";
    //统计日期的存储字段
	private final String ZYSTORE_DATE = "zongyistatistics";
	private Context _activity = null;
	private String _telnodexKey = ""; //! 聚屏key
	private String _nowDate;

    public ZYAdStatistics(Context activity) {
        _activity = activity;
        // Each construction replaces the instance that getInstance returns; before the first
        // construction getInstance returns null.
        mInstance = this;
    }
	/**
	 * @brief 单例获取函数
     */
	public static ZYAdStatistics getInstance(){
	    return mInstance;
	}

	/**
	 * @brief 上传统计数据：首次启动记录今天的日期，距记录的日期满一天时上传并记录今天
     */
	public void uploadData(String telnodexKey) {
	    _telnodexKey = telnodexKey;
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy年MM月dd日");
        _nowDate = dateFormatter.format(currentDate);
        updateStatisticsDate(dateFormatter);
    }

    /**
     * Both day strings are parsed back with the same day-only pattern, so each becomes midnight
     * and their difference is a whole number of days. For example, a stored day followed by the
     * next day gives 86,400,000 ms, which meets the threshold.
     */
    private void updateStatisticsDate(SimpleDateFormat dateFormatter) {
        SharedPreferences sp = _activity.getSharedPreferences("TelnoDex", Context.MODE_PRIVATE);
        String storeDate = sp.getString(ZYSTORE_DATE, "");

        // On the first run today is stored here, so the difference below is zero and nothing is
        // uploaded.
        if (storeDate.isEmpty()) {
            storeDate = _nowDate;
            sp.edit().putString(ZYSTORE_DATE, storeDate).apply();
        }

        try {
            Date storedDay = dateFormatter.parse(storeDate);
            Date today = dateFormatter.parse(_nowDate);
            long dateDiff = today.getTime() - storedDay.getTime();
            if (dateDiff >= 24 * 60 * 60 * 1000) {
                JSONArray statisticsArray = DBManager.shareManager().loadStatistics();
                // An empty record list skips the upload, but the stored day still moves to today.
                if (statisticsArray.length() != 0) {
                    JSONObject jsonDic = new JSONObject();
                    jsonDic.put("dataList", statisticsArray);
                    jsonDic.put("zyno", _telnodexKey);
                    ZYGameServer.getInstance().statisticsApp(jsonDic);
                }
                // The stored day advances whether or not anything was sent, so the next upload
                // waits at least another full day.
                sp.edit().putString(ZYSTORE_DATE, _nowDate).apply();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void statistics(String zyno, String recordKey) {
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy年MM月dd日");
        String dateString = dateFormatter.format(currentDate);
        // If the app runs past midnight after uploadData, this keeps new records on the day they
        // actually happen.
        if (!_nowDate.equals(dateString)) {
            _nowDate = dateString;
        }
        DBManager.shareManager().updateStatistics(recordKey, zyno, _nowDate, 1);
    }
}
