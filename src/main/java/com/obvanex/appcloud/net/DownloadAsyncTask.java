/*
 * Downloads the installer on a background thread into the download directory under the given file
 * name. It reports percent changes and completion to the handler, then starts the package
 * installer for the file. The activity is finished afterwards in every case, including failure.
 */
package com.obvanex.appcloud.net;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.obvanex.appcloud.process.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 下载新版本安装包：消息 0 的 arg1 是百分比，消息 1 表示完成；然后交给安装程序并关闭对话框
 */
public final class DownloadAsyncTask extends AsyncTask<String, Void, File> {

	private final Activity activity;
	private final String fileName;
	private final Handler handler;

	public DownloadAsyncTask(Activity activity, String fileName, Handler handler) {
		this.activity = activity;
		this.fileName = fileName;
		this.handler = handler;
	}

	@Override
	protected File doInBackground(String... urls) {
		File file = new File(FileUtil.getDir(activity, FileUtil.DOWNLOAD_DIR), fileName);
		try {
			HttpURLConnection conn = NetworkUtil.open(urls[0]);
			// This is -1 when the server sends no length; the percent then stays 0.
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				int lastPercent = -1;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					// The arithmetic is done in long so that done * 100 cannot overflow for large
					// files. With total 2,000,000 and done 8,192 the percent is 0, and a message
					// goes out only when the value changes, so at most 101 progress messages are
					// sent.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != lastPercent) {
						lastPercent = percent;
						handler.obtainMessage(0, percent, 0).sendToTarget();
					}
				}
			} finally {
				in.close();
				out.close();
			}
			// This is reached only when the whole stream was read; after a failure, message 1 is
			// never sent.
			handler.sendEmptyMessage(1);
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// The installer starts in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
		// The activity is finished even when the download failed and nothing was installed.
		activity.finish();
	}
}
