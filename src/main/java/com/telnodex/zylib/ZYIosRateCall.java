/*
 * A single callback with no arguments, invoked after the store rating page has been opened.
 */
package com.telnodex.zylib;

/**
 * @brief 评分回调：跳转商城评分后调用
 */
public interface ZYIosRateCall {
	void rateGameCallBack();
}
