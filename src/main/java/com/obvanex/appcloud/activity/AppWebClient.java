package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppWebClient extends WebViewClient {
	protected AppcloudActivity mActivity;

	public AppWebClient(AppcloudActivity activity) {
		this.mActivity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Remove the bridge before following a link so the next page cannot call it.
		view.removeJavascriptInterface("errHelper");
		// The app follows the link: its prefixes and targets, or the page with its node in this window.
		return mActivity.launcher.handleHref(url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Only the bundled error page keeps the "errHelper" bridge, so its script can call
		// refresh() or setNetConnect(). Every other page starts without it.
		if (!"file:///android_asset/error.html".equals(url)) {
			view.removeJavascriptInterface("errHelper");
		}
		super.onPageStarted(view, url, favicon);
		mActivity.uiHolder.loadingView.showLoadingBar();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Cookies are written out after every finished page.
		CookieSyncManager.getInstance().sync();
		mActivity.uiHolder.loadingView.hideLoadingBar();
		mActivity.mainLayout.layoutController.loadNotifier.notifyLoaded();
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
			String host, String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
		// Pages with invalid certificates are not loaded
		handler.cancel();

	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode,String description, String failingUrl){
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.i("loadurl", "load url error."+errorCode);
		// On a load error, bind a helper that remembers the failing URL, expose it to script as
		// "errHelper", and show the bundled error page in place of the failed one.
		ErrHelper helper = new ErrHelper();
		helper.setErrorView(view, failingUrl);
		view.addJavascriptInterface(helper,"errHelper");
		view.loadUrl("file:///android_asset/error.html");
	}
	public class ErrHelper{
		private String url;
		private WebView webView;
		
		public void setErrorView(WebView webView,String url){
			this.webView = webView;
			this.url=url;
		}
		
		/**
		 * Removes the bridge before retrying. If settings.loadFailed is set, the retry goes
		 * through webLayout.reloadUrl instead of a plain loadUrl. The page calls this on the
		 * bridge thread, so the work runs on the UI thread.
		 */
		@JavascriptInterface
		public void refresh(){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.removeJavascriptInterface("errHelper");
					if(mActivity.settings.loadFailed){
						mActivity.webLayout.reloadUrl(url);
					}else{
						webView.loadUrl(url);
					}
				}
			});
		}
		@JavascriptInterface
		public void setNetConnect(){
			 mActivity.startActivity(new Intent(  
			                Settings.ACTION_WIFI_SETTINGS));
			 mActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
}
