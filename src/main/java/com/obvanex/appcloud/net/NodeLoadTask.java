package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.AsyncTask;

import com.obvanex.appcloud.core.appui.beans.NodeBean;
import com.obvanex.appcloud.process.NodeCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
	private volatile int state = FAILED;

	public NodeLoadTask(Context context, Callback callback) {
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected NodeBean doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			state = conn.getResponseCode();
			if (state != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			NodeBean node = new NodeBean(params[0], out.toString("UTF-8"));
			NodeCache.getInstance(context).putNode(node);
			return node;
		} catch (Exception e) {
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
		callback.onNodeLoaded(null, CANCELED);
	}
}
