/*
 * Writes app start, events and page visits to the log under the AppStats tag and does nothing
 * else. The context is used only for the package name in init, and null ids or labels are logged
 * as "null".
 */
package com.obvanex.appcloud.process;

import android.content.Context;
import android.util.Log;

/**
 * 统计：事件与页面访问只记入本地日志，没有统计服务器
 */
public final class AppStats {

	private static final String TAG = "AppStats";

	private AppStats() {
	}

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static void onEvent(Context context, String id, int type, String label) {
		Log.i(TAG, "event id=" + id + " type=" + type + " label=" + label);
	}

	public static void record(Context context, String page, int type, String label) {
		Log.i(TAG, "page " + page + " type=" + type + " label=" + label);
	}
}
