/*
 * Moves back and forward within one window using its page stack. Going back reloads the previous
 * page and its node, and leaves the window once the stack is empty; opening a link hands it to the
 * launcher with its target.
 */
package com.obvanex.appcloud.core.appui.clazz;

import com.obvanex.appcloud.activity.AppcloudActivity;

/**
 * 窗口内的前进与后退
 */
public final class Navigator extends BaseModule {

	public Navigator(AppcloudActivity activity) {
		super(activity);
	}

	/** the previous page of this window with its node; the window closes at the first */
	public void goBack() {
		// back() drops the current entry first. With a stack of [A, B] it returns A; with [A] it
		// returns null and the window is left.
		String previous = activity.webLayout.pageStack.back();
		if (previous != null) {
			// reloadUrl does not push, so the page already on the stack is not added a second
			// time.
			activity.webLayout.reloadUrl(previous);
		} else {
			activity.goBackToWindow();
		}
	}

	public void goBackToWindow() {
		activity.webLayout.pageStack.clear();
	}

	public void open(String href, String target) {
		activity.launcher.dispatch(href, target);
	}
}
