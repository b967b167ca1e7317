/*
 * Builds the window's fixed UI inside activity.mainLayout and routes named commands. The
 * constructor stacks the views in z order: the background at the bottom, then the top toolbar, a
 * vertical strip of bars at the bottom, the menu, the gallery and, on top, the loading view. The
 * web layout is fitted between the top toolbar and the bottom strip. Download actions bind
 * DownloadMgrService on first use and keep the binding in downloadService for later calls.
 * refreshLayout hides the styled parts so that the next styling pass decides what is shown.
 */
package com.obvanex.appcloud.core.appui.clazz;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.api.ToolPanelAPI;
import com.obvanex.appcloud.core.appui.api.Video_API;
import com.obvanex.appcloud.core.appui.api.Web_API;
import com.obvanex.appcloud.core.appui.beans.SongItem;
import com.obvanex.appcloud.core.appui.clazz.lyric.DownloadItem;
import com.obvanex.appcloud.core.dialog.ShowDialogHandler;
import com.obvanex.appcloud.core.dialog.TipToast;
import com.obvanex.appcloud.core.layout.MenuLayout;

/**
 * 窗口的界面：在 MainLayout 中加入工具栏、背景、播放条等控件，并处理 ui:// 命令
 */
public final class AppUi {

	private final AppcloudActivity activity;

	public final Navigator navigator;
	public final LoadingView loadingView;
	public final VersionChecker versionChecker;
	public final AppInfo appInfo;
	public final Gallery_API galleryApi;
	public final Video_API videoApi;
	public final Audio_API audioApi;
	public final Web_API webApi;
	public final BackgroundView backgroundView;
	public final BarView adsView;
	public final BarView commentBar;
	public final BarView downloaderView;
	public final MenuLayout settingToolbar;
	/** the setting toolbar, which the menu key pops up */
	public final MenuLayout popupMenu;
	public final ToolPanelAPI pictureToolbar;
	public final ToolPanelAPI downloadToolbar;
	public final ToolPanelAPI allToolbar;
	public final ToolPanelAPI topToolbar;
	/** the column pages: the top toolbar and the "all" toolbar */
	public final ToolPanelAPI componentsUi;
	public final ToolPanelAPI appsUi;

	private DownloadMgrService downloadService;

	public AppUi(AppcloudActivity activity) {
		this.activity = activity;
		navigator = new Navigator(activity);
		versionChecker = new VersionChecker(activity);
		appInfo = new AppInfo(activity);
		webApi = new Web_API(activity);
		videoApi = new Video_API(activity);

		RelativeLayout root = activity.mainLayout;
		backgroundView = new BackgroundView(activity);
		// Index 0 puts the background behind every view already in the root.
		root.addView(backgroundView, 0, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		topToolbar = new ToolPanelAPI(activity, true);
		// The web layout needs this id to be placed below the toolbar; generateViewId gives an id
		// that does not clash with other generated ids.
		topToolbar.setId(View.generateViewId());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		root.addView(topToolbar, params);

		LinearLayout bottom = new LinearLayout(activity);
		bottom.setOrientation(LinearLayout.VERTICAL);
		bottom.setId(View.generateViewId());
		params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(bottom, params);
		audioApi = new Audio_API(activity);
		commentBar = new BarView(activity);
		downloaderView = new BarView(activity);
		adsView = new BarView(activity);
		pictureToolbar = new ToolPanelAPI(activity, false);
		downloadToolbar = new ToolPanelAPI(activity, false);
		allToolbar = new ToolPanelAPI(activity, true);
		// The order of this array sets the order of the bars in the strip from top to bottom, with
		// the audio bar first.
		View[] bars = { audioApi, commentBar, downloaderView, adsView, pictureToolbar, downloadToolbar, allToolbar };
		for (View bar : bars) {
			bottom.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		}

		params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, topToolbar.getId());
		params.addRule(RelativeLayout.ABOVE, bottom.getId());
		// Fits the web content between the top toolbar and the bottom strip, so neither bar covers
		// it when shown.
		activity.mainLayout.webLayout.setLayoutParams(params);

		settingToolbar = new MenuLayout(activity);
		// popupMenu and settingToolbar are the same object, as are componentsUi and topToolbar,
		// and appsUi and allToolbar below.
		popupMenu = settingToolbar;
		params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		// Sits directly above the bottom strip.
		params.addRule(RelativeLayout.ABOVE, bottom.getId());
		root.addView(settingToolbar, params);

		galleryApi = new Gallery_API(activity);
		// Added after the bars so that the gallery, and then the loading view, draw over
		// everything else.
		root.addView(galleryApi, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		loadingView = new LoadingView(activity);
		root.addView(loadingView, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		componentsUi = topToolbar;
		appsUi = allToolbar;

		downloaderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, so the song current at that moment is downloaded; with no
				// current song the click does nothing.
				final DownloadItem song = audioApi.getCurrentSong();
				if (song != null) {
					withDownloadService(new Runnable() {
						@Override
						public void run() {
							downloadService.addToDownloadList(song, true);
						}
					});
				}
			}
		});
	}

	/** drops the song with that id from the download list, with its file */
	public void deleteDownload(final String id) {
		withDownloadService(new Runnable() {
			@Override
			public void run() {
				// Only the id is filled in; SongItem equality uses the id alone.
				downloadService.deleteItem(new SongItem(id, null, null, null));
			}
		});
	}

	/** runs the task on the download service, binding it first */
	private void withDownloadService(final Runnable task) {
		// After the first bind, tasks run immediately on the cached service.
		if (downloadService != null) {
			task.run();
			return;
		}
		// The bind is asynchronous, and the task runs in onServiceConnected; two calls made before
		// the connection each start their own bind, and each runs its own task.
		activity.bindService(new Intent(activity, DownloadMgrService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				downloadService = ((DownloadMgrService.DownloadBinder) binder).getService();
				task.run();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, the next call binds again.
				downloadService = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/** hides what the layout must show again, before the styles are applied */
	public void refreshLayout() {
		View[] parts = { topToolbar, pictureToolbar, downloadToolbar, allToolbar, settingToolbar, commentBar,
				downloaderView, audioApi };
		for (View part : parts) {
			part.setVisibility(View.GONE);
		}
		// The web content is made visible even though the bars around it are hidden.
		activity.webLayout.setVisibility(View.VISIBLE);
		// Requests a new layout pass so the space of the hidden bars goes to the web layout.
		activity.mainLayout.requestLayout();
	}

	/** name?json: tip, showdialog or video */
	public void handleCommand(String command) {
		// Splits at the first '?': "tip?{...}" gives the name tip and the JSON after the '?',
		// while "video" with no '?' gets "{}".
		int q = command.indexOf('?');
		String name = q < 0 ? command : command.substring(0, q);
		String json = q < 0 ? "{}" : command.substring(q + 1);
		if (name.equalsIgnoreCase(TipToast.NAME)) {
			new TipToast(activity).showTipFromJson(json);
		} else if (name.equalsIgnoreCase(ShowDialogHandler.NAME)) {
			new ShowDialogHandler(activity).showFromJson(json);
		} else if (name.equalsIgnoreCase(Video_API.NAME)) {
			videoApi.showFromJson(json);
		} else {
			// Unknown names are only logged.
			Log.w("AppUi", "unknown command: " + command);
		}
	}
}
