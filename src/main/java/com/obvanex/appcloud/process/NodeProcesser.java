package com.obvanex.appcloud.process;

import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.beans.NodeBean;
import com.obvanex.appcloud.core.layout.LayoutController;
import com.obvanex.appcloud.core.layout.LocalLayouts;
import com.obvanex.appcloud.net.NodeLoadTask;
import com.obvanex.appmill_s301.R;

import java.net.HttpURLConnection;

/**
 * 加载并显示节点<br>
 */
public final class NodeProcesser {
	
	/**
	 * Receives onComplete at most once per openNode call, because the listener is cleared right
	 * after it fires.
	 */
	public static interface Callback {
		
		/**
		 * task when either app loads correctly or exception occurs
		 */
		public void onComplete();
		
	}
	
	/**
	 * Result of resolveNodeState; openNode picks its branch from it.
	 */
	enum NodeState {
		
		STATE_USE_NULL,		// nothing can be used
		
		STATE_NOT_LOAD, 	// nothing can be downloaded
		
		STATE_NEED_LOAD,	// cached nothing or necessary to update
		
		STATE_USE_LOCAL		// use local layout
		
	}
	
	/** current task to fetch node definition from server*/
	public NodeLoadTask currentTask = null;
	
	/** number of nodes shown so far*/
	private int shownCount = 0;
	
	/**
	 * Replaced on each openNode and set to null after one onComplete, so a later render does not
	 * call it again.
	 */
	public volatile Callback listener = null;
	
	public String pageName;
	
	public String pageQuery;
	
	public LayoutStyleManager nodeRenderer;
	
	AppcloudActivity activity;
	
	/** indicate whole loading process fails */
	public volatile boolean loadFailed = false;

	/**last accessed node*/
	public String lastPageName;
	
	private LayoutController layout;
	
	/**
	 * activity.mainLayout must already be built, since its layoutController is taken here.
	 */
	public NodeProcesser(AppcloudActivity activity) {
		this.activity = activity;
		this.layout = this.activity.mainLayout.layoutController;
		this.nodeRenderer = new LayoutStyleManager(this.activity);
	}
	
	/**
	 * 加载全局节点
	 */
	public final void loadGlobalNode() {
		// A cached global node is reused only when its content is non-empty; otherwise it is
		// fetched.
		NodeBean globalNode = NodeCache.getInstance(activity).getNode(AppConfig.getInstance(activity).getGlobalNodeUrl());
		Log.i("NodeProcesser", "old global node is null:" + (globalNode == null));
		if (globalNode == null || globalNode.getJson() == null || globalNode.getJson().length() <= 0) {
			NodeLoadTask task = new NodeLoadTask(activity, new NodeLoadTask.Callback() {

				@Override
				public void onNodeLoaded(NodeBean node, int state) {
					// The entry page is loaded only after a 200 response; any other state leaves
					// the layout untouched.
					if (state == HttpURLConnection.HTTP_OK) {
						applyNode(node);
						layout.loadEntry(AppConfig.getInstance(activity).getEntryHref());
					} 
				}
				
			});
			
			String[] params = new String[2];
			params[0] = AppConfig.getInstance(activity).getGlobalNodeUrl();
			task.execute(params);
		} else {
			applyNode(globalNode);
			layout.loadEntry(AppConfig.getInstance(activity).getEntryHref());
		}
	}
	
	/**
	 * With useLocalIfServerFailed true, a cached node is shown first and the server copy is
	 * fetched afterwards, unless the mode is cache-only.
	 */
	private void loadNodeUrl(final boolean useLocalIfServerFailed) {
		this.loadFailed = false;
		String url = buildNodeUrl();
		final String page = this.pageName;
		// buildNodeUrl returns "" rather than null on failure, so a blank URL or page name also
		// ends here and renders a null node.
		if (url == null || url.trim().length() == 0 || page == null || page.trim().length() == 0) {
			this.showNode(null);
			return;
		} 
		
		//获取本地缓存
		final int mode = AppConstants.cacheMode;
		final NodeBean cachedNode = NodeCache.getInstance(activity).getNode(url);
		Log.i("NodeProcesser", "nodeUrl:" + url);
		if (useLocalIfServerFailed && mode != AppConstants.CACHE_MODE_SERVER_ONLY && cachedNode != null) {
			this.showNode(cachedNode);
			// In cache-only mode the cached layout is final and no request is sent.
			if (mode == AppConstants.CACHE_MODE_CACHE_ONLY) {
				return;
			}
		}
		
		// Cancels the previous request so its late response cannot overwrite this page. The
		// loading bar is hidden here and shown again once the new task starts.
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			Log.i("NodeProcesser", "cancel for " + (page == null ? "null" : page));
			this.currentTask = null;
			this.activity.uiHolder.loadingView.hideLoadingBar();
		}
		
		this.currentTask = new NodeLoadTask(activity, new NodeLoadTask.Callback() {

			@Override
			public void onNodeLoaded(NodeBean node, int state) {
				// A response that arrives after the activity is destroyed is dropped.
				if (NodeProcesser.this.activity.destroyed) {
					//activity not available
					return;
				}
				NodeProcesser.this.activity.uiHolder.loadingView.hideLoadingBar();
				// Only the 200 branch may draw the server node. It skips the redraw when the
				// content matches the cached layout already shown.
				if (state == HttpURLConnection.HTTP_OK) { 
					//no cache or force using server layout or cache is not up to date
					//use server layout directly
					if ((cachedNode == null || mode == AppConstants.CACHE_MODE_SERVER_ONLY ||
							!node.getJson().equals(cachedNode.getJson())) && 
							(cachedNode == null ||
							mode == AppConstants.CACHE_MODE_SERVER_ONLY ||
							mode == AppConstants.cacheMode)) {
						showNode(node);
					}
				} else {
					// A cancelled request draws nothing, since the newer request owns the page. It
					// is marked failed only if no cache was shown.
					if (state == NodeLoadTask.CANCELED) {
						Log.i("NodeProcesser", "canceled:" + (page == null ? "null" : page));
						if (cachedNode == null) {
							loadFailed = true;
						}
					} else {
						if (cachedNode == null) {
							loadFailed = true;
						} 
						// When a cached node was already shown and the mode is not server-only,
						// that layout stays on screen after a server error.
						if (mode == AppConstants.CACHE_MODE_SERVER_ONLY || cachedNode == null) {
							showNode(cachedNode);
						}
					}
				}
			}
			
		});
		String[] params = new String[2];
		params[0] = buildNodeUrl();
		Log.i("NodeProcesser", "Params:" + params[0]);
		this.currentTask.execute(params);
		this.activity.uiHolder.loadingView.showLoadingBar();
	}
	
	/**
	 * resolve node name from node address
	 * @param nodeUrl node address
	 */
	private NodeState resolveNodeState(String nodeUrl) {
		
		// Unparseable or empty addresses keep STATE_USE_NULL, which makes openNode show the
		// default layout.
		NodeState state = NodeState.STATE_USE_NULL;
		if (LocalLayouts.isLocal(nodeUrl)) {
			//only local layout is allowed
			state = NodeState.STATE_USE_LOCAL;
		} else if (nodeUrl == null || nodeUrl.trim().length() < 4 || nodeUrl.contains("file:///android_asset/error.html")) {
			//empty address
		}
		else {
			try{
				String qPart = "";
				String aPart = nodeUrl;
				int qPos = aPart.lastIndexOf('?');				
				if (qPos >= 0) {
					qPart = aPart.substring(qPos + 1);
					aPart = aPart.substring(0, qPos);
				}
				int pUrlStart = aPart.indexOf("://");
				if (pUrlStart < 0) {
					// Thrown only to jump to the catch. The state stays STATE_USE_NULL and
					// pageName is not changed.
					throw new NullPointerException();
				} else {
					pUrlStart += 4;
					aPart = aPart.substring(pUrlStart);
					int pUrlEnd = aPart.lastIndexOf('/');
					if (pUrlEnd < 0) {
						throw new NullPointerException();
					}
					aPart = aPart.substring(pUrlEnd + 1);
				}
				
				// The previous page name is kept so the external-link check below can see where
				// navigation came from.
				lastPageName = pageName;
				pageName = aPart;
				pageQuery = qPart;
				
				AppStats.record(this.activity, this.pageName, 0, null);
				if (pageName.equalsIgnoreCase("photo") && nodeUrl.contains(AppConstants.PHOTO_ID_PARAM)) {
					//设置查看单张图片标志
					activity.uiHolder.galleryApi.setViewSinglePicFlag(true);
					// The id is read from the end of PHOTO_ID_PARAM up to the next '&'. A
					// non-numeric id throws into the catch, leaving STATE_USE_NULL.
					String pidStr = nodeUrl.substring(nodeUrl.indexOf(AppConstants.PHOTO_ID_PARAM) + AppConstants.PHOTO_ID_PARAM.length());
					if (pidStr.contains("&")) {
						pidStr = pidStr.substring(0, pidStr.indexOf("&"));
					}
					if (pidStr != null && pidStr.length() != 0) {
						int pid = Integer.valueOf(pidStr);
						//设置单张图片的id用于启动图片显示界面
						activity.uiHolder.galleryApi.setViewPicCid(pid);
						pageQuery += AppConstants.SINGLE_PIC_QUERY;
					} else {
						activity.uiHolder.galleryApi.setViewPicCid(0);
					}
				} 
				state = NodeState.STATE_NEED_LOAD;
				
			} catch(Exception e) {
				//the is not a url
			} finally {
				// Runs for every address that reached the try, even after an exception. A foreign
				// or missing app key overrides the state computed above.
				String appKey = UrlUtil.extractAppKey(nodeUrl);
				if (appKey == null || !appKey.equalsIgnoreCase(AppConfig.getInstance(activity).getAppKey())) {
					//node belongs to another app
					if (this.lastPageName != null && this.lastPageName.equalsIgnoreCase(activity.getString(R.string.external_link_node))) {
						
						// Already on the external-link node, so that node is not loaded again.
						state = NodeState.STATE_NOT_LOAD;
					} else {
						
						// A foreign address is shown through the external-link node, with this
						// app's id appended to the query.
						this.pageName = activity.getString(R.string.external_link_node);
						this.lastPageName = this.pageName;
						
						this.pageQuery = this.pageQuery == null ? "" : this.pageQuery;
						this.pageQuery += "&" + "appid" + "=" + AppConfig.getInstance(activity).getAppId();
						
						AppStats.record(this.activity, this.pageName, 0, null);
						
						state = NodeState.STATE_NEED_LOAD;
						// After any node has been rendered (shownCount > 0), foreign addresses are
						// not loaded.
						if (shownCount > 0) {
							state = NodeState.STATE_NOT_LOAD;
						}
					}
					return state;
				}
			}
		}
		return state;
	}
	
	/**
	 * build the url which is used to fetch current node info
	 */
	private String buildNodeUrl() {
		// Example: pageQuery "id=3" and pageName "news" give server + NODE_PATH +
		// "id=3&node=news". A null pageQuery is stored back as "".
		String url = "";
		if (this.pageQuery == null) 
			this.pageQuery = "";
		try {
			url = AppConfig.getInstance(activity).getServerUrl() + AppConstants.NODE_PATH + this.pageQuery + "&node=" + 
			this.pageName;
		} catch(Exception e) {
		}
		return url;
	}

	/**
	 * apply the given node to the layout
	 * @param node
	 */
	public final void applyNode(NodeBean node) {
		this.nodeRenderer.applyLayout(node);
		// The progress bar is set to 80 once the layout is applied.
		this.activity.uiHolder.loadingView.setProgress(80);
	}
	
	/**
	 * All paths that draw a node come through here, including cached, local, server and default
	 * ones. shownCount therefore counts every render.
	 */
	public final void showNode(NodeBean node) {
		shownCount++;
		this.nodeRenderer.loadLayout(node);
		
		if (this.listener != null) {
			this.listener.onComplete();
			this.listener = null;
		}
	}
	
	/**
	 * 重新显示当前节点
	 */
	public final void reload() {
		this.loadNodeUrl(false);
	}
	
	/**
	 * The callback replaces any earlier one that has not fired yet.
	 */
	public final void openNode(String nodeUrl, Callback callback) {
		this.listener = callback;
		
		final NodeState state = this.resolveNodeState(nodeUrl);
		
		if (state == NodeState.STATE_USE_LOCAL) {
			// For local layouts the callback fires before rendering, so the showNode call
			// below finds no listener.
			if (this.listener != null) {
				this.listener.onComplete();
				this.listener = null;
			}
			this.showNode(LocalLayouts.load(nodeUrl));
		} else if (state == NodeState.STATE_NEED_LOAD) {
			this.loadNodeUrl(true);
		} else if (state == NodeState.STATE_NOT_LOAD) {
			
			if (this.listener != null) {
				this.listener.onComplete();
			}
			this.listener = null;
		} else if (state == NodeState.STATE_USE_NULL) {
			// Nothing usable was resolved, so the bundled "default_layout" is shown.
			this.showNode(LocalLayouts.load("default_layout"));
		}
		
	}
	
}
