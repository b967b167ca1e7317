/*
 * Stores node layout JSON, keyed by node url, in one JSON object inside the nodecache file of the
 * files folder. Each getNode and putNode reads and parses the whole file, and putNode writes it
 * back whole. Both are synchronized on the single instance so these read-modify-write steps don't
 * overlap.
 */
package com.obvanex.appcloud.process;

import android.content.Context;

import com.obvanex.appcloud.core.appui.beans.NodeBean;

import org.json.JSONObject;

/**
 * 节点缓存：节点地址到布局 JSON 的映射，存在文件 CACHE_FILE_NAME 中
 */
public final class NodeCache {

	public static final String CACHE_FILE_NAME = "nodecache";

	private static NodeCache instance;

	private final Context context;

	private NodeCache(Context context) {
		this.context = context;
	}

	public static synchronized NodeCache getInstance(Context context) {
		// one instance for the application (a new one only when the application is new)
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new NodeCache(context.getApplicationContext());
		}
		return instance;
	}

	private JSONObject readAll() {
		// A missing or unparsable file reads as an empty object, so the first put starts a fresh
		// file.
		JSONObject all = StyleJsonUtil.parseJson(ObjectStore.read(FileUtil.getDir(context, ""), CACHE_FILE_NAME));
		return all == null ? new JSONObject() : all;
	}

	public synchronized NodeBean getNode(String url) {
		// A key holding JSON null counts as missing and gives null.
		String json = StyleJsonUtil.getString(readAll(), url, null);
		return json == null ? null : new NodeBean(url, json);
	}

	public synchronized void putNode(NodeBean node) {
		JSONObject all = readAll();
		try {
			// A repeated url replaces its earlier JSON.
			all.put(node.getUrl(), node.getJson());
		} catch (Exception e) {
			e.printStackTrace();
		}
		ObjectStore.write(FileUtil.getDir(context, ""), CACHE_FILE_NAME, all.toString());
	}
}
