/*
 * Runs one of LayoutStyleManager's style getters on AsyncTask's background thread and hands the
 * result to the listener on the main thread. Mode 0 picks getStyles, and any other value picks
 * getCurrentStyles. As with any AsyncTask, an instance can be executed only once.
 */
package com.obvanex.appcloud.process;

import android.os.AsyncTask;

/**
 * 在后台复制样式表，在主线程交给监听者。mode 0：全局样式；mode 1：当前样式
 */
public final class StyleLoadTask extends AsyncTask<Void, Void, Object> {

	public interface StyleLoadListener {
		void onLoaded(Object styles);
	}

	private final int mode;
	private final LayoutStyleManager manager;
	private final StyleLoadListener listener;

	public StyleLoadTask(int mode, LayoutStyleManager manager, StyleLoadListener listener) {
		this.mode = mode;
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Void... params) {
		return mode == 0 ? manager.getStyles() : manager.getCurrentStyles();
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onLoaded(result);
	}
}
