/*
 * Receives, in one call, the rewards for promoted games that are newly found installed.
 */
package com.telnodex.zylib;

import java.util.ArrayList;

/**
 * @brief 互推奖励回调：返回已安装的互推游戏的奖励
 */
public interface ZYAwardCall {
	void awardCall(ArrayList<ZYAwardInfo> awardList);
}
