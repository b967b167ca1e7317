/*
 * Builds the window's root view: a RelativeLayout whose first child is the full-size WebLayout. It
 * also creates the LayoutController, which works on the same activity.
 */
package com.obvanex.appcloud.core.layout;

import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;

/**
 * 窗口的根布局：网页区域，以及 AppUi 加入的工具栏、背景等控件
 */
public final class MainLayout extends RelativeLayout {

	public final WebLayout webLayout;

	public final LayoutController layoutController;

	public MainLayout(AppcloudActivity activity) {
		super(activity);
		webLayout = new WebLayout(activity);
		// This is added first, so views added later, such as toolbars and backgrounds, are drawn
		// above the page.
		addView(webLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layoutController = new LayoutController(activity);
	}
}
