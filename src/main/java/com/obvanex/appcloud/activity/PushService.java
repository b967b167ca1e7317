/*
 * Starts a service that only logs that it started and keeps running; start() is the entry point,
 * and onBind returns null, so nothing can bind to it.
 */
package com.obvanex.appcloud.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 推送服务。这里没有推送服务器：服务只是启动并保持运行
 */
public class PushService extends Service {

	public static void start(Context context) {
		context.startService(new Intent(context, PushService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("PushService", "started");
		// START_STICKY asks the system to recreate the service after it is killed, calling this
		// method again, possibly with a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
