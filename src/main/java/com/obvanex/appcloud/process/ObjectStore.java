/*
 * Reads and writes whole files, either as UTF-8 text or as Java-serialized objects, deletes file
 * trees and copies asset trees out to storage. Failures don't reach the caller: reads give null,
 * writes give false, and delete and copy fail silently or only print. readStream is the one method
 * that passes IOException on.
 */
package com.obvanex.appcloud.process;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * 文件读写
 */
public final class ObjectStore {

	private ObjectStore() {
	}

	public static String read(String dir, String name) {
		try {
			// A missing file throws FileNotFoundException, which is an IOException, so it gives
			// null. readStream closes the stream.
			return readStream(new FileInputStream(new File(dir, name)));
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean write(String dir, String name, String content) {
		try {
			// FileOutputStream truncates, so the file ends up holding exactly content.
			OutputStream out = new FileOutputStream(new File(dir, name));
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Object readObject(String dir, String name) {
		try {
			// Any failure gives null, including an unknown class or a file that holds something
			// else.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, name)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean writeObject(Object object, String dir, String name) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, name)));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** deletes a file or a whole folder */
	public static void delete(String path) {
		File file = new File(path);
		// listFiles is null for a plain file or a missing path, which ends the recursion. Children
		// are removed first because File.delete won't remove a folder that isn't empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child.getAbsolutePath());
			}
		}
		// The result is ignored, so a file that can't be deleted stays without notice.
		file.delete();
	}

	/** copies an asset file, or an asset folder with all it holds, to destPath */
	public static void copy(Context context, String assetPath, String destPath) {
		AssetManager assets = context.getAssets();
		try {
			// AssetManager.list gives an empty array for a file, so a non-empty listing means a
			// folder. An empty asset folder takes the file branch, and its failed open is only
			// printed.
			String[] children = assets.list(assetPath);
			if (children != null && children.length > 0) {
				new File(destPath).mkdirs();
				for (String child : children) {
					copy(context, assetPath + "/" + child, destPath + File.separator + child);
				}
				return;
			}
			InputStream in = assets.open(assetPath);
			OutputStream out = new FileOutputStream(destPath);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// The loop stops when read returns -1 at the end of the stream.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** the text of a bundled asset, null when missing */
	public static String readAsset(Context context, String assetPath) {
		try {
			return readStream(context.getAssets().open(assetPath));
		} catch (IOException e) {
			return null;
		}
	}

	/** the text of a stream, which is closed */
	public static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// All bytes are collected and decoded once, so a multi-byte character split across two
			// reads comes out intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
