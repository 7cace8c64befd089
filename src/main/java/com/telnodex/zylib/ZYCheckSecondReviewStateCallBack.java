/*
 * A single-method callback that delivers one boolean result of the second review check.
 */
package com.telnodex.zylib;

/**
 * @brief 二次审核状态回调
 */
public interface ZYCheckSecondReviewStateCallBack {
	void checkSecondReviewStateCallBack(boolean call);
}
