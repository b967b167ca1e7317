/*
 * Pulls the appkey value out of a url's query string.
 */
package com.obvanex.appcloud.process;

public final class UrlUtil {

	public static final String APP_KEY_PARAM = "appkey";

	private UrlUtil() {
	}

	/** the appkey parameter of a node address, null without one */
	public static String extractAppKey(String url) {
		if (url == null || url.indexOf('?') < 0) {
			return null;
		}
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			// The name matches in any case and the first match wins:
			// "node?a=1&AppKey=k1&appkey=k2" gives "k1". The value is not decoded, and "appkey="
			// gives "".
			if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(APP_KEY_PARAM)) {
				return pair.substring(eq + 1);
			}
		}
		return null;
	}
}
