/*
 * Hosts the window's WebView and opens each address in two steps: the node (layout) for the
 * address first, and the page only once that node's callback fires. A PageStack records the pages
 * opened in the window for going back. An ErrorView shows the bundled error page through the same
 * web client.
 */
package com.obvanex.appcloud.core.layout;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obvanex.appcloud.activity.AppWebClient;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.Web_API;
import com.obvanex.appcloud.process.AppConfig;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.NodeProcesser;
import com.obvanex.appcloud.process.StyleJsonUtil;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * 主网页区域：先打开页面的节点（布局），再在 WebView 中加载页面
 */
public final class WebLayout extends FrameLayout {

	public final WebView webView;

	public final PageStack pageStack = new PageStack();

	public final ErrorView errorView = new ErrorView();

	private final AppcloudActivity activity;

	private final AppWebClient client;

	public WebLayout(AppcloudActivity activity) {
		super(activity);
		this.activity = activity;
		webView = new WebView(activity);
		// Pages need JavaScript enabled for the "webApi" bridge added below to be callable.
		webView.getSettings().setJavaScriptEnabled(true);
		client = new AppWebClient(activity);
		webView.setWebViewClient(client);
		webView.addJavascriptInterface(new Web_API.PageBridge(activity), "webApi");
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** opens the page's node, then the page; the page goes on this window's stack */
	public void loadUrl(String url) {
		// A javascript: address runs in the current page; it opens no node and is never pushed on
		// the stack.
		if (url != null && url.trim().toLowerCase().startsWith("javascript:")) {
			webView.loadUrl(url);
			return;
		}
		// A null address is not pushed but still goes to reloadUrl, which then opens the node
		// only.
		if (url != null) {
			pageStack.push(url);
		}
		reloadUrl(url);
	}

	/** the page's node again, then the page */
	public void reloadUrl(final String url) {
		// The page loads only inside the node callback, so the layout is in place before the page
		// appears.
		activity.settings.openNode(url, new NodeProcesser.Callback() {
			@Override
			public void onComplete() {
				// A null or blank address loads no page.
				if (url != null && url.trim().length() > 0) {
					webView.loadUrl(url);
				}
			}
		});
	}

	/** the layout's "webview" style */
	public void set(String style) {
		JSONObject json = StyleJsonUtil.parseJson(style);
		if (json == null) {
			return;
		}
		// The view is visible unless the style sets "visible" to false.
		setVisibility(StyleJsonUtil.opt(json, "visible", true) ? VISIBLE : GONE);
		int color = AppConstants.parseColor(StyleJsonUtil.getString(json, "bgColor", null));
		// -2 marks a missing or unusable bgColor, and the WebView's background is then left
		// unchanged.
		if (color != -2) {
			webView.setBackgroundColor(color);
		}
	}

	/** the pages opened in this window, newest last */
	public final class PageStack {

		private final LinkedList<String> pages = new LinkedList<String>();

		public void push(String url) {
			// An address equal to the newest entry is skipped. Pushing A, A gives [A], while A, B,
			// A gives [A, B, A].
			if (pages.isEmpty() || !url.equals(pages.getLast())) {
				pages.addLast(url);
			}
		}

		/** drops the current page and returns the one before it, null when there is none */
		public String back() {
			// [A, B, C] becomes [A, B] and returns B; [A] becomes [] and returns null; an empty
			// stack stays empty and returns null.
			if (!pages.isEmpty()) {
				pages.removeLast();
			}
			return pages.isEmpty() ? null : pages.getLast();
		}

		public void clear() {
			pages.clear();
		}

		/**
		 * Clears the history and stops any page still loading in this window's WebView.
		 */
		public void release(AppcloudActivity owner) {
			clear();
			webView.stopLoading();
		}
	}

	/** the bundled error page, with its errHelper bridge retrying the entry address */
	public final class ErrorView {

		public void show(AppcloudActivity owner) {
			// The start animation is stopped first so that it does not cover the error page. The
			// entry address is passed as the failing URL, which is what a retry will load.
			owner.uiHolder.loadingView.stopStartAnim();
			client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "network unavailable",
					AppConfig.getInstance(owner).getEntryHref());
		}
	}
}
