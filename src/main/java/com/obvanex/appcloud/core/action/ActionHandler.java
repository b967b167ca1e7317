/*
 * Holds one optional callback and runs it on perform(); a later setCallback replaces the earlier
 * callback.
 */
package com.obvanex.appcloud.core.action;

/**
 * 点击动作：perform 调用设置的回调
 */
public final class ActionHandler {

	public interface Callback {
		void onAction();
	}

	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Does nothing when no callback is set.
	 */
	public void perform() {
		if (callback != null) {
			callback.onAction();
		}
	}
}
