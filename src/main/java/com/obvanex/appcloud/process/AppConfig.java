/*
 * Loads the bundled config.json once per application into a map of its top-level keys, and exposes
 * typed getters over that map. Any missing key reads as an empty string, so derived addresses are
 * still built, only with empty parts. A config that does not parse leaves the map empty.
 */
package com.obvanex.appcloud.process;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 应用配置：来自打包的 assets/config.json
 */
public final class AppConfig {

	public static final String CONFIG_FILE = "config.json";

	private static AppConfig instance;

	private final Context context;

	/**
	 * Values are kept as parsed, such as String, Number, JSONObject or JSONArray, and are turned
	 * into text only when read.
	 */
	private final Map<String, Object> settings = new HashMap<String, Object>();

	private AppConfig(Context context) {
		this.context = context;
		JSONObject json = StyleJsonUtil.parseJson(ObjectStore.readAsset(context, CONFIG_FILE));
		if (json != null) {
			Iterator<?> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				// Only the top level is copied; nested objects stay JSONObject values.
				settings.put(key, json.opt(key));
			}
		}
	}

	public static synchronized AppConfig getInstance(Context context) {
		// one instance for the application (a new one only when the application is new)
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AppConfig(context.getApplicationContext());
		}
		return instance;
	}

	public Map<String, Object> getSettings() {
		// This returns the live map itself, so changes made through it are seen by every getter.
		return settings;
	}

	private String get(String key) {
		Object value = settings.get(key);
		return value == null ? "" : value.toString();
	}

	public String getServerUrl() {
		return get("server_url");
	}

	public String getAppId() {
		return get("app_id");
	}

	public String getAppKey() {
		return get("app_key");
	}

	public String getGlobalNodeUrl() {
		// With server_url S, app_key K and global_node N the result is S + NODE_PATH +
		// "appkey=K&node=N".
		return getServerUrl() + AppConstants.NODE_PATH + "appkey=" + getAppKey() + "&node=" + get("global_node");
	}

	public String getEntryHref() {
		return get("entry_href");
	}

	public String getVersionUrl() {
		return get("version_url");
	}

	public int getCacheMode() {
		Object value = settings.get("cache_mode");
		// Only a JSON number counts; a string such as "1" falls back to CACHE_MODE_DEFAULT.
		return value instanceof Number ? ((Number) value).intValue() : AppConstants.CACHE_MODE_DEFAULT;
	}
}
