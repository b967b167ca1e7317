/*
 * Holds the keys, url prefixes and type codes shared across the app, the globals filled in at
 * start (cache mode, screen size, current activity), and small helpers for colours, url checks and
 * redirect chasing. AppInitializer.init fills screenWidth, screenHeight and cacheMode, so code
 * that reads them must run after it. resolveNodeUrl makes network round trips through
 * NetworkUtil.open and blocks the calling thread.
 */
package com.obvanex.appcloud.process;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.net.NetworkUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 常量与工具方法
 */
public final class AppConstants {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_SINGLE_PIC = "single_pic";
	public static final String EXTRA_PIC_INDEX = "pic_index";

	public static final String ACTION_CLOSE_PREFIX = "com.obvanex.appcloud.CLOSE.";
	public static final String ACTION_AUDIO_PLAY = "com.obvanex.appcloud.AUDIO_PLAY";
	public static final String ACTION_AUDIO_PAUSE = "com.obvanex.appcloud.AUDIO_PAUSE";
	public static final String ACTION_AUDIO_NEXT = "com.obvanex.appcloud.AUDIO_NEXT";
	public static final String ACTION_AUDIO_PREV = "com.obvanex.appcloud.AUDIO_PREV";
	public static final String ACTION_VIDEO_ENTER = "com.obvanex.appcloud.VIDEO_ENTER";
	public static final String ACTION_VIDEO_EXIT = "com.obvanex.appcloud.VIDEO_EXIT";

	public static final String TARGET_NEW_PAGE = "newpage";
	public static final String TARGET_FRAME = "frame";
	public static final String TARGET_SELF = "self";
	public static final String TARGET_COLUMN = "column";
	public static final String TARGET_SETTINGS = "settings";
	public static final String TARGET_DIRECT = "direct";
	public static final String TARGET_DEFAULT = "default";
	public static final String TARGET_DOWNLOAD_MGR = "downloadmgr";

	public static final String PREFIX_LAYOUT = "layout://";
	public static final String PREFIX_UI_COMMAND = "ui://";
	public static final String PREFIX_EXTERNAL_VIEW = "view:";
	public static final String PREFIX_NEW_PAGE = "newpage:";
	public static final String PREFIX_TARGET_NEW_PAGE = "_newpage:";
	public static final String PREFIX_TARGET_FRAME = "_frame:";
	public static final String PREFIX_TARGET_SELF = "_self:";
	public static final String PREFIX_TARGET_COLUMN = "_column:";
	public static final String PREFIX_TARGET_SETTINGS = "_settings:";
	public static final String SCHEME_TEL = "tel:";
	public static final String SCHEME_SMS = "sms:";
	public static final String SCHEME_MAILTO = "mailto:";
	public static final String LOCAL_ICON_PREFIX = "local://";

	/** between the server address and the node query */
	public static final String NODE_PATH = "node?";
	public static final String PHOTO_ID_PARAM = "pid=";
	public static final String SINGLE_PIC_QUERY = "&single=1";

	public static final int CACHE_MODE_DEFAULT = 0;
	public static final int CACHE_MODE_SERVER_ONLY = 1;
	public static final int CACHE_MODE_CACHE_ONLY = 2;
	/**
	 * Written by AppInitializer.init from AppConfig and holds one of the three CACHE_MODE values.
	 * It stays CACHE_MODE_DEFAULT until then.
	 */
	public static int cacheMode = CACHE_MODE_DEFAULT;

	/** toolbars: consecutive, from SETTING to TOP */
	public static final int TYPE_TOOLBAR_SETTING = 1;
	public static final int TYPE_TOOLBAR_PICTURE = 2;
	public static final int TYPE_TOOLBAR_DOWNLOAD = 3;
	public static final int TYPE_TOOLBAR_ALL = 4;
	public static final int TYPE_TOOLBAR_TOP = 5;
	public static final int TYPE_SETTING_MENU = 6;
	public static final int TYPE_GALLERY = 7;
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_BG_IMAGE = 10;
	public static final int TYPE_MASK = 11;
	public static final int TYPE_WEBVIEW = 12;
	public static final int TYPE_ADSVIEW = 13;
	public static final int TYPE_CONFIG = 14;
	public static final int TYPE_COMMENT_BAR = 15;
	public static final int TYPE_DOWNLOADER = 16;
	public static final int SIMPLE_BUTTON = 20;

	/** the cached copy is current */
	public static final int STATE_UNCHANGED = 0;
	public static final int STATE_CHANGED = 1;

	/**
	 * volatile so a value set on the main thread is seen by background work such as
	 * DataCollector.start, which reaches the files folder through it. It is null until assigned.
	 */
	public static volatile AppcloudActivity currentActivity;
	/**
	 * Pixel sizes taken from the display metrics; both are 0 until AppInitializer.init runs.
	 */
	public static int screenWidth;
	public static int screenHeight;

	private AppConstants() {
	}

	/**
	 * "0xAARRGGBB" or "#RRGGBB"/"#AARRGGBB" to a colour; -2 when no usable colour is given.
	 */
	public static int parseColor(String color) {
		if (color == null) {
			return -2;
		}
		// Trimming first lets padded input pass. A 0x or 0X lead then becomes '#', so "0x80FF0000"
		// is parsed as "#80FF0000".
		String c = color.trim();
		if (c.startsWith("0x") || c.startsWith("0X")) {
			c = "#" + c.substring(2);
		}
		try {
			// Color.parseColor throws IllegalArgumentException for text it can't read, such as
			// "#12345", and the catch turns that into -2.
			return android.graphics.Color.parseColor(c);
		} catch (Exception e) {
			return -2;
		}
	}

	public static boolean isValidUrl(String url) {
		return url != null && url.trim().matches("(?i)(https?|file)://\\S+");
	}

	public static boolean isNumeric(String s) {
		// Digits only, with no sign or point: "42" passes, while "", "-1" and "4.2" fail.
		return s != null && s.matches("\\d+");
	}

	/**
	 * The address an http(s) url finally lands on after its redirects ("" when it can't be
	 * reached); other urls come back unchanged. Must run off the UI thread.
	 */
	public static String resolveNodeUrl(String url) {
		// Only http and https are followed; file urls and anything else come back exactly as
		// given.
		if (!url.matches("(?i)https?://.*")) {
			return url;
		}
		try {
			String current = url;
			// At most ten hops are made. After a tenth redirect the loop ends and returns that
			// last address without requesting it.
			for (int i = 0; i < 10; i++) {
				HttpURLConnection conn = NetworkUtil.open(current);
				// Redirects are turned off so that each Location header can be read and followed
				// by hand.
				conn.setInstanceFollowRedirects(false);
				int code = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				// A non-3xx answer, or a 3xx without a Location, ends the chase. Codes below 400
				// keep the current address, and 4xx or 5xx give "".
				if (code / 100 != 3 || location == null) {
					return code < 400 ? current : "";
				}
				current = new URL(new URL(current), location).toString();
			}
			return current;
		} catch (Exception e) {
			// Any I/O or url error, such as an unreachable host, gives "".
			return "";
		}
	}
}
