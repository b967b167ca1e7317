package com.obvanex.appcloud.core.appui.clazz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadDialog;
import com.obvanex.appcloud.net.NetworkUtil;
import com.obvanex.appcloud.process.AppConfig;
import com.obvanex.appcloud.process.ObjectStore;
import com.obvanex.appcloud.process.StyleJsonUtil;
import com.obvanex.appmill_s301.R;


import org.json.JSONObject;

/**
 * 版本检查：服务器上的版本高于已安装的版本时询问是否下载；之后启动流程继续（消息 0）
 */
public final class VersionChecker extends BaseModule {

	public VersionChecker(AppcloudActivity activity) {
		super(activity);
	}

	/**
	 * Reads the version record on a new thread so the network call stays off the UI thread. If the
	 * record's versionCode is above the installed one, the question is posted to the UI thread.
	 * Message 0 is sent in every case, whether or not a newer version exists and whether or not
	 * the fetch failed, so startup never waits on the user's answer.
	 */
	public void checkVersion(final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject record = StyleJsonUtil.parseJson(fetch(AppConfig.getInstance(activity).getVersionUrl()));
				// The handler is also ResourceUpdater's lock: startup goes on once its copy is done.
				synchronized (handler) {
					// A missing record or field counts as version 0, which is never above an
					// installed version of 0 or more, so no question is asked.
					if (StyleJsonUtil.getInt(record, "versionCode", 0) > activity.uiHolder.appInfo.getVersionCode()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ask(record);
							}
						});
					}
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Any failure, from connecting to reading, gives null instead of an exception.
	 */
	private static String fetch(String url) {
		try {
			return ObjectStore.readStream(NetworkUtil.open(url).getInputStream());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Runs on the UI thread because it builds a dialog. Only the positive button starts
	 * DownloadDialog; the record's url, fileName and fileSize go with it as extras, each null when
	 * the record lacks it.
	 */
	private void ask(final JSONObject record) {
		new AlertDialog.Builder(activity).setMessage(R.string.new_version)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, DownloadDialog.class);
						intent.putExtra("url", StyleJsonUtil.getString(record, "url", null));
						intent.putExtra("fileName", StyleJsonUtil.getString(record, "fileName", null));
						intent.putExtra("fileSize", StyleJsonUtil.getString(record, "fileSize", null));
						activity.startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
