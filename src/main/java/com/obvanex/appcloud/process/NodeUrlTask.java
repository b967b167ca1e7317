/*
 * Background task that turns a raw address into a node address through
 * AppConstants.resolveNodeUrl. It then passes the result, possibly null, to a ResultCallback on
 * the UI thread.
 */
package com.obvanex.appcloud.process;

import android.content.Context;
import android.os.AsyncTask;

import com.obvanex.appcloud.net.NetworkUtil;

/**
 * 获取节点地址的异步任务
 * <p>
 * Resolves a node address off the UI thread. The callback receives null when offline or when
 * the input is shorter than 4 characters.
 */
public final class NodeUrlTask extends AsyncTask<String, Void, String> {
	
	private String url;
	
	private ResultCallback callback;
	
	private Context context;
	
	public static interface ResultCallback {
		
		public void onResult(String nodeUrl);
		
	}
	
	public NodeUrlTask(Context context, ResultCallback callback) {
		this.callback = callback;
		this.context = context;
	}
	
	@Override
	protected final void onPreExecute() {
		// A cancelled AsyncTask gets onCancelled rather than onPostExecute, so this call is the
		// only callback on the offline path.
		if (!NetworkUtil.isNetworkAvailable(this.context)) {
			this.cancel(true);
			this.notifyResult(null);
		} else {
			super.onPreExecute();
		}	
	}
	
	@Override
	protected final String doInBackground(String... params) {
		String nodeUrl = null;
		// Only the first parameter is read, and extra entries are ignored.
		this.url = params[0];
		if (this.url == null || this.url.trim().length() < 4) {
			 nodeUrl = null;
		} else {
			// Resolution runs on the background thread, so it can do work that must stay off the
			// UI thread.
			this.url = AppConstants.resolveNodeUrl(params[0]);
			nodeUrl = this.url;
		}
		return nodeUrl;
	}
	
	@Override
	protected final void onPostExecute(String result) {
		this.notifyResult(result);
	}
	
	private void notifyResult(String result) {
		this.callback.onResult(result);
	}

}
