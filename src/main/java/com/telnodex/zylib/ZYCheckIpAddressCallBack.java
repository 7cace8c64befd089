/*
 * A single-method callback that delivers one boolean result of the city check.
 */
package com.telnodex.zylib;

/**
 * @brief IP所在城市检测回调
 */
public interface ZYCheckIpAddressCallBack {
	void checkIpAddressCallBack(boolean call);
}
