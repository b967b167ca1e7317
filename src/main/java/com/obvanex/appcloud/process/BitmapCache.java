/*
 * Caches bitmaps by key twice: in a memory map and as PNG files in the cache folder, each file
 * named by the MD5 of its key. get checks memory first, then the file, and keeps a decoded file in
 * memory; put writes to both. All access goes through one synchronized instance per application
 * context, so reads and writes don't interleave.
 */
package com.obvanex.appcloud.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片缓存：内存加上缓存目录（打包的缓存文件也复制在此），文件名是地址的 MD5
 */
public final class BitmapCache {

	private static BitmapCache instance;

	private final Map<String, Bitmap> memory = new HashMap<String, Bitmap>();

	private final Context context;

	private BitmapCache(Context context) {
		this.context = context;
	}

	public static synchronized BitmapCache getInstance(Context context) {
		// one instance for the application (a new one only when the application is new)
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new BitmapCache(context.getApplicationContext());
		}
		return instance;
	}

	public static String buildKey(String url, int width, int height) {
		return url + "#" + width + "x" + height;
	}

	static String fileName(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			// %032x keeps leading zeros, so every name is 32 hex digits. If MD5 is unavailable,
			// the key's hashCode in hex is used instead.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return Integer.toHexString(key.hashCode());
		}
	}

	private File file(String key) {
		return new File(FileUtil.getDir(context, FileUtil.CACHE_DIR), fileName(key));
	}

	public synchronized Bitmap get(String url) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = memory.get(url);
		if (bitmap == null) {
			File file = file(url);
			if (file.exists()) {
				try {
					FileInputStream in = new FileInputStream(file);
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A file that fails to decode leaves bitmap null and is not kept in memory, so the
				// next get reads the file again.
				if (bitmap != null) {
					memory.put(url, bitmap);
				}
			}
		}
		return bitmap;
	}

	public synchronized void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		// The memory entry is set before the file write, so it stays even if writing fails.
		memory.put(key, bitmap);
		try {
			FileOutputStream out = new FileOutputStream(file(key));
			try {
				// PNG is lossless, so the quality value has no effect and the file holds the
				// bitmap exactly.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
