/*
 * Replaces four static native methods of paopaolong with recorders that append one line each to a
 * shared static list, which GameBridgeTest reads and clears.
 */
package com.telnodex.paopaolong170801;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the calls into the game's native side.
 */
@Implements(paopaolong.class)
public class ShadowPaopaolong extends ShadowActivity {
	static final List<String> calls = new ArrayList<>();

	@Implementation
	protected static void getBillingGold(int index) {
		calls.add("getBillingGold " + index);
	}

	@Implementation
	protected static void rateWithTip3() {
		calls.add("rateWithTip3");
	}

	@Implementation
	protected static void closeGameEndFrame() {
		calls.add("closeGameEndFrame");
	}

	@Implementation
	protected static void getVideoRewards() {
		// A different line is recorded off the main looper, so a test can tell which thread
		// delivered the reward.
		calls.add(Looper.myLooper() == Looper.getMainLooper() ? "getVideoRewards" : "getVideoRewards off the UI thread");
	}
}
