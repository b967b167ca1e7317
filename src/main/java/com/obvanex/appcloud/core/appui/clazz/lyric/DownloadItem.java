/*
 * Describes a song in the download list together with its total and downloaded byte counts. A
 * download thread writes these counts and the UI reads them.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import android.content.Context;

import com.obvanex.appcloud.core.appui.beans.SongItem;

/**
 * 下载列表中的歌曲及其大小
 */
public class DownloadItem extends SongItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Both sizes are volatile, so a value written by the download thread is seen by the UI thread
	 * without locking.
	 */
	private volatile long totalSize;
	private volatile long downloadedSize;

	public DownloadItem(String id, String title, String artist, String url) {
		super(id, title, artist, url);
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	/** after a restart: the downloaded size is what the partial file holds */
	public void restore(Context context) {
		// A missing partial file has length 0, so an item that was never started restores to 0
		// bytes.
		downloadedSize = getFile(context).length();
	}
}
