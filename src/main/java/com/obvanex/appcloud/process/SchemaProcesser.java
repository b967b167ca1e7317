/*
 * Routes link strings to actions. handleHref removes an optional target prefix and passes the href
 * and target to dispatch. dispatch chooses by href prefix between layout handling, UI commands,
 * external VIEW intents, phone, SMS or mail intents and node pages, and otherwise opens the href
 * according to the target. Pages start a new AppcloudActivity that carries the address in
 * EXTRA_URL. A column target selects an existing column and registers a LayoutRefreshListener so
 * that the layout refreshes after the next load.
 */
package com.obvanex.appcloud.process;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.AppUi;
import com.obvanex.appcloud.core.app.exit.ExitState;
import com.obvanex.appcloud.core.dialog.TipToast;
import com.obvanex.appcloud.core.layout.ColumnState;
import com.obvanex.appcloud.core.layout.LayoutController;

import java.util.List;

/**
 * 处理schema<br>
 *
 */
public final class SchemaProcesser {
	
	/**
	 * Host activity, whose uiHolder, launcher, settings and package manager are used during
	 * dispatch.
	 */
	AppcloudActivity activity;
	
	/**
	 * Layout controller of the host's main layout, read once at construction.
	 */
	LayoutController layout;
	
	public SchemaProcesser(AppcloudActivity activity) {
		this.activity = activity;
		this.layout = this.activity.mainLayout.layoutController;
	}

	/**
	 * 调用不同的处理机制
	 * @param href
	 * @param target
	 */
	public void dispatch(String href, String target) {

		// The loop never repeats, because every branch ends in break or return; it serves as a
		// block that can be left early.
		while (true) {
			if (href == null || href.trim().length() == 0) {
				
				break;
			}
			Log.i("SchemaProcesser", "target:" + target + "  href:" + href);
			
			href = href.trim();
			if (href.length() == 0) {
				break;
			} else if (href.startsWith(AppConstants.PREFIX_LAYOUT) || href.startsWith(AppConstants.PREFIX_LAYOUT.toUpperCase())) {
				// Layout hrefs go to the controller unchanged, with the prefix still attached.
				this.layout.handleLayoutHref(href);
				break;
			} else if (href.startsWith(AppConstants.PREFIX_UI_COMMAND) || href.startsWith(AppConstants.PREFIX_UI_COMMAND.toUpperCase())) {
				// Prefix checks here and below match only the constant's own form or its full
				// upper-case form, so mixed case falls through.
				this.activity.uiHolder.handleCommand(href.substring(AppConstants.PREFIX_UI_COMMAND.length()));
				break;
			
			} else if (href.startsWith(AppConstants.PREFIX_EXTERNAL_VIEW) || href.startsWith(AppConstants.PREFIX_EXTERNAL_VIEW.toUpperCase())) {
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				// Only the text after the external-view prefix becomes the intent URI.
				intent.setData(Uri.parse(href.substring(AppConstants.PREFIX_EXTERNAL_VIEW.length())));
				// Activities are queried before launch, so this branch shows the toast instead of
				// catching ActivityNotFoundException.
				List<ResolveInfo> appList = this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (appList.size() == 0) {
					new TipToast(this.activity).showTip("您的手机无法处理:" + href, 2000);
				} else {
					// Request code 0 is used for every launch in this class except the modal one,
					// which uses 1.
					this.activity.startActivityForResult(intent, 0);
					this.activity.overridePendingTransition(android.R.anim.slide_in_left , android.R.anim.slide_out_right);
				}
				
				break;
			} else if (href.startsWith(AppConstants.PREFIX_NEW_PAGE) || href.startsWith(AppConstants.PREFIX_NEW_PAGE.toUpperCase())) {
				
				// Once the prefix is removed, openNode may also strip a leading TARGET_NEW_PAGE.
				this.openNode(href.substring(AppConstants.PREFIX_NEW_PAGE.length()));
				break;
				
			} else if (href.startsWith(AppConstants.SCHEME_TEL) || href.startsWith(AppConstants.SCHEME_TEL.toUpperCase()) || 
					href.startsWith(AppConstants.SCHEME_SMS) || href.startsWith(AppConstants.SCHEME_SMS.toUpperCase()) ||
					href.startsWith(AppConstants.SCHEME_MAILTO) || href.startsWith(AppConstants.SCHEME_MAILTO.toUpperCase())) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				// Unlike the external-view prefix, the whole href is passed unchanged. Without a
				// handling activity the same 2-second toast is shown.
				intent.setData(Uri.parse(href));
				try {
					this.activity.startActivityForResult(intent, 0);
					this.activity.overridePendingTransition(android.R.anim.slide_in_left , android.R.anim.slide_out_right);
				} catch (ActivityNotFoundException e) {
					new TipToast(this.activity).showTip("您的手机无法处理:" + href, 2000);
				}
				break;
			
			} else {
				
				// With no action prefix matched, the target decides how the href opens: null
				// counts as TARGET_SELF, and an unknown target also opens in self.
				if (target != null && target.equalsIgnoreCase(AppConstants.TARGET_NEW_PAGE)) {
					
					this.openNode(href);
					
				} else if (target != null && target.equalsIgnoreCase(AppConstants.TARGET_FRAME)) {
					
					this.layout.openInFrame(href);
					
				} else if (target != null && target.equalsIgnoreCase(AppConstants.TARGET_SELF) || 
						target == null) {
					
					this.layout.openInSelf(href);
					
				} else if (target != null && target.equalsIgnoreCase(AppConstants.TARGET_SETTINGS)) {
					
					// Settings nodes open with no completion callback, and returning here has the
					// same effect as break because nothing follows the loop.
					this.activity.settings.openNode(href, null);
					return;
					
				} else if (target != null && target.equalsIgnoreCase(AppConstants.TARGET_COLUMN)) {
					
					AppUi ui = this.activity.uiHolder;
					// An index of -1 means neither UI has a column for this href.
					int index = -1;
					//first look at components ui
					if (ui.componentsUi.hasContentInited()) {
						index = ui.componentsUi.hasColumn(href);
					}
					// appsUi is asked only when componentsUi did not find the column.
					if (index == -1 && ui.appsUi.hasContentInited()) //then apps ui
						index = ui.appsUi.hasColumn(href);
					if (index != -1) {
						// The found index goes into the shared static ColumnState, and the href is
						// dispatched again through the launcher as a frame.
						ColumnState.selectedIndex = index;
						this.activity.launcher.dispatch(href, AppConstants.TARGET_FRAME);
						this.layout.loadNotifier.setListener(new LayoutRefreshListener(this));
					} else {
						//execute default open method
						this.activity.launcher.dispatch(href, AppConstants.TARGET_NEW_PAGE);
					}
					
				} else {
					
					this.layout.openInSelf(href);
					
				}
				break;
				
			}
			
		}		
		
	}

	/**
	 * 处理href
	 * @param href
	 */
	public boolean handleHref(String href) {

		// Returns true for any non-blank href other than the literal "null" in any case, whether
		// or not dispatch can act on it.
		boolean handled = false;
		if (href != null && href.trim().length() != 0 && !href.trim().equalsIgnoreCase("null")) {
			
			Log.i("SchemaProcesser", "href:" + href);
			// When no target prefix matches, the href keeps TARGET_SELF and is dispatched
			// unchanged.
			String target = AppConstants.TARGET_SELF;
			href = href.trim();
			
			if (href.startsWith(AppConstants.PREFIX_TARGET_NEW_PAGE) || href.startsWith(AppConstants.PREFIX_TARGET_NEW_PAGE.toUpperCase())) {
				//dispatch node operation
				target = AppConstants.TARGET_NEW_PAGE;
				// Example: PREFIX_TARGET_NEW_PAGE followed by X dispatches X with TARGET_NEW_PAGE,
				// and dispatch then checks X against its own action prefixes.
				href = href.substring(AppConstants.PREFIX_TARGET_NEW_PAGE.length());
				this.dispatch(href, target);
			} else if (href.startsWith(AppConstants.PREFIX_TARGET_FRAME) || href.startsWith(AppConstants.PREFIX_TARGET_FRAME.toUpperCase())) {
				
				target = AppConstants.TARGET_FRAME;
				href = href.substring(AppConstants.PREFIX_TARGET_FRAME.length());
				this.dispatch(href, target);
			} else if (href.startsWith(AppConstants.PREFIX_TARGET_SELF) || href.startsWith(AppConstants.PREFIX_TARGET_SELF.toUpperCase())) {
				
				target = AppConstants.TARGET_SELF;
				href = href.substring(AppConstants.PREFIX_TARGET_SELF.length());
				this.dispatch(href, target);
				
			} else if (href.startsWith(AppConstants.PREFIX_TARGET_COLUMN) || href.startsWith(AppConstants.PREFIX_TARGET_COLUMN.toUpperCase())) {
				
				target = AppConstants.TARGET_COLUMN;
				href = href.substring(AppConstants.PREFIX_TARGET_COLUMN.length());
				this.dispatch(href, target);
			} else if (href.startsWith(AppConstants.PREFIX_TARGET_SETTINGS) || href.startsWith(AppConstants.PREFIX_TARGET_SETTINGS.toUpperCase())) {
				
				target = AppConstants.TARGET_SETTINGS;
				href = href.substring(AppConstants.PREFIX_TARGET_SETTINGS.length());
				this.dispatch(href, target);
			} else {
				
				this.dispatch(href, target);
				
			}
			handled = true;
		}
		
		return handled;

	}

	/**
	 * 以页面模式打开节点<br>
	 * @param href
	 */
	private void openNode(String href) {
		String nodeUrl = href;
		// The href is lower-cased only for the comparison, and the cut is taken from the original
		// href.
		if (href.toLowerCase().startsWith(AppConstants.TARGET_NEW_PAGE)) {
			nodeUrl = href.substring(AppConstants.TARGET_NEW_PAGE.length());
		}
		Intent intent = new Intent();
		intent.setClass(this.activity, AppcloudActivity.class);
		// The node address reaches the new AppcloudActivity in the EXTRA_URL extra.
		intent.putExtra(AppConstants.EXTRA_URL, nodeUrl);
		this.activity.startActivityForResult(intent, 0);
		this.activity.overridePendingTransition(android.R.anim.slide_in_left , android.R.anim.slide_out_right);
		
	}
	
	/**
	 * 以modal方式打开节点<br>
	 * @param href
	 * @param target
	 */
	public void openNodeActivityForResult(String href, String target) {
		String nodeUrl = href;
		
		if (href.toLowerCase().startsWith(AppConstants.TARGET_NEW_PAGE)) {
			nodeUrl = href.substring(AppConstants.TARGET_NEW_PAGE.length());
		}
		Intent intent = new Intent();
		intent.setClass(this.activity, AppcloudActivity.class);
		intent.putExtra(AppConstants.EXTRA_URL, nodeUrl);
		// These ExitState fields are static, so opening another modal node overwrites the saved
		// source activity and target.
		ExitState.sourceActivity = this.activity;
		ExitState.target = target;
		// The launch goes through the activity's own startActivityForListener with a null first
		// argument and request code 1.
		this.activity.startActivityForListener(null, intent, 1);
		this.activity.overridePendingTransition(android.R.anim.slide_in_left , android.R.anim.slide_out_right);
		
	}
	
}
