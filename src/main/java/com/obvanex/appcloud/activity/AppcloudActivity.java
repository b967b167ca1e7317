/*
 * Hosts the app's web UI: onCreate builds the main layout, creates the helpers other classes reach
 * through public fields (launcher, uiHolder, settings), registers two broadcast receivers and ends
 * by calling handleIntent, which subclasses may replace. AppConstants.currentActivity is pointed
 * at this activity on create and on every resume. Cookies are synced on pause and on page load,
 * and resuming stops syncing. Back and menu keys go to the navigator and popup menu instead of the
 * default handling. A single listener slot carries one activity result back to whoever started the
 * activity.
 */
package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;

import com.obvanex.appcloud.core.app.exit.ExitState;
import com.obvanex.appcloud.core.appui.clazz.ActivityResultListener;
import com.obvanex.appcloud.core.appui.clazz.AppUi;
import com.obvanex.appcloud.core.dialog.TipToast;
import com.obvanex.appcloud.core.layout.MainLayout;
import com.obvanex.appcloud.core.layout.WebLayout;
import com.obvanex.appcloud.multimedia.AudioControlReceiver;
import com.obvanex.appcloud.multimedia.MediaAction;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.NodeProcesser;
import com.obvanex.appcloud.process.SchemaProcesser;

public class AppcloudActivity extends BaseActivity {
	public MainLayout mainLayout;
	public WebLayout webLayout;
	public SchemaProcesser launcher;
	public AppUi uiHolder;
	public NodeProcesser settings;
	AudioControlReceiver audioReceiver;
	AudioControlReceiver phoneReceiver;
	/**
	 * Lets anonymous inner classes, here and in subclasses, reach this activity without writing
	 * the outer class name.
	 */
	public AppcloudActivity self = this;
	/**
	 * Volatile so that threads other than the UI thread see the value set at the end of onDestroy.
	 */
	public volatile boolean destroyed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainLayout = new MainLayout(this);
		setContentView(mainLayout);
		// Static, shared across the app; DownloadMgrService.cleanUp uses it to find the download
		// directory.
		AppConstants.currentActivity = this;
		webLayout = mainLayout.webLayout;
		// Must run before any CookieSyncManager.getInstance call, such as the ones in onResume,
		// onPause and AppWebClient.onPageFinished.
		CookieSyncManager.createInstance(this);
		launcher = new SchemaProcesser(this);
		// uiHolder must exist before handleIntent runs at the end of onCreate, because
		// handleIntent reads uiHolder.galleryApi.
		uiHolder = new AppUi(this);
		settings = new NodeProcesser(this);
		// This receiver handles media control, outgoing calls and the app's audio and video
		// actions.
		audioReceiver = new AudioControlReceiver(this) ;
		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction(MediaAction.ACTION_MEDIA_CONTROL); 
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL); 
		intentFilter.addAction(AppConstants.ACTION_AUDIO_PLAY);
		intentFilter.addAction(AppConstants.ACTION_AUDIO_PAUSE);
		intentFilter.addAction(AppConstants.ACTION_AUDIO_NEXT);
		intentFilter.addAction(AppConstants.ACTION_AUDIO_PREV);
		intentFilter.addAction(AppConstants.ACTION_VIDEO_ENTER);
		intentFilter.addAction(AppConstants.ACTION_VIDEO_EXIT);
		registerReceiver(audioReceiver, intentFilter);
		
		
		// A second instance of the same receiver class, registered only for phone state changes
		// and with the highest filter priority.
		phoneReceiver = new AudioControlReceiver(this) ;
		intentFilter = new IntentFilter(); 
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED); 
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(phoneReceiver, intentFilter);
		
		handleIntent();
	}

	/**
	 * The single-picture flag defaults to false and the picture index to -1 when the extras are
	 * absent; the URL is passed on as read.
	 */
	protected void handleIntent() {
		uiHolder.galleryApi.setViewSinglePicFlag(getIntent().getBooleanExtra(
				AppConstants.EXTRA_SINGLE_PIC, false));
		uiHolder.galleryApi.setViewPicIndex(getIntent().getIntExtra(AppConstants.EXTRA_PIC_INDEX, -1));
		String url =getIntent().getStringExtra(AppConstants.EXTRA_URL);
		mainLayout.webLayout.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppConstants.currentActivity = this;
		// Syncing is stopped while the activity is in front and forced again in onPause.
		CookieSyncManager.getInstance().stopSync();
		// The notice a closed window left is shown once, here.
		if (ExitState.notice != null) {
			new TipToast(this).showTip(ExitState.notice, 2000);
			ExitState.notice = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null checks and resets mean each receiver is unregistered at most once.
		if(audioReceiver!=null){
			unregisterReceiver(audioReceiver);
			audioReceiver=null;
		}
		if(phoneReceiver!=null){
			unregisterReceiver(phoneReceiver);
			phoneReceiver=null;
		}	
		// The page stack is released while webLayout is still set, since the next line clears it.
		webLayout.pageStack.release(this);
		mainLayout = null;
		webLayout = null;
		destroyed = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are always reported as handled; only other keys fall through to the
		// default handling.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			uiHolder.navigator.goBack();
			break;
		case KeyEvent.KEYCODE_MENU:
			uiHolder.popupMenu.showPopup();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}

	/**
	 * Calls the superclass key handler directly, so the back key's default behaviour runs without
	 * passing through the override above.
	 */
	public final boolean goBackToWindow() {
		uiHolder.navigator.goBackToWindow();
		return super.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}

	public final void exitWithNotice(String noticeStr) {
		// Stored statically before finishing so the next AppcloudActivity to resume can show it
		// once in onResume.
		ExitState.notice = noticeStr;
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Holds one listener at a time; a second call replaces a listener still waiting for its
	 * result.
	 */
	private ActivityResultListener activityResultListener;

	public final void startActivityForListener(ActivityResultListener l,
			Intent i, int requestCode) {
		activityResultListener = l;
		super.startActivityForResult(i, requestCode);
	}

	public final void setResultListener(ActivityResultListener l) {
		activityResultListener = l;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The listener gets every result regardless of request code and is cleared after one call.
		if (null != activityResultListener) {
			activityResultListener.onActivityResult(requestCode, resultCode,
					data);
			activityResultListener = null;
		}
	}

}
