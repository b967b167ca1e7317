/*
 * Base for the app's activities: each registers a receiver for a close broadcast whose action is
 * ACTION_CLOSE_PREFIX plus the package name, so a single broadcast finishes every open instance in
 * this package with a slide animation. The receiver is unregistered in onDestroy, and onResume and
 * onPause each forward the activity to com.b.a.a.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obvanex.appcloud.process.AppConstants;

public class BaseActivity extends FragmentActivity {

	CloseActivityReceiver closeReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		closeReceiver = new CloseActivityReceiver();
		IntentFilter closeIntentFilter = new IntentFilter(AppConstants.ACTION_CLOSE_PREFIX
				+ getPackageName());
		registerReceiver(closeReceiver, closeIntentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (closeReceiver != null) {
			unregisterReceiver(closeReceiver);
			closeReceiver = null;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		com.b.a.a.b(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.b.a.a.a(this);
	}

	public class CloseActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks the action again, although the filter already accepts only this one.
			if (intent.getAction().equals(
					AppConstants.ACTION_CLOSE_PREFIX + getPackageName())) {
				finish();
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		}
	}
}
