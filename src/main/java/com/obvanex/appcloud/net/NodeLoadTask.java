/*
 * Fetches a node by address on a background thread and caches every 200 answer. It reports the
 * node and a state to the callback on the main thread. The state is the HTTP code when an answer
 * arrived, FAILED when the request threw, and CANCELED when the task was cancelled.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.AsyncTask;

import com.obvanex.appcloud.core.appui.beans.NodeBean;
import com.obvanex.appcloud.process.NodeCache;
import com.obvanex.appcloud.process.ObjectStore;

import java.net.HttpURLConnection;

/**
 * 从服务器获取节点；200 的节点存入节点缓存
 */
public final class NodeLoadTask extends AsyncTask<String, Void, NodeBean> {

	/** state of a cancelled task */
	public static final int CANCELED = -1;

	/** state of a request that failed before any answer */
	public static final int FAILED = 0;

	public interface Callback {
		void onNodeLoaded(NodeBean node, int state);
	}

	private final Context context;
	private final Callback callback;
	/**
	 * This is written on the background thread and read on the main thread, hence volatile.
	 */
	private volatile int state = FAILED;

	public NodeLoadTask(Context context, Callback callback) {
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected NodeBean doInBackground(String... params) {
		try {
			HttpURLConnection conn = NetworkUtil.open(params[0]);
			state = conn.getResponseCode();
			// A non-200 answer, such as 404, reports a null node with that code, and nothing is
			// cached.
			if (state != HttpURLConnection.HTTP_OK) {
				return null;
			}
			NodeBean node = new NodeBean(params[0], ObjectStore.readStream(conn.getInputStream()));
			NodeCache.getInstance(context).putNode(node);
			return node;
		} catch (Exception e) {
			// An exception may occur after a code was received, for example while reading the
			// body; this resets the state so a failed read is never reported as 200.
			state = FAILED;
			return null;
		}
	}

	@Override
	protected void onPostExecute(NodeBean node) {
		callback.onNodeLoaded(node, state);
	}

	@Override
	protected void onCancelled() {
		// AsyncTask then skips onPostExecute, so the callback runs once either way.
		callback.onNodeLoaded(null, CANCELED);
	}
}
