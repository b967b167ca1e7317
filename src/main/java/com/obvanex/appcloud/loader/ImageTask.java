/*
 * Loads one image off the main thread from an asset, an http(s) address or a local file. It
 * decodes the image and caches it, and also caches a scaled copy when one is requested. The
 * result, or null, goes to the callback on the main thread. The raw bitmap is cached under its
 * URL, and the scaled one under BitmapCache.buildKey(url, width, height).
 */
package com.obvanex.appcloud.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obvanex.appcloud.net.NetworkUtil;
import com.obvanex.appcloud.process.BitmapCache;
import com.obvanex.appcloud.process.DataCollector;
import com.obvanex.appcloud.process.DisplayUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 图片加载：在后台取得 urls[0]（http(s)、本地文件或 file:///android_asset/ 下的资源），解码，
 * 需要时缩放，存入 BitmapCache，标记为最新，然后在主线程回调
 */
public final class ImageTask extends AsyncTask<String, Void, Bitmap> {

	private static final String ASSET_PREFIX = "file:///android_asset/";

	private final Context context;
	private final Object target;
	/** whether the caller had no cached copy to show meanwhile */
	final boolean cacheMissing;
	private final int width;
	private final int height;
	private final boolean scale;
	private final LoadCallbacks.OnLoaded callback;

	public ImageTask(Context context, Object target, boolean cacheMissing, int width, int height,
			boolean scale, LoadCallbacks.OnLoaded callback) {
		// Only the application context is kept, so a queued task does not hold on to the caller's
		// activity.
		this.context = context.getApplicationContext();
		this.target = target;
		this.cacheMissing = cacheMissing;
		this.width = width;
		this.height = height;
		this.scale = scale;
		this.callback = callback;
	}

	public void load(String[] urls) {
		// The thread-pool executor lets several images load in parallel instead of one after
		// another.
		executeOnExecutor(THREAD_POOL_EXECUTOR, urls);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// Only the first URL is used; a missing or blank one gives null straight away.
		String url = urls.length > 0 ? urls[0] : null;
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		try {
			InputStream in;
			if (url.startsWith(ASSET_PREFIX)) {
				in = context.getAssets().open(url.substring(ASSET_PREFIX.length()));
			} else if (url.matches("(?i)https?://.*")) {
				HttpURLConnection conn = NetworkUtil.open(url);
				in = conn.getInputStream();
			} else {
				in = new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
			}
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws.
				in.close();
			}
			// Data that cannot be decoded gives null, and nothing is cached.
			if (bitmap == null) {
				return null;
			}
			// The unscaled bitmap is cached even when scaling follows, so both sizes can be found
			// later.
			BitmapCache.getInstance(context).put(url, bitmap);
			DataCollector.getInstance().markCurrent(url);
			if (scale) {
				bitmap = DisplayUtils.scaleBitmap(bitmap, width, height);
				BitmapCache.getInstance(context).put(BitmapCache.buildKey(url, width, height), bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			// Any failure, such as a missing file, a network error or a bad asset, reaches the
			// callback as null.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// AsyncTask calls this on the main thread.
		callback.onLoaded(bitmap, target);
	}
}
