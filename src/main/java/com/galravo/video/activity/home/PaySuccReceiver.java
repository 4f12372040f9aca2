/*
 * Receives the CoursePayResultActivityPAYSUCCESS broadcast and runs the callback given to the
 * constructor. Only the callback constructor builds the filter; with the no-argument constructor,
 * getFilter returns null and onReceive does nothing.
 */
package com.galravo.video.activity.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PaySuccReceiver extends BroadcastReceiver {
	private IntentFilter intentFilter;
	private Callback callback;

	public PaySuccReceiver() {

	}

	public PaySuccReceiver(Callback callback) {
		this.callback = callback;
		intentFilter = new IntentFilter();
		intentFilter.addAction("CoursePayResultActivityPAYSUCCESS");
	}

	public IntentFilter getFilter() {
		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("CoursePayResultActivityPAYSUCCESS".equals(action)) {
			if (callback != null) {
				callback.handler();
			}
		}
	}

	public interface Callback {

		void handler();

	}
}
