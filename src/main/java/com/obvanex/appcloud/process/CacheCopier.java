/*
 * Runnable that rebuilds the app's cache directory: it deletes the directory from FileUtil.getDir,
 * then copies CACHE_DIR content into it through ObjectStore.
 */
package com.obvanex.appcloud.process;

import android.content.Context;

/**
 * 复制缓存文件夹
 *
 */
final class CacheCopier implements Runnable {
	
	final Context context;
	
	CacheCopier(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// Deleting first means that stale files not in the new copy do not survive.
		ObjectStore.delete(FileUtil.getDir(this.context, FileUtil.CACHE_DIR));
		ObjectStore.copy(this.context, FileUtil.CACHE_DIR, 
				FileUtil.getDir(this.context, FileUtil.CACHE_DIR));
	}

}
