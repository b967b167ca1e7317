/*
 * Notifies a single registered listener once, when loading finishes, and then forgets it.
 */
package com.obvanex.appcloud.core.control;

/**
 * 页面加载完成时通知一次监听者，然后丢弃它
 */
public final class LoadNotifier {

	public interface Listener {
		void onLoaded();
	}

	private Listener listener;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void notifyLoaded() {
		Listener l = listener;
		// The listener is cleared before it is called, so a listener set inside onLoaded survives
		// for the next load.
		listener = null;
		if (l != null) {
			l.onLoaded();
		}
	}
}
