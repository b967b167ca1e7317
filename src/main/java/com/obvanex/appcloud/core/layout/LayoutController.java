/*
 * Routes a link to the right place in the window according to its target. The choices are a
 * bundled layout, node plus page, the page alone, the entry address, or a JavaScript callback. It
 * also owns this window's load notifier and task queue.
 */
package com.obvanex.appcloud.core.layout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.action.TaskQueue;
import com.obvanex.appcloud.core.control.LoadNotifier;
import com.obvanex.appcloud.core.dialog.DialogHelper;

/**
 * 窗口的页面控制：按链接的目标打开节点与页面
 */
public final class LayoutController {

	public final LoadNotifier loadNotifier = new LoadNotifier();

	public final TaskQueue taskQueue = new TaskQueue();

	private final AppcloudActivity activity;

	public LayoutController(AppcloudActivity activity) {
		this.activity = activity;
	}

	/** a PREFIX_LAYOUT address: the bundled layout it names */
	public void handleLayoutHref(String href) {
		// No callback is passed, so only the node opens and no page is loaded afterwards.
		activity.settings.openNode(href, null);
	}

	/** node and page in this window */
	public void openInSelf(String href) {
		// Goes through WebLayout.loadUrl, so the node opens first and the page is pushed on the
		// window's stack.
		activity.webLayout.loadUrl(href);
	}

	/** the page only; the layout stays */
	public void openInFrame(String href) {
		// Loads straight into the WebView, so no node opens and the stack does not change.
		activity.webLayout.webView.loadUrl(href);
	}

	/** the entry address, once the global node is applied */
	public void loadEntry(String href) {
		// Hands the address to the launcher, which picks the handling for it.
		activity.launcher.handleHref(href);
	}

	/** applies the current styles again */
	public void refresh() {
		activity.settings.nodeRenderer.refreshViews();
	}

	/** runs the page's JavaScript function of that name */
	public void runCallback(String name) {
		DialogHelper.getInstance(activity);
		DialogHelper.runJavascript(name);
	}
}
