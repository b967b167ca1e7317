/*
 * Provides network helpers: a connectivity check, and the one way this code opens HTTP
 * connections.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtil {

	private NetworkUtil() {
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing connectivity service or no active network both count as unavailable.
		return info != null && info.isConnected();
	}

	/** an HTTP connection to url with the app's time-outs */
	public static HttpURLConnection open(String url) throws IOException {
		// Only http and https addresses give an HttpURLConnection; any other scheme makes this
		// cast throw. No request is sent until a caller reads the response.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// A 15-second limit applies both to connecting and to each read.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		return conn;
	}
}
