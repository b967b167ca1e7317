/*
 * Stand-in for an analytics SDK's session calls (the SDK itself is not available here).
 * a(Context) marks a pause, b(Context) a resume; both only log.
 */
package com.b.a;

import android.content.Context;
import android.util.Log;

public final class a {

	private a() {
	}

	public static void a(Context context) {
		Log.d("analytics-stand-in", "pause " + context.getClass().getSimpleName());
	}

	public static void b(Context context) {
		Log.d("analytics-stand-in", "resume " + context.getClass().getSimpleName());
	}
}
