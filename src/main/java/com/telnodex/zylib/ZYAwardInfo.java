/*
 * Copies the reward fields of one adgame row into public fields; checkAwards builds one of these
 * for each game it newly rewards.
 */
package com.telnodex.zylib;

import android.content.ContentValues;

/**
 * @brief 互推奖励：adgame表中一个游戏的奖励字段
 */
public class ZYAwardInfo {
	public String zyno; //! 游戏编号
	public String rewardid; //! 奖励id
	public String rewardname; //! 奖励名称
	public String rewardicon; //! 奖励图标地址
	public int reward; //! 奖励数量

	public ZYAwardInfo(ContentValues game) {
		zyno = game.getAsString("zyno");
		rewardid = game.getAsString("rewardid");
		rewardname = game.getAsString("rewardname");
		rewardicon = game.getAsString("rewardicon");
		// Rows from the server store reward as text; ContentValues.getAsInteger parses it, so "5"
		// becomes 5.
		reward = game.getAsInteger("reward");
	}
}
