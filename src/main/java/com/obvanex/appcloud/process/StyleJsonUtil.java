/*
 * Reads typed values out of org.json objects and arrays. The caller's default is returned when the
 * object is null, the key is missing, or the key holds JSON null. The opt overloads forward to the
 * get methods, chosen by the type of the default.
 */
package com.obvanex.appcloud.process;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 读取工具：缺少或类型不符时返回默认值
 */
public final class StyleJsonUtil {

	private StyleJsonUtil() {
	}

	/** null when the text is not a JSON object */
	public static JSONObject parseJson(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean has(JSONObject obj, String key) {
		// JSON null counts as missing: for {"a":null}, getString(obj, "a", "x") gives "x".
		return obj != null && obj.has(key) && !obj.isNull(key);
	}

	public static int getInt(JSONObject obj, String key, int defaultValue) {
		// optInt also converts numbers and numeric strings: "12" gives 12 and 3.9 gives 3. A
		// non-number such as "abc" falls back to defaultValue.
		return has(obj, key) ? obj.optInt(key, defaultValue) : defaultValue;
	}

	public static String getString(JSONObject obj, String key, String defaultValue) {
		return has(obj, key) ? obj.optString(key, defaultValue) : defaultValue;
	}

	public static float getFloat(JSONObject obj, String key, float defaultValue) {
		// The double is narrowed to float, so precision beyond float is lost.
		return has(obj, key) ? (float) obj.optDouble(key, defaultValue) : defaultValue;
	}

	public static JSONObject getObject(JSONObject obj, String key) {
		// A key holding something other than an object gives null.
		return has(obj, key) ? obj.optJSONObject(key) : null;
	}

	public static JSONObject getObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	public static JSONArray getArray(JSONObject obj, String key) {
		return getArray(obj, key, null);
	}

	public static JSONArray getArray(JSONObject obj, String key, JSONArray defaultValue) {
		// A value that is not an array falls back to defaultValue, just like a missing key.
		JSONArray array = has(obj, key) ? obj.optJSONArray(key) : null;
		return array == null ? defaultValue : array;
	}

	public static boolean opt(JSONObject obj, String key, boolean defaultValue) {
		return has(obj, key) ? obj.optBoolean(key, defaultValue) : defaultValue;
	}

	public static int opt(JSONObject obj, String key, int defaultValue) {
		return getInt(obj, key, defaultValue);
	}

	public static String opt(JSONObject obj, String key, String defaultValue) {
		return getString(obj, key, defaultValue);
	}

	public static JSONArray opt(JSONObject obj, String key, JSONArray defaultValue) {
		return getArray(obj, key, defaultValue);
	}

	public static float optFloat(JSONArray array, int index) {
		// Unlike the methods above, this needs a non-null array. A missing or non-numeric entry
		// gives 0.
		return (float) array.optDouble(index, 0);
	}

	public static int optInt(JSONArray array, int index, int defaultValue) {
		return array.optInt(index, defaultValue);
	}

	public static String firstString(JSONArray array) {
		// An empty array or a null first entry gives null. A first entry that is not a string
		// comes back as its text, so 5 gives "5".
		return array.length() == 0 || array.isNull(0) ? null : array.optString(0);
	}

	/** null for a null array */
	public static int[] toIntArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		int[] values = new int[array.length()];
		for (int i = 0; i < values.length; i++) {
			// Entries that are not numbers become 0, so [1,"x",3] gives {1,0,3}.
			values[i] = array.optInt(i);
		}
		return values;
	}
}
