/*
 * Defines the callback type used by asynchronous loaders.
 */
package com.obvanex.appcloud.loader;

public final class LoadCallbacks {

	private LoadCallbacks() {
	}

	/** called on the main thread with the loaded object (null when loading failed) and the target */
	public interface OnLoaded {
		void onLoaded(Object result, Object target);
	}
}
