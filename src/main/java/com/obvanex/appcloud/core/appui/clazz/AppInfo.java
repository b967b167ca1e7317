/*
 * Reads the installed version code through the package manager and returns 0 if the lookup throws.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;

public final class AppInfo {

	private final Context context;

	public AppInfo(Context context) {
		this.context = context;
	}

	/** the installed package's versionCode, 0 when unknown */
	public int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
}
