/*
 * Stand-in for a music SDK (not available here): endComputeMediaFlux closes the SDK's media
 * traffic count when the app exits; here it only logs.
 */
package com.imusic.imuapp.sdk;

import android.content.Context;
import android.util.Log;

public final class UserApi {

	private UserApi() {
	}

	public static void endComputeMediaFlux(Context context) {
		Log.d("music-sdk-stand-in", "endComputeMediaFlux");
	}
}
