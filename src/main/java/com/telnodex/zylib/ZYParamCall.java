/*
 * A two-method callback: one method receives a map from name to value, the other an error text.
 */
package com.telnodex.zylib;

import java.util.Map;

/**
 * @brief 在线参数回调：成功时返回参数字典，失败时返回错误信息
 */
public interface ZYParamCall {
	void paramCallBack(Map<String, String> dict);
	void paramErrorCallback(String errorString);
}
