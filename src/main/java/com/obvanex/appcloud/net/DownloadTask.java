/*
 * Downloads one song on its own thread into the song's file, resuming from the bytes already on
 * disk. Status 2 means running, 0 done, 1 aborted and 3 failed. Each change goes to the handler as
 * message 0 with the item as obj. The completion callback is always posted to the handler's thread
 * last, whatever the outcome.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obvanex.appcloud.core.appui.beans.SongItem;
import com.obvanex.appcloud.core.appui.clazz.lyric.DownloadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 下载一首歌到下载目录，从已有的部分文件处续传；进度以消息 0（obj 为歌曲）发给 handler
 */
public final class DownloadTask implements Runnable {

	public interface OnCompleteCallback {
		void onComplete(DownloadTask task);
	}

	private final DownloadItem item;
	private final Context context;
	private final Handler handler;
	private final OnCompleteCallback callback;
	private volatile boolean aborted = false;

	public DownloadTask(SongItem item, Context context, Handler handler, OnCompleteCallback callback) {
		// The item must be a DownloadItem, or the cast throws.
		this.item = (DownloadItem) item;
		this.context = context.getApplicationContext();
		this.handler = handler;
		this.callback = callback;
	}

	public SongItem getItem() {
		return item;
	}

	public void startTask(Void... params) {
		// The status is set to 2 before the thread starts, so the list shows it as running at
		// once.
		item.setStatus(2);
		new Thread(this, "download-" + item.getId()).start();
	}

	/** stops the download; the partial file stays for a later resume */
	public synchronized void abort(boolean interrupt) {
		aborted = true;
		// Pending progress messages for this item are removed. Because this shares the lock with
		// progress(), no new message can be sent after abort returns.
		handler.removeMessages(0, item);
	}

	/** an aborted task only records the status: its owner no longer listens */
	private void progress(int status) {
		item.setStatus(status);
		synchronized (this) {
			if (!aborted) {
				Message.obtain(handler, 0, item).sendToTarget();
			}
		}
	}

	@Override
	public void run() {
		File file = item.getFile(context);
		// A file that does not exist has length 0, so a fresh download starts from 0.
		long done = file.length();
		progress(2);
		try {
			HttpURLConnection conn = NetworkUtil.open(item.getUrl());
			if (done > 0) {
				// With 300,000 bytes on disk, this asks for "bytes=300000-".
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			// 416 with data on disk is taken to mean the file is already complete. Its size is
			// recorded as both total and downloaded, and the status becomes 0.
			if (code == 416 && done > 0) {
				item.setTotalSize(done);
				item.setDownloadedSize(done);
				progress(0);
				return;
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new java.io.IOException("HTTP " + code);
			}
			if (code == HttpURLConnection.HTTP_OK) {
				// A 200 answer means the range was not honoured, so the count restarts and the
				// file is overwritten instead of appended to.
				done = 0;
			}
			// For a 206 answer, the content length covers only the rest of the file. The total is
			// therefore 300,000 plus that remainder.
			item.setTotalSize(done + conn.getContentLength());
			item.setDownloadedSize(done);
			InputStream in = conn.getInputStream();
			// The file is appended to only on 206, which matches the count kept in done.
			FileOutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL);
			try {
				byte[] buffer = new byte[8192];
				int n;
				long lastPercent = -1;
				// The abort flag is checked before each read, so an abort stops the download
				// within one buffer.
				while (!aborted && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					item.setDownloadedSize(done);
					long percent = item.getTotalSize() > 0 ? done * 100 / item.getTotalSize() : 0;
					if (percent != lastPercent) {
						lastPercent = percent;
						progress(2);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			// A loop that ended because of an abort reports 1, and a loop that ran to the end
			// reports 0.
			progress(aborted ? 1 : 0);
		} catch (Exception e) {
			// An exception after an abort still reports 1, not a failure.
			progress(aborted ? 1 : 3);
		} finally {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onComplete(DownloadTask.this);
				}
			});
		}
	}
}
