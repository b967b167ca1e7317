/*
 * Keeps the set of image addresses whose cached copies count as current. start loads the resList
 * file from the files folder, markCurrent adds addresses downloaded in this run, and
 * getUpdateState answers for one address. Every access locks the set because these calls can come
 * from different threads.
 */
package com.obvanex.appcloud.process;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * 记录哪些图片的缓存是最新的：资源列表 resList 中的地址，以及本次运行中下载过的地址
 */
public final class DataCollector {

	private static final DataCollector instance = new DataCollector();

	private final Set<String> current = new HashSet<String>();

	private DataCollector() {
	}

	public static DataCollector getInstance() {
		return instance;
	}

	/** reads the resource list that ResourceUpdater copied */
	public void start() {
		// Needs AppConstants.currentActivity to be set. A missing or unreadable list is printed
		// and leaves the set as it was.
		String list = ObjectStore.read(FileUtil.getDir(AppConstants.currentActivity, ""), "resList");
		try {
			JSONArray urls = new JSONArray(list);
			synchronized (current) {
				for (int i = 0; i < urls.length(); i++) {
					current.add(urls.getString(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void markCurrent(String url) {
		synchronized (current) {
			current.add(url);
		}
	}

	/** STATE_UNCHANGED when the cached copy of url is current */
	public int getUpdateState(String url) {
		synchronized (current) {
			return current.contains(url) ? AppConstants.STATE_UNCHANGED : AppConstants.STATE_CHANGED;
		}
	}
}
