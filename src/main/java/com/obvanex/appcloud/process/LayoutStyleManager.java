/*
 * Turns JSON layout descriptions into style holders keyed by integer component type, and pushes
 * those styles onto the activity's toolbars, gallery, background, web layout, media players, ads,
 * comment bar and downloader views. Two maps are kept. A static one is rebuilt from scratch by
 * applyLayout. An instance one is replaced with the result of an asynchronous StyleLoadTask by
 * loadLayout and loadAttributes before new JSON is merged into it. Merging keeps incoming keys
 * over existing ones, and a component missing from a layout is usually dropped or marked
 * invisible. Readers get cloned copies through getStyles and getCurrentStyles, built under the
 * lock that applyLayout and loadLayout also take.
 */
package com.obvanex.appcloud.process;

import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.BaseToolbarAPI;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.api.SideMenuAPI;
import com.obvanex.appcloud.core.appui.api.ToolPanelAPI;
import com.obvanex.appcloud.core.appui.beans.LayoutBean;
import com.obvanex.appcloud.core.appui.clazz.ActivityResultListener;
import com.obvanex.appcloud.core.appui.clazz.AppUi;
import com.obvanex.appcloud.core.layout.LayoutLoader;
import com.obvanex.appcloud.core.layout.MenuLayout;
import com.obvanex.appcloud.core.layout.VideoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 样式管理器
 */

public final class LayoutStyleManager {

	/**
	 * Host activity; its uiHolder, webLayout, settings and destroyed flag are used to reach views
	 * and to ignore task results once it is destroyed.
	 */
	AppcloudActivity activity;
	/**
	 * Taken from activity.uiHolder at construction; refreshViews and getToolView reach views
	 * through it, while other methods read activity.uiHolder directly.
	 */
	AppUi layoutUi;
	/**
	 * Static, so shared by every instance; only applyLayout rebuilds it, and only getStyles and
	 * updatePlayerStyle read it, while refreshViews works from the instance map.
	 */
	private static Map<Integer, ViewStyleHolder> styleMap = new HashMap<Integer, ViewStyleHolder>(); 
	
	
	
	/**
	 * Top-level keys of a layout JSON object; attributesKey is also the wrapper key under which
	 * playlists, ads and downloader styles are nested.
	 */
	public static String attributesKey = "attributes";//组件属性
	public static String buttonKey = "button";//按钮
	public static String toolbarKey = "toolbar";//工具栏
	public static String contentKey = "content";//内容
	public static String labelKey = "label";//标题
	public static String audioKey = "audio";//音乐
	public static String galleryKey = "gallery";//看图
	public static String bgImageKey = "bgimage";//背景图片
	public static String maskKey = "mask";//背景遮罩
	public static String webViewKey = "webview";//主页面
	public static String adsViewKey = "adsview";//广告
	public static String videoKey = "video";//看视频
	public static String configKey = "config";//组件全局配置
	/**
	 * Read only from the existing video style: when a layout has no video entry, a true value here
	 * hides the video style instead of removing it.
	 */
	private static String singletonKey = "singleton";//单例，单例的不做删除，只做隐藏
	public static String slideKey = "slide";//滑动导航栏
	public static String commentBarKey = "commentBar";//评论栏
	public static String downloaderViewKey = "downloaderview";//下载栏
	
	
	/**
	 * Instance map read by refreshViews and the toolbar code; loadLayout and loadAttributes
	 * replace this reference with the map their task produced.
	 */
	private Map<Integer, ViewStyleHolder> styles = new HashMap<Integer, ViewStyleHolder>();
	/**
	 * Points at this instance, so the synchronized blocks lock on the manager object itself.
	 */
	private LayoutStyleManager lock = this;
	/**
	 * Latest load task; each load method cancels it, with interruption allowed, before starting
	 * its own.
	 */
	private StyleLoadTask loadTask = null;
	

	public LayoutStyleManager(AppcloudActivity activity) {
		this.activity = activity;
		this.layoutUi = activity.uiHolder;
	}
	
	private static final String logTag = "LayoutStyle";
	
	/**
	 * 配置样式文件
	 * @param layoutBean
	 */
	public final void applyLayout(final LayoutBean layoutBean) {
		// Null beans are ignored; otherwise the static map is cleared and rebuilt from this one
		// layout while holding the lock, so getStyles cannot copy a half-cleared map.
		if(layoutBean != null) {
			synchronized (lock) {
				styleMap.clear();
				mergeLayout(styleMap, layoutBean);
			}
		}
	}

	/**
	 * 加载新的样式文件到styles
	 * @param lb
	 */
	public final void loadLayout(final LayoutBean lb) {
		
		// Cancels any pending load, including one started by loadAttributes or loadContent, since
		// all three share this field.
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Progress moves to 90 here and to 100 once the task delivers, then the start animation
		// stops before the views are refreshed.
		activity.uiHolder.loadingView.setProgress(90);
		
		// The listener ignores a null result or a destroyed activity; otherwise, under the lock,
		// the task's map becomes the instance map, this bean is merged on top of it, and all views
		// are refreshed.
		loadTask = new StyleLoadTask(0, this, new StyleLoadTask.StyleLoadListener() {
			@Override
			public void onLoaded(Object obj) {
				if(obj != null && !activity.destroyed) {
					synchronized (lock) {
						styles = (Map<Integer, ViewStyleHolder>) obj;
						
						//刷新控件
						activity.uiHolder.loadingView.setProgress(100);
						mergeLayout(styles, lb);
						
						activity.uiHolder.loadingView.stopStartAnim();
						refreshViews();
					}
				}
			}
		});
		loadTask.execute();
	}
	
	
	/**
	 * 刷新全部控件
	 */
	public final void refreshViews() {
		
		//强制刷新layout
		
		activity.runOnUiThread(new Runnable(){

			// Widget updates in this method are posted with runOnUiThread, except the toolbar
			// pass, the web layout and the video playlist, which run on the calling thread.
			@Override
			public void run() {
				layoutUi.refreshLayout();
			}
			
		});
		
		//工具栏
		applyToolbarStyle();
		//画廊
		if(styles.containsKey(AppConstants.TYPE_GALLERY)) {
			
			// Only the gallery style is sent, serialised as a string; with no gallery entry the
			// gallery is not called at all.
			final ViewStyleHolder gvs = styles.get(AppConstants.TYPE_GALLERY);
			final Gallery_API gapi = layoutUi.galleryApi;
			final JSONObject style = gvs.getStyle();
			
			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					gapi.setStyle(style.toString());
				}
				
			});
		}
		//背景图片与遮罩
		ViewStyleHolder bgViewStyleHolder = null;
		if(styles.containsKey(AppConstants.TYPE_BG_IMAGE)) {
			bgViewStyleHolder = styles.get(AppConstants.TYPE_BG_IMAGE);
		}
		ViewStyleHolder maskViewStyleHolder = null;
		if(styles.containsKey(AppConstants.TYPE_MASK)) {
			maskViewStyleHolder= styles.get(AppConstants.TYPE_MASK);
		}
		JSONObject bgImageStyle = null;
		JSONObject maskStyle = null;
		
		if(bgViewStyleHolder != null) {
			bgImageStyle = bgViewStyleHolder.getStyle();
		}
		if(maskViewStyleHolder != null) {
			maskStyle = maskViewStyleHolder.getStyle();
		}
		// Background image and mask styles are flattened into one object, mask keys written
		// second, so on a shared key such as visible the mask value wins. For example {bgimage:u,
		// visible:true} and {mask:m, visible:true} give {bgimage:u, mask:m, visible:true}; with
		// neither entry the background gets an empty object.
		final JSONObject tempJsonObject = new JSONObject();
		if(bgImageStyle != null) {
			JSONArray names = bgImageStyle.names();
			for (int i = 0; i < names.length(); i++) {
				try {
					tempJsonObject.put(names.getString(i), bgImageStyle.get(names.getString(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if(maskStyle != null) {
			JSONArray names = maskStyle.names();
			for (int i = 0; i < names.length(); i++) {
				try {
					tempJsonObject.put(names.getString(i), maskStyle.get(names.getString(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				layoutUi.backgroundView.setBackground(tempJsonObject.toString());
			}
			
		});
		
		
		
		//主页面
		if(styles.containsKey(AppConstants.TYPE_WEBVIEW)) {
			ViewStyleHolder vsh = styles.get(AppConstants.TYPE_WEBVIEW);
			JSONObject style = vsh.getStyle();
			// Passed straight to webLayout as a string on the calling thread.
			activity.webLayout.set(style.toString());
		}
		//视频
		if(styles.containsKey(AppConstants.TYPE_VIDEO)) {
			ViewStyleHolder vsh = styles.get(AppConstants.TYPE_VIDEO);
			// Only the playlist is forwarded; the video style itself is not applied here.
			VideoManager.setPlaylist(vsh.getPlaylist());
		}
		//音乐
		final Audio_API api = activity.uiHolder.audioApi;
		if(styles.containsKey(AppConstants.TYPE_AUDIO)) {
			
			ViewStyleHolder vsh = styles.get(AppConstants.TYPE_AUDIO);
			final JSONObject style = vsh.getStyle();
			final JSONObject playlist = vsh.getPlaylist();
			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					
					// The style is always applied, but the playlist only fills an empty player, so
					// a refresh does not replace a loaded playlist. The array is read from the
					// attributes key of the playlist object that mergeLayout built from the audio
					// content.
					api.setStyle(style);
					if(playlist != null ) {
						if(api.getPlaylistSize() <= 0) {
							JSONArray playArray = StyleJsonUtil.getArray(playlist, attributesKey, null);
							api.setPlaylistAuto(playArray);
						}
					}
				}
				
			});
		}
		//广告
		Log.i(logTag, "start setAds");
		if(styles.containsKey(AppConstants.TYPE_ADSVIEW)) {
			// Only the nested attributes object is passed; a layout without ads explicitly hides
			// the ads view instead of leaving it as it was.
			final JSONObject adsStyle = StyleJsonUtil.getObject(styles.get(AppConstants.TYPE_ADSVIEW).getStyle(), attributesKey);
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					activity.uiHolder.adsView.setAttribute(adsStyle);
				}
				
			});
		} else {
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					activity.uiHolder.adsView.hideAdsView();
				}
			});
		}
		//评论框
		if(styles.containsKey(AppConstants.TYPE_COMMENT_BAR)) {
			// mergeLayout stores this style wrapped under commentBarKey, so it is unwrapped with
			// the same key; unlike ads, nothing is called when the entry is absent.
			final JSONObject commentStyle = StyleJsonUtil.getObject(styles.get(AppConstants.TYPE_COMMENT_BAR).getStyle(), commentBarKey);
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					activity.uiHolder.commentBar.setAttribute(commentStyle);
				}
				
			});
		}
		//下载图标
		Log.i(logTag, "start setDownloaderView");
		if(styles.containsKey(AppConstants.TYPE_DOWNLOADER)) {
			// Same attributes unwrapping as the ads, and again nothing is called when the entry is
			// absent.
			final JSONObject downloaderStyle = StyleJsonUtil.getObject(styles.get(AppConstants.TYPE_DOWNLOADER).getStyle(), attributesKey);
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					activity.uiHolder.downloaderView.setAttribute(downloaderStyle);
				}
				
			});
		}
		
	}

	/**
	 * 工具栏
	 */
	private void applyToolbarStyle() {
		
		//遍历工具栏
		Log.i("setStyleToolbar", "setStyleToolbar start");

		// Walks every integer id from TYPE_TOOLBAR_SETTING to TYPE_TOOLBAR_TOP inclusive, skipping
		// ids without a style entry.
		for(int mark = AppConstants.TYPE_TOOLBAR_SETTING; mark< AppConstants.TYPE_TOOLBAR_TOP + 1; mark++) {
			if(styles.containsKey(mark)) {
				
				ViewStyleHolder vsh = styles.get(mark);
				if(vsh == null) {
					continue;
				}
				ActivityResultListener tool = getToolView(mark);
				
				JSONObject style = vsh.getStyle();
				JSONArray content = vsh.getContent();
				
				// Side menus take style and content in one call; every other toolbar is cast to
				// ToolPanelAPI and gets its attributes before its content.
				if(tool instanceof SideMenuAPI) {
					((SideMenuAPI) tool).setAttrAndContent(style, content);
				} else {
					((ToolPanelAPI) tool).setAttribute(style);
					((ToolPanelAPI) tool).setContent(content);
				} 
			}				
		}
		 	
		
	}
	
	/**
	 * Maps a toolbar type id to its view in layoutUi, and returns null for any other id. The value
	 * is widened to ActivityResultListener, so callers test it against SideMenuAPI, ToolPanelAPI
	 * or MenuLayout.
	 */
	private ActivityResultListener getToolView(int type) {
		BaseToolbarAPI tool = null;
		if (type == AppConstants.TYPE_TOOLBAR_SETTING) {
			tool = layoutUi.settingToolbar;
		} else if (type == AppConstants.TYPE_TOOLBAR_PICTURE) {
			tool = layoutUi.pictureToolbar;
		} else if (type == AppConstants.TYPE_TOOLBAR_DOWNLOAD) {
			tool = layoutUi.downloadToolbar;
		} else if (type == AppConstants.TYPE_TOOLBAR_ALL) {
			tool = layoutUi.allToolbar;
		} else if (type == AppConstants.TYPE_TOOLBAR_TOP) {
			tool = layoutUi.topToolbar;
		}
		return tool;
	}

	
	/**
	 * 将样式文件合并到defaultStyle，解析失败时使用默认样式
	 * @param defaultStyle
	 * @param layoutBean
	 */
	private static void mergeLayout(Map<Integer, ViewStyleHolder> defaultStyle, LayoutBean layoutBean) {
		// Merges one layout bean into the given map section by section, each in its own try block
		// so one malformed section does not stop the rest. If the bean is null or its JSON cannot
		// be parsed, the bundled default_layout is loaded and merged instead.
		Log.i(logTag, "start merge attri");
		JSONObject mergeStyle = null;
		try {
			mergeStyle = new JSONObject(layoutBean.getJson());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "parse error:" + (layoutBean == null ? "null" : layoutBean.getJson()));
		}
		// Returns after the fallback merge so nothing below runs against a null object.
		if(mergeStyle == null) {
			LayoutBean lb = LayoutLoader.load("default_layout");
			mergeLayout(defaultStyle, lb);
			return;
		}
		
		JSONObject tempJsonObject = null;
		//按钮
		mergeButtons(defaultStyle, mergeStyle);
		//标题
		try {
			// The label section is one object whose target type comes from identifier, falling
			// back to context; it merges into that type's label style, not its main style.
			if(mergeStyle.has(labelKey)) {
				tempJsonObject = StyleJsonUtil.getObject(mergeStyle, labelKey );
				if(tempJsonObject != null) { 
					int type = StyleJsonUtil.getInt(tempJsonObject, "identifier", -1);	
					if(type < 0) {
						type = StyleJsonUtil.getInt(tempJsonObject, "context", -1);	
					}
					if(!defaultStyle.containsKey(type)) {
						defaultStyle.put(type, new ViewStyleHolder());
					}
					JSONObject currentStyle = defaultStyle.get(type).getLabelStyle();
					JSONObject resultStyle = mergeJson(currentStyle, tempJsonObject);
					defaultStyle.get(type).setLabelStyle(resultStyle);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		//工具栏
		mergeToolbar(defaultStyle, mergeStyle);
		//音乐
		try {
			// Audio absent from the layout removes the audio entry outright, with no singleton
			// check.
			if(!mergeStyle.has(audioKey)) {
				defaultStyle.remove(AppConstants.TYPE_AUDIO);
				
				Log.i(logTag, "no player, not singleton, remove");
			} else {
				Log.i(logTag, "has player");
				JSONObject tempStyle = mergeStyle.getJSONObject(audioKey);
				JSONArray tempJsonArray = null;
				// The content array is split off so it does not land in the style, and kept as a
				// playlist of the form {attributes: [...]}. Without content the holder is reused,
				// so an earlier playlist stays.
				if(tempStyle.has(contentKey)) {
					tempJsonArray = StyleJsonUtil.getArray(tempStyle, contentKey, null);
					tempStyle.remove(contentKey);
				}
				
				if(!defaultStyle.containsKey(AppConstants.TYPE_AUDIO)) {
					defaultStyle.put(AppConstants.TYPE_AUDIO, new ViewStyleHolder());
				}
				JSONObject currentStyle = defaultStyle.get(AppConstants.TYPE_AUDIO).getStyle();
				JSONObject resultStyle = mergeJson(currentStyle, tempStyle);
				defaultStyle.get(AppConstants.TYPE_AUDIO).setStyle(resultStyle);
				if(tempJsonArray != null) {
					JSONObject playlist = new JSONObject();
					playlist.put(attributesKey, tempJsonArray);
					defaultStyle.get(AppConstants.TYPE_AUDIO).setPlaylist(playlist);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "parse player exception");
		}
		//画廊
		try {
			// The existing gallery entry is kept and only marked invisible, so refreshViews still
			// sends a style with visible false.
			if(!mergeStyle.has(galleryKey)) {
				//无，设为不显示
				hideView(defaultStyle.get(AppConstants.TYPE_GALLERY).getStyle());
				
				Log.i(logTag, "no gallery, not singleton, remove");
			} else {
				Log.i(logTag, "has gallery");
				if(!defaultStyle.containsKey(AppConstants.TYPE_GALLERY)) {
					defaultStyle.put(AppConstants.TYPE_GALLERY, new ViewStyleHolder());
				}
				JSONObject tempStyle = mergeStyle.getJSONObject(galleryKey);
				// A fresh holder replaces the old one, so only the merged style carries over;
				// nothing else from the previous gallery holder is copied.
				ViewStyleHolder gViewStyleHolder = new ViewStyleHolder();
				
				JSONObject currentStyle = defaultStyle.get(AppConstants.TYPE_GALLERY).getStyle();
				JSONObject resultStyle = mergeJson(currentStyle, tempStyle);
				
				gViewStyleHolder.setStyle(resultStyle);
				defaultStyle.put(AppConstants.TYPE_GALLERY, gViewStyleHolder);
			}
		} catch (Exception e) {
			Log.i(logTag, "parse gallery exception");
			e.printStackTrace();
		}
		//背景遮罩
		try {
			if(!mergeStyle.has(maskKey)) {
				//无，不保留单例
				
				defaultStyle.remove(AppConstants.TYPE_MASK);
				Log.i(logTag, "no Mask, not singleton, remove");
			} else {
				Log.i(logTag, "has Mask");
				if(!defaultStyle.containsKey(AppConstants.TYPE_MASK)) {
					defaultStyle.put(AppConstants.TYPE_MASK, new ViewStyleHolder());
				}
				// The mask section is a plain value, not an object; it is wrapped as {mask: value,
				// visible: true} before merging, so a present mask is always made visible. The
				// fallback here is null, while the background image below uses an empty string.
				String url = StyleJsonUtil.getString(mergeStyle, maskKey, null);
				JSONObject tempStyle = new JSONObject();
				tempStyle.put(maskKey, url);
				tempStyle.put("visible", true);
				ViewStyleHolder mViewStyleHolder = new ViewStyleHolder();
				
				JSONObject currentStyle = defaultStyle.get(AppConstants.TYPE_MASK).getStyle();
				JSONObject resultStyle = mergeJson(currentStyle, tempStyle);
				
				mViewStyleHolder.setStyle(resultStyle);
				defaultStyle.put(AppConstants.TYPE_MASK, mViewStyleHolder);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "parse mask exception");
		}
		//背景图片
		try {
			if(!mergeStyle.has(bgImageKey)) {
				//无，不保留单例
				
				defaultStyle.remove(AppConstants.TYPE_BG_IMAGE);
				Log.i(logTag, "no bgImage, not singleton, remove");
			} else {
				Log.i(logTag, "has bgImage");
				if(!defaultStyle.containsKey(AppConstants.TYPE_BG_IMAGE)) {
					defaultStyle.put(AppConstants.TYPE_BG_IMAGE, new ViewStyleHolder());
				}
				// Same wrapping as the mask, under bgImageKey, with an empty string as the
				// fallback value.
				String url = StyleJsonUtil.getString(mergeStyle, bgImageKey, "");
				JSONObject tempStyle = new JSONObject();
				tempStyle.put(bgImageKey, url);
				tempStyle.put("visible", true);
				ViewStyleHolder bgiViewStyleHolder = new ViewStyleHolder();
				
				JSONObject currentStyle = defaultStyle.get(AppConstants.TYPE_BG_IMAGE).getStyle();
				JSONObject resultStyle = mergeJson(currentStyle, tempStyle);
				
				bgiViewStyleHolder.setStyle(resultStyle);
				defaultStyle.put(AppConstants.TYPE_BG_IMAGE, bgiViewStyleHolder);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "parse bgImage exception");
		}
		//主页面
		try {
			if(!mergeStyle.has(webViewKey)) {
				//无，不保留单例
				
				defaultStyle.remove(AppConstants.TYPE_WEBVIEW);
				Log.i(logTag, "no webview, not singleton, remove");
			} else {
				if(!defaultStyle.containsKey(AppConstants.TYPE_WEBVIEW)) {
					defaultStyle.put(AppConstants.TYPE_WEBVIEW, new ViewStyleHolder());
				}
				// The webview object becomes the whole style after merging, and a fresh holder
				// replaces the old one as for the gallery.
				JSONObject tempStyle = StyleJsonUtil.getObject(mergeStyle, webViewKey);

				ViewStyleHolder webviewStyleHolder = new ViewStyleHolder();
				
				JSONObject currentStyle = defaultStyle.get(AppConstants.TYPE_WEBVIEW).getStyle();
				JSONObject resultStyle = mergeJson(currentStyle, tempStyle);
				
				webviewStyleHolder.setStyle(resultStyle);
				defaultStyle.put(AppConstants.TYPE_WEBVIEW, webviewStyleHolder);
				Log.i(logTag, "has webview");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "parse webview exception");
		}
		//视频
		try {
			// Video is the only section that checks the singleton flag: if the current video style
			// has singleton true, the entry is kept and marked invisible; otherwise, including
			// when there is no video entry, it is removed.
			if(!mergeStyle.has(videoKey)) {
				//判断是否是单例
				ViewStyleHolder videoViewStyleHolder = defaultStyle.get(AppConstants.TYPE_VIDEO);
				JSONObject tempStyle=null;
				boolean isSingleton=false;
				if(videoViewStyleHolder!=null){
					tempStyle=videoViewStyleHolder.getStyle();
				}
				if(tempStyle!=null){
					isSingleton=tempStyle.optBoolean(singletonKey);
				}
				
				if(isSingleton) {
					hideView(defaultStyle.get(AppConstants.TYPE_VIDEO).getStyle());
					Log.i(logTag, "no video, is singleton, set to false");
				} else {
					defaultStyle.remove(AppConstants.TYPE_VIDEO);
				}
			} else {
				if(!defaultStyle.containsKey(AppConstants.TYPE_VIDEO)) {
					defaultStyle.put(AppConstants.TYPE_VIDEO, new ViewStyleHolder());
				}
				// Content is split into a playlist exactly as for audio; the holder is reused, so
				// an earlier playlist stays when no content is given.
				JSONObject tempStyle = mergeStyle.getJSONObject(videoKey);
				
				JSONArray tempJsonArray = null;
				if(tempStyle.has(contentKey)) {
					tempJsonArray = StyleJsonUtil.getArray(tempStyle, contentKey, null);
					tempStyle.remove(contentKey);
				}
				if(!defaultStyle.containsKey(AppConstants.TYPE_VIDEO)) {
					defaultStyle.put(AppConstants.TYPE_VIDEO, new ViewStyleHolder());
				}
				JSONObject currentStyle = defaultStyle.get(AppConstants.TYPE_VIDEO).getStyle();
				JSONObject resultStyle = mergeJson(currentStyle, tempStyle);
				defaultStyle.get(AppConstants.TYPE_VIDEO).setStyle(resultStyle);
				if(tempJsonArray != null) {
					JSONObject playlist = new JSONObject();
					playlist.put(attributesKey, tempJsonArray);
					defaultStyle.get(AppConstants.TYPE_VIDEO).setPlaylist(playlist);
				}
				Log.i(logTag, "has video");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//广告栏
		try {
			if(!mergeStyle.has(adsViewKey)) {
				//无，不保留单例
				
				defaultStyle.remove(AppConstants.TYPE_ADSVIEW);
				Log.i(logTag, "no adsview, not singleton, remove");
			} else {
				if(!defaultStyle.containsKey(AppConstants.TYPE_ADSVIEW)) {
					defaultStyle.put(AppConstants.TYPE_ADSVIEW, new ViewStyleHolder());
				}
				// The ads object is stored under attributesKey to match the unwrapping in
				// refreshViews. Merging therefore happens at that outer level, so the new
				// attributes object replaces the old one whole rather than key by key.
				JSONObject tempStyle = StyleJsonUtil.getObject(mergeStyle, adsViewKey);
				
				ViewStyleHolder adsViewStyleHolder = new ViewStyleHolder();
				JSONObject tempStyle2 = new JSONObject();
				tempStyle2.put(attributesKey, tempStyle);
				JSONObject currentStyle = defaultStyle.get(AppConstants.TYPE_ADSVIEW).getStyle();
				JSONObject resultStyle = mergeJson(currentStyle, tempStyle2);
				
				adsViewStyleHolder.setStyle(resultStyle);
				defaultStyle.put(AppConstants.TYPE_ADSVIEW, adsViewStyleHolder);
				Log.i(logTag, "has adsview");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "parse adsview exception");
		}
		
		//config合并
		try {
			// Config is not merged: the incoming object becomes the holder's style as is, and the
			// entry stays when a later layout has no config section.
			if(mergeStyle.has(configKey)) {
				tempJsonObject = mergeStyle.getJSONObject(configKey);
				if(!defaultStyle.containsKey(AppConstants.TYPE_CONFIG)) {
					defaultStyle.put(AppConstants.TYPE_CONFIG, new ViewStyleHolder());
				}
				defaultStyle.get(AppConstants.TYPE_CONFIG).setStyle(tempJsonObject);
				Log.i(logTag, "has config");
			} else {
				Log.i(logTag, "no config");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "parse config exception");
		}
		
		//commentBar评论框
		try {
			if(!mergeStyle.has(commentBarKey)) {
				//无，不保留单例
				
				defaultStyle.remove(AppConstants.TYPE_COMMENT_BAR);
				
			} else {
				if(!defaultStyle.containsKey(AppConstants.TYPE_COMMENT_BAR)) {
					defaultStyle.put(AppConstants.TYPE_COMMENT_BAR, new ViewStyleHolder());
				}
				// Here the raw object is merged first and only then wrapped under commentBarKey,
				// the reverse of the ads and downloader order.
				JSONObject tempStyle = StyleJsonUtil.getObject(mergeStyle, commentBarKey);
				
				ViewStyleHolder commentBarStyleHolder = new ViewStyleHolder();
				JSONObject tempStyle2 = new JSONObject();
				JSONObject currentStyle = defaultStyle.get(AppConstants.TYPE_COMMENT_BAR).getStyle();
				
				JSONObject resultStyle = mergeJson(currentStyle, tempStyle);
				tempStyle2.put(commentBarKey, resultStyle);
				commentBarStyleHolder.setStyle(tempStyle2);
				defaultStyle.put(AppConstants.TYPE_COMMENT_BAR, commentBarStyleHolder);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "parse adsview exception");
		}
		
		//下载栏
		try {
			if(!mergeStyle.has(downloaderViewKey)) {
				//无，不保留单例
				
				defaultStyle.remove(AppConstants.TYPE_DOWNLOADER);
				
			} else {
				if(!defaultStyle.containsKey(AppConstants.TYPE_DOWNLOADER)) {
					defaultStyle.put(AppConstants.TYPE_DOWNLOADER, new ViewStyleHolder());
				}
				// Wrapped under attributesKey like the ads, so the same whole-object replacement
				// applies.
				JSONObject tempStyle = StyleJsonUtil.getObject(mergeStyle, downloaderViewKey);
				
				ViewStyleHolder downloaderViewStyleHolder = new ViewStyleHolder();
				JSONObject tempStyle2 = new JSONObject();
				tempStyle2.put(attributesKey, tempStyle);
				
				JSONObject currentStyle = defaultStyle.get(AppConstants.TYPE_DOWNLOADER).getStyle();
				JSONObject resultStyle = mergeJson(currentStyle, tempStyle2);
				
				downloaderViewStyleHolder.setStyle(resultStyle);
				defaultStyle.put(AppConstants.TYPE_DOWNLOADER, downloaderViewStyleHolder);
				Log.i(logTag, "has downloader");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(logTag, "parse downloader exception");
		}
		
	}
	
	/**
	 * Without a toolbar section every toolbar type in the setting-to-top range is removed.
	 * Otherwise the toolbar object maps names to toolbar entries, each entry's type taken from
	 * identifier, falling back to type.
	 */
	private static void mergeToolbar(Map<Integer, ViewStyleHolder> defaultStyle, JSONObject mergeStyle) {
		
		//工具栏
		JSONObject tempJsonObject;
		JSONArray tempJsonArray;
		
		if(!mergeStyle.has(toolbarKey)) {
			//全部移除
			for (int i = AppConstants.TYPE_TOOLBAR_SETTING;i<AppConstants.TYPE_TOOLBAR_TOP + 1; i++) {
				if(defaultStyle.containsKey(i)) {
					defaultStyle.remove(i);
				}
			}
		} else {
			//更新
			try {
				
				List<Integer> types = new ArrayList<Integer>();
				
				tempJsonObject = StyleJsonUtil.getObject(mergeStyle, toolbarKey);
				
				Iterator<?> keys = tempJsonObject.keys();
				while(keys.hasNext()) {
					String key = keys.next().toString();
					JSONObject obj = StyleJsonUtil.getObject(tempJsonObject, key);
					int type = StyleJsonUtil.getInt(obj, "identifier", -1);
					if(type < 0) {
						type = StyleJsonUtil.getInt(obj, "type", -1);
					}
					Log.i(logTag, "identifier:"+type);
					types.add(type);
					
					//merge
					if(!defaultStyle.containsKey(type)) {
						defaultStyle.put(type, new ViewStyleHolder());
					}
					// Button content is merged into per-item styles and then removed, so only the
					// toolbar's own attributes reach its main style.
					tempJsonArray = StyleJsonUtil.getArray(obj, contentKey);
					if(obj.has(contentKey)&&tempJsonArray!=null) {
						mergeToolbarContent(defaultStyle, type, tempJsonArray);
						obj.remove(contentKey);
					}
					JSONObject currentStyle = defaultStyle.get(type).getStyle();
					JSONObject resultStyle = mergeJson(currentStyle, obj);
					defaultStyle.get(type).setStyle(resultStyle);
				}
				//移除未配置的工具栏
				for(int i = AppConstants.TYPE_TOOLBAR_SETTING; i< AppConstants.TYPE_TOOLBAR_TOP + 1; i++) {
					// After all entries, toolbar types in the range that this layout did not list
					// are dropped. An exception in any entry skips this step and leaves the later
					// entries unmerged.
					if(defaultStyle.containsKey(i)) {
						if(!types.contains(i)) {
							defaultStyle.remove(i);
						}
					}
				}
				
			} catch (Exception e) {
				Log.i(logTag, "updateAttriToolbar 异常");
			}
		}
	}
	
	/**
	 * Merges each menu item into the item style map of the given toolbar type, keyed by viewId,
	 * which defaults to the 1-based position: the first item without viewId gets 1. The entry for
	 * type must already exist, and for buttonType 2 so must the setting menu entry.
	 */
	private static void mergeToolbarContent(Map<Integer, ViewStyleHolder> defaultStyle, int type, JSONArray tempJsonArray) throws JSONException {
		
		if(tempJsonArray != null) {
			for (int i = 0; i < tempJsonArray.length(); i++) {
				JSONObject menuObject = tempJsonArray.getJSONObject(i);
				
				if(menuObject == null) {
					continue;
				}
				
				int viewId = StyleJsonUtil.getInt(menuObject, "viewId", i+1);
				int buttonType = StyleJsonUtil.getInt(menuObject, "buttonType", 1);
				JSONObject currentStyle = null;
				JSONObject resultStyle=null;
				
				// A viewId seen for the first time takes its base from the buttonType template,
				// with 1 as default; a known viewId merges onto its own stored item style, so
				// repeated updates accumulate keys.
				if(!defaultStyle.get(type).getItemStyles().containsKey(viewId)) {
					//buttonType 0：标题样式，2：设置菜单的按钮样式，其他：本栏按钮样式
					switch (buttonType) {
					case 0:
						currentStyle = defaultStyle.get(type).getLabelStyle();
						resultStyle = mergeJson(currentStyle, menuObject);
						break;
					case 2:
						currentStyle = defaultStyle.get(AppConstants.TYPE_SETTING_MENU).getButtonStyle();
						resultStyle = mergeJson(currentStyle, menuObject);
						break;
					default:
						currentStyle = defaultStyle.get(type).getButtonStyle();
						resultStyle = mergeJson(currentStyle, menuObject);
						break;
					}
					
				} else {
					currentStyle = defaultStyle.get(type).getItemStyles().get(viewId);
					resultStyle = mergeJson(currentStyle, menuObject);
				}
				// The stored style is the incoming item object itself, now filled with template
				// keys; the template is only read.
				defaultStyle.get(type).getItemStyles().put(viewId, resultStyle);
				
			}
		}
		
	}
	
	/**
	 * Each button targets a type from identifier, falling back to context; buttons whose type
	 * stays negative are skipped, and the rest merge into that type's button style. An exception
	 * stops the remaining buttons.
	 */
	private static void mergeButtons(Map<Integer, ViewStyleHolder> defaultStyle, JSONObject mergeStyle) {
		try {
			if(mergeStyle.has(buttonKey)) {
				JSONArray buttons = StyleJsonUtil.getArray(mergeStyle, buttonKey);
				if(buttons != null && buttons.length() > 0) {
					for (int i = 0; i < buttons.length(); i++) {
						JSONObject button = StyleJsonUtil.getObject(buttons, i);
						int type = StyleJsonUtil.getInt(button, "identifier", -1);
						if(type < 0) {
							type = StyleJsonUtil.getInt(button, "context", -1);
						}
						if(type >= 0) {
							if(!defaultStyle.containsKey(type)) {
								defaultStyle.put(type, new ViewStyleHolder());
							}
							JSONObject currentStyle = defaultStyle.get(type).getButtonStyle();
							JSONObject resultStyle = mergeJson(currentStyle, button);
							defaultStyle.get(type).setButtonStyle(resultStyle);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/// onSuccess,props,gps
	public final String buildJsCallbackParams(JSONObject jsCallback) {
		// Builds a JSON reply for a script callback from one toolbar item's stored style. It needs
		// gps with non-null viewId and context and a non-empty props array; otherwise an empty
		// string is returned.
		if(jsCallback == null) return "";
		
		final JSONObject gps = StyleJsonUtil.getObject(jsCallback, "gps");
		final JSONArray props = StyleJsonUtil.getArray(jsCallback, "props", null);
		final String onSuccess = StyleJsonUtil.getString(jsCallback, "onSuccess", null);
		
		if (gps != null && !gps.isNull("viewId") && !gps.isNull("context") && props != null && props.length() != 0) {
			final JSONObject result = new JSONObject();
			
			int context = StyleJsonUtil.getInt(gps, "context", 0);
			int viewId = StyleJsonUtil.getInt(gps, "viewId", 0);
			// Looked up in the instance map; a missing type or viewId leaves the result an empty
			// object, which is still sent and returned.
			if (styles.containsKey(context) && styles.get(context).getItemStyles().containsKey(viewId))
			{
				JSONObject style = styles.get(context).getItemStyles().get(viewId);
				for (int i = 0; i < props.length(); i++)
				{
					// Empty prop names are skipped. A prop absent from the style comes back null
					// from opt, and put with null removes the key, so it does not appear in the
					// result.
					String key = props.optString(i);
					if (key.length() > 0)
					{
						try{
							//两处取值
							Object value = style.opt(key);
							result.put(key, value);
							//针对看图获取赞的个数单独处理
							if(key.equals("text") && context == AppConstants.TYPE_TOOLBAR_SETTING && viewId == 2 ){
								// For the setting toolbar's item 2 in single-picture mode, text is
								// overwritten with the value from getViewPicPraiseNum.
								boolean isSinglePicFlag=activity.uiHolder.galleryApi.isViewSinglePicFlag();
								if(isSinglePicFlag){
									String text = activity.uiHolder.galleryApi.getViewPicPraiseNum();
									result.put("text", text);
								}
							}
						}catch(Exception exp)
						{
						}
					}
				}
			}
			
			if (onSuccess != null && onSuccess.length() > 0) {
				// The callback runs by opening a javascript: URL through the web API. Example:
				// onSuccess cb and result {"text":"5"} give javascript:cb({"text":"5"}). Failures
				// here are ignored, and the result is returned either way.
				String code = "javascript:" + onSuccess + "(" + result + ")";
				JSONObject callback = new JSONObject();
				try
				{
					callback.put("href", code);
					callback.put("target", "");
					
					activity.uiHolder.webApi.open(callback.toString());
				}
				catch(Exception ex)
				{
				}
			}
			return result.toString();
		}	
		return "";
	}
	
	/**
	 * Sets visible to false on the given object in place and returns that same object; null passes
	 * through.
	 */
	private static JSONObject hideView(JSONObject style) {
		if(style == null) {
			return null;
		} else {
			try {
				style.put("visible", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return style;
	}
	
	/**
	 * Shallow merge: every top-level key of defaultObj that mergeObj lacks is copied in, and
	 * mergeObj is modified and returned, so incoming values win. Example: default {a:1, b:2} and
	 * merge {b:3} give {b:3, a:1}; nested objects are not merged recursively. A null mergeObj
	 * returns defaultObj itself, and a null defaultObj returns mergeObj untouched.
	 */
	private static JSONObject mergeJson(JSONObject defaultObj, JSONObject mergeObj) {
		if(defaultObj!=null){
			if(mergeObj==null){
				mergeObj=defaultObj;
			}else{
				JSONArray names = defaultObj.names();
				for (int i = 0; i < names.length(); i++) {
					try {
						if(!mergeObj.has(names.getString(i))) {
							mergeObj.put(names.getString(i), defaultObj.get(names.getString(i)));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return mergeObj;
	}
	
	/**
	 * Changes only the audio entry of the static map, not the instance map; any failure, including
	 * a missing audio entry, is silently ignored.
	 */
	public static void updatePlayerStyle(JSONObject styleObject){
		try {
			JSONObject currentStyle = styleMap.get(AppConstants.TYPE_AUDIO).getStyle();
			JSONObject resultStyle = mergeJson(currentStyle, styleObject);
			styleMap.get(AppConstants.TYPE_AUDIO).setStyle(resultStyle);
		} catch (Exception e) {
		}

	}
	
	/**
	 * @return styles
	 * 注意：不可能返回null
	 */
	public final Map<Integer, ViewStyleHolder> getStyles() {
		// Returns a new map of cloned holders from the static map, built under the lock.
		Map<Integer, ViewStyleHolder> stylesCopy;
		synchronized (lock) {
			stylesCopy = copyStyles(styleMap);
		}
		return stylesCopy;
	}
	
	/**
	 * @return styles
	 * 注意：不可能返回null
	 */
	public final Map<Integer, ViewStyleHolder> getCurrentStyles() {
		// Same as getStyles, but for the instance map filled by the load tasks.
		Map<Integer, ViewStyleHolder> stylesCopy;
		synchronized (lock) {
			stylesCopy = copyStyles(styles);
		}
		return stylesCopy;
	}
	
	/**
	 * A null source gives an empty map. If a clone throws, copying stops and the entries copied so
	 * far are returned.
	 */
	private static Map<Integer, ViewStyleHolder> copyStyles(Map<Integer, ViewStyleHolder> styles) {
		Map<Integer, ViewStyleHolder> stylesCopy = new HashMap<Integer, ViewStyleHolder>();
		if(styles != null) {
			try {
				Set<Integer> keys = styles.keySet();
				for (Integer key: keys) {
					stylesCopy.put(key, (ViewStyleHolder) styles.get(key).clone());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return stylesCopy;
	}

	/**
	 * 设置单个属性并刷新工具栏
	 * @param attributes
	 */
	public final void loadAttributes(final JSONArray attributes) {
		
		// Unlike loadLayout, this leaves the loading view alone and does not refresh all views:
		// the task's map gets the attributes merged in, becomes the instance map, and only the
		// toolbars are restyled.
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		loadTask = new StyleLoadTask(1, this, new StyleLoadTask.StyleLoadListener() {
			
			@Override
			public void onLoaded(Object obj) {
				if(obj != null && !activity.destroyed) {
					styles = mergeElements((Map<Integer, ViewStyleHolder>) obj, attributes);
					//更新toolbar
					applyToolbarStyle();
				}
			}
		});
		
		loadTask.execute();
	}
	
	/**
	 * Each attribute targets a type from identifier, or from type (default 0) when identifier is
	 * exactly -1, creating an empty holder when needed. A content array goes to item styles
	 * through mergeToolbarContent and the rest merges into the main style. The map is changed in
	 * place and returned; an exception stops the remaining attributes.
	 */
	private static Map<Integer, ViewStyleHolder> mergeElements(Map<Integer, ViewStyleHolder> styles, JSONArray attributes) {
		if(attributes != null) {
			JSONObject attribute, resultStyle, currentStyle;
			int key = 0;
			try {
				for (int i = 0; i < attributes.length(); i++) {
					attribute = StyleJsonUtil.getObject(attributes, i);
					//获取元素id
					key = StyleJsonUtil.getInt(attribute, "identifier", -1);
					if(key == -1) {
						key = StyleJsonUtil.getInt(attribute, "type", 0);
					}
					
					if(!styles.containsKey(key)) {
						styles.put(key, new ViewStyleHolder());
					}
					//判断是否有子数组：attributes:{buttonType:0,type1:{a:"",b:""},type2:{a:"",b:""},content:[]}。buttonType:contentKey
					if(attribute.has(contentKey)) {
						mergeToolbarContent(styles, key, StyleJsonUtil.getArray(attribute, contentKey));
						attribute.remove(contentKey);
					}
					
					currentStyle = styles.get(key).getStyle();
					resultStyle = mergeJson(currentStyle, attribute);
					
					styles.get(key).setStyle(resultStyle);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return styles;
	}
	
	/**
	 * 更新工具栏按钮的内容
	 * @param contents
	 */
	public final void loadContent(final JSONArray contents) {
		// Null contents do nothing, not even cancel the pending task. Each content object updates
		// one toolbar item style, addressed by context and viewId (both default 0), with the same
		// template rules as mergeToolbarContent.
		if(contents != null) {
			if(loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			loadTask = new StyleLoadTask(1, this, new StyleLoadTask.StyleLoadListener() {
				@Override
				public void onLoaded(Object obj) {
					if(obj != null && !activity.destroyed) {
						JSONObject content;
						JSONObject resultStyle;
						// A local that shadows the instance field; the merged map is this task's
						// result, and the field itself is not reassigned here.
						Map<Integer, ViewStyleHolder> styles = (Map<Integer, ViewStyleHolder>) obj;
						for (int i = 0; i < contents.length(); i++) {
							content = StyleJsonUtil.getObject(contents, i);
							try {
								if(content == null) {
									continue;
								}
								int type = StyleJsonUtil.getInt(content, "context", 0);
								int viewId = StyleJsonUtil.getInt(content, "viewId", 0);
								//点击看图
								if(type == AppConstants.TYPE_TOOLBAR_SETTING && viewId == 2)
								{
									// For the setting toolbar's item 2 whose text is a valid URL,
									// the gallery shows that single picture in single-picture
									// mode, otherwise the settings reload; the item style is still
									// merged afterwards.
									final String viewSinglePicUrl=content.optString("text");
									
									if (viewSinglePicUrl.length() > 0&& AppConstants.isValidUrl(viewSinglePicUrl)) {
										boolean isSingle= activity.uiHolder.galleryApi.isViewSinglePicFlag();
										if(isSingle){//展示单图
			                               activity.uiHolder.galleryApi.mGalleryManager.showSinglePic(viewSinglePicUrl);
										}else{//其他情况
											activity.settings.reload();
										}
									}
								}
								// A context with no entry in the map throws here; the exception is
								// caught per item, so only that item is skipped.
								if(!styles.get(type).getItemStyles().containsKey(viewId)) {
									int buttonType = StyleJsonUtil.getInt(content, "buttonType", 1);
									switch (buttonType) {
									case 0:
										resultStyle = mergeJson(styles.get(type).getLabelStyle(), content);
										break;
									case 2:
										resultStyle = mergeJson(styles.get(AppConstants.TYPE_SETTING_MENU).getButtonStyle(), content);
										break;
									default:
										resultStyle=mergeJson(styles.get(type).getButtonStyle(), content);
										break;
									}
									
								}else {
									resultStyle = mergeJson(styles.get(type).getItemStyles().get(viewId), content);
								}
								styles.get(type).getItemStyles().put(viewId, resultStyle);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Pushes content to each toolbar from the setting toolbar up to but not
						// including the top toolbar, skipping MenuLayout views; this bound is
						// exclusive, unlike the one in applyToolbarStyle.
						for (int i = AppConstants.TYPE_TOOLBAR_SETTING; i < AppConstants.TYPE_TOOLBAR_TOP; i++) {
							if(styles.containsKey(i)) {
								final JSONArray array = styles.get(i).getContent();
								final ActivityResultListener tool = getToolView(i);
								activity.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										if(!(tool instanceof MenuLayout)) {
											((ToolPanelAPI) tool).setContent(array);
										}
									}
									
								});
							}
						}
					}
				}
			});
			loadTask.execute();
		}
	}
	
}
