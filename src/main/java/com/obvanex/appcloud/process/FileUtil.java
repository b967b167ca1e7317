/*
 * Builds folder paths under the app's files folder, creating each folder on the way. The mkdirs
 * result is not checked, so the path comes back even if the folder could not be made.
 */
package com.obvanex.appcloud.process;

import android.content.Context;

import java.io.File;

public final class FileUtil {

	public static final String CACHE_DIR = "cache";
	public static final String DOWNLOAD_DIR = "download";

	private FileUtil() {
	}

	/**
	 * The folder of that name under the app's files folder, made when missing; "" is the files
	 * folder itself.
	 */
	public static String getDir(Context context, String name) {
		File dir = new File(context.getFilesDir(), name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
