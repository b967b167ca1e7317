/*
 * Has two entry points. open() turns a {href, target} JSON into a dispatch on the activity's
 * launcher, and PageBridge exposes methods to page scripts. Each bridge method goes through onUi,
 * which wraps a named call in a FutureTask, runs it on the UI thread and blocks the caller until
 * it finishes. run() then maps the name to the renderer, the launcher, the activity or the
 * download list.
 */
package com.obvanex.appcloud.core.appui.api;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.core.appui.clazz.BaseModule;
import com.obvanex.appcloud.core.appui.clazz.lyric.DownloadItem;
import com.obvanex.appcloud.process.LayoutStyleManager;
import com.obvanex.appcloud.process.StyleJsonUtil;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 打开链接：{href, target}；页面脚本的接口 PageBridge 也在这里
 */
public final class Web_API extends BaseModule {

	public Web_API(AppcloudActivity activity) {
		super(activity);
	}

	public void open(String json) {
		JSONObject link = StyleJsonUtil.parseJson(json);
		// A null parse result is ignored; a missing href or target is passed on as null.
		if (link != null) {
			activity.launcher.dispatch(StyleJsonUtil.getString(link, "href", null),
					StyleJsonUtil.getString(link, "target", null));
		}
	}

	/**
	 * 页面脚本的接口 "webApi"：每个调用在界面线程上执行
	 */
	public static final class PageBridge {

		private final AppcloudActivity activity;

		public PageBridge(AppcloudActivity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void loadContent(String json) {
			onUi("loadContent", json, null);
		}

		@JavascriptInterface
		public void loadAttributes(String json) {
			onUi("loadAttributes", json, null);
		}

		@JavascriptInterface
		public String buildJsCallbackParams(String json) {
			return onUi("buildJsCallbackParams", json, null);
		}

		@JavascriptInterface
		public void updatePlayerStyle(String json) {
			onUi("updatePlayerStyle", json, null);
		}

		@JavascriptInterface
		public void openNodeActivityForResult(String href, String target) {
			onUi("openNodeActivityForResult", href, target);
		}

		@JavascriptInterface
		public void exitWithNotice(String notice) {
			onUi("exitWithNotice", notice, null);
		}

		/** [{id, title, artist, status, downloadedSize, totalSize}] */
		@JavascriptInterface
		public String getDownloadItems() {
			return onUi("getDownloadItems", null, null);
		}

		@JavascriptInterface
		public void deleteItem(String id) {
			onUi("deleteItem", id, null);
		}

		/**
		 * JavaScript interface calls arrive on a background thread, which blocks on task.get();
		 * any exception from run, such as malformed JSON, is logged and returned as null, so void
		 * calls fail silently.
		 */
		private String onUi(final String call, final String arg, final String target) {
			FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
				@Override
				public String call() throws Exception {
					return run(call, arg, target);
				}
			});
			// runOnUiThread runs the task immediately when called on the UI thread, so get() does
			// not wait forever in that case.
			activity.runOnUiThread(task);
			try {
				return task.get();
			} catch (Exception e) {
				Log.w("Web_API", "page call failed: " + call, e);
				return null;
			}
		}

		private String run(String call, String arg, String target) throws Exception {
			// The renderer is read on every call, so the current renderer is used.
			LayoutStyleManager renderer = activity.settings.nodeRenderer;
			if (call.equals("loadContent")) {
				// new JSONArray throws on malformed input, and onUi catches the exception.
				renderer.loadContent(new JSONArray(arg));
			} else if (call.equals("loadAttributes")) {
				renderer.loadAttributes(new JSONArray(arg));
			} else if (call.equals("buildJsCallbackParams")) {
				return renderer.buildJsCallbackParams(StyleJsonUtil.parseJson(arg));
			} else if (call.equals("updatePlayerStyle")) {
				// This is a static call, not a call on the renderer.
				LayoutStyleManager.updatePlayerStyle(StyleJsonUtil.parseJson(arg));
			} else if (call.equals("openNodeActivityForResult")) {
				activity.launcher.openNodeActivityForResult(arg, target);
			} else if (call.equals("exitWithNotice")) {
				activity.exitWithNotice(arg);
			} else if (call.equals("deleteItem")) {
				activity.uiHolder.deleteDownload(arg);
			} else if (call.equals("getDownloadItems")) {
				JSONArray list = new JSONArray();
				List<DownloadItem> items = DownloadMgrService.getDownloadItems();
				for (int i = 0; items != null && i < items.size(); i++) {
					DownloadItem item = items.get(i);
					// Each item becomes one JSON object in the shape described for
					// getDownloadItems; a null list gives "[]".
					list.put(new JSONObject().put("id", item.getId()).put("title", item.getTitle())
							.put("artist", item.getArtist()).put("status", item.getStatus())
							.put("downloadedSize", item.getDownloadedSize()).put("totalSize", item.getTotalSize()));
				}
				return list.toString();
			}
			// All calls except getDownloadItems and buildJsCallbackParams return null.
			return null;
		}
	}
}
