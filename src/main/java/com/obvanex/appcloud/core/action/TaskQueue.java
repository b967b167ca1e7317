/*
 * Runs tasks on the main thread in the order they are enqueued, posting each one as its own
 * message.
 */
package com.obvanex.appcloud.core.action;

import android.os.Handler;
import android.os.Looper;

/**
 * 任务队列：按加入的顺序在主线程执行
 */
public final class TaskQueue {

	public interface Task {
		void run();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Returns at once; the task runs later on the main thread, even when enqueue is called from
	 * that thread.
	 */
	public void enqueue(final Task task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				task.run();
			}
		});
	}
}
