/*
 * The launch activity: it runs AppInitializer before the shared set-up and replaces the URL load
 * in handleIntent with a start-up sequence. That sequence starts statistics and the loading
 * animation and hands messageHandler to the resource updater and the version checker. When message
 * 0 arrives, the handler finishes start-up and dispatches the launch URL unless the activity came
 * from history. Later intents go through onNewIntent to the same dispatch, and onDestroy ends the
 * whole process.
 */
package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.imusic.imuapp.sdk.UserApi;
import com.obvanex.appcloud.net.NetworkUtil;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.AppInitializer;
import com.obvanex.appcloud.process.AppStats;
import com.obvanex.appcloud.process.DataCollector;
import com.obvanex.appcloud.process.ResourceUpdater;

public class AppcloudMainActivity extends AppcloudActivity {
	private Object lock = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so before the layout and helpers are built there.
		AppInitializer.init(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected final void handleIntent() {
		AppStats.init(this);
		AppStats.onEvent(this, "launch", 0, null);
		uiHolder.loadingView.initStartAnim();
		uiHolder.loadingView.setProgress(5);
		ResourceUpdater.checkUpdateAsync(self, messageHandler);
		uiHolder.versionChecker.checkVersion(messageHandler);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so handleLaunchIntent and its worker thread read the new extras.
		setIntent(intent);
		handleLaunchIntent();
	}

	private void handleLaunchIntent() {
		final String url = getIntent().getStringExtra(AppConstants.EXTRA_URL);
		// A missing or blank URL is ignored.
		if (url != null && url.trim().length() > 0) {
			final String target = getIntent().getStringExtra("target");
			if (target != null && target.equals(AppConstants.TARGET_DIRECT)) {
				self.launcher.dispatch(url, target);
			} else {
				// Polls once a second for up to 30 seconds and stops as soon as either
				// componentsUi or appsUi reports its content ready. For example, if appsUi becomes
				// ready after 4 seconds, the loop ends within about 5 seconds and the URL is
				// dispatched; if neither is ready in time, nothing is dispatched.
				new Thread(new Runnable() {
					@Override
					public void run() {
						long startTime = System.currentTimeMillis();
						while ((System.currentTimeMillis() - startTime) < 30 * 1000
								&& !uiHolder.componentsUi.hasContentInited()
								&& !uiHolder.appsUi.hasContentInited()) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if ((System.currentTimeMillis() - startTime) > 30 * 1000) {
							return;
						}
						// Read again here, so an intent set while waiting supplies the URL.
						final String url = getIntent().getStringExtra(
								AppConstants.EXTRA_URL);
						self.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Runs on the UI thread and always uses the default target, not
								// the target extra.
								self.launcher.dispatch(url, AppConstants.TARGET_DEFAULT);
							}
						});
					}

				}).start();

			}
		}
	}

	@Override
	public void onDestroy() {
		AppStats.onEvent(this, "exit", 0, null);
		UserApi.endComputeMediaFlux(this);
		super.onDestroy();
		// Called after the superclass teardown, so receivers are unregistered before the process
		// ends.
		System.exit(0);
	}

	/**
	 * Created on the main thread, so handleMessage runs there.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				synchronized (lock) {
					// With no network, the error view is shown but start-up still goes on.
					if (!NetworkUtil.isNetworkAvailable(self)) {
						webLayout.errorView.show(self);
					}
					DataCollector.getInstance().start();
					uiHolder.loadingView.setProgress(70);
					settings.loadGlobalNode();
					PushService.start(self);
					if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {// 不是从history中启动
						Log.i("AppcloudAndroidActivity",
								"app start not from history");
						handleLaunchIntent();
					}
				}
				break;
			default:
			}
		}
	};
}
