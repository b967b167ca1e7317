/*
 * Copies the screen size into AppConstants and DisplayUtils and loads the cache mode from
 * AppConfig. init must run before any code that reads those fields, which hold 0 or the default
 * until then. isWifiConnected reports whether the active network is a connected Wi-Fi link; a
 * missing service or no active network count as no.
 */
package com.obvanex.appcloud.process;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

/**
 * 启动时的初始化
 */
public final class AppInitializer {

	private AppInitializer() {
	}

	public static void init(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		AppConstants.screenWidth = dm.widthPixels;
		AppConstants.screenHeight = dm.heightPixels;
		DisplayUtils.maxWidth = dm.widthPixels;
		DisplayUtils.maxHeight = dm.heightPixels;
		AppConstants.cacheMode = AppConfig.getInstance(activity).getCacheMode();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
