/*
 * Shows a dialog for a JSON command, reading every field as a string with null as the default, and
 * chooses a one-button or two-button dialog from what is present.
 */
package com.obvanex.appcloud.core.appui;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.dialog.DialogHelper;
import com.obvanex.appcloud.process.StyleJsonUtil;

import org.json.JSONObject;

/**
 * showdialog 命令的对话框：{title, message, okText, cancelText, okCallback, cancelCallback}
 */
public final class AppDialog {

	private final AppcloudActivity activity;

	public AppDialog(AppcloudActivity activity) {
		this.activity = activity;
	}

	public void show(JSONObject json) {
		DialogHelper helper = DialogHelper.getInstance(activity);
		String title = StyleJsonUtil.getString(json, "title", null);
		String message = StyleJsonUtil.getString(json, "message", null);
		String okText = StyleJsonUtil.getString(json, "okText", null);
		String cancelText = StyleJsonUtil.getString(json, "cancelText", null);
		String okCallback = StyleJsonUtil.getString(json, "okCallback", null);
		String cancelCallback = StyleJsonUtil.getString(json, "cancelCallback", null);
		// Either a cancel label or a cancel callback gives two buttons; for example,
		// {"message":"x","cancelCallback":"f"} has no cancelText but still gets the two-button
		// dialog, with a null cancel label.
		if (cancelText != null || cancelCallback != null) {
			helper.showDialogWithButtons(title, message, okText, cancelText, okCallback, cancelCallback);
		} else {
			helper.showDialogWithOk(title, message, okText, okCallback);
		}
	}
}
