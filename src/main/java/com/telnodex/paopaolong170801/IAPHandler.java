package com.telnodex.paopaolong170801;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Runs the game's dialogs on the activity's main looper: the static calls from the native side
 * only post a message here.
 */
public class IAPHandler extends Handler {

	public IAPHandler(Activity activity) {
		// Binding to the main looper makes handleMessage run on the UI thread, whichever thread
		// sent the message.
		super(activity.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 10009:
			paopaolong.showAlert1();
			break;
		case 10014:
			paopaolong.exitGame1();
			break;
		case 10015:
			paopaolong.gameDialog1();
			break;
		default:
			break;
		}
	}
}
