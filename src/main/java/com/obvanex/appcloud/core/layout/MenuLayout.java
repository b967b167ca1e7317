/*
 * Runs the settings menu opened by the menu key, whose visibility follows its own toggle.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;

import com.obvanex.appcloud.core.appui.api.SideMenuAPI;

/**
 * 设置工具栏（菜单键弹出的菜单）
 */
public final class MenuLayout extends SideMenuAPI {

	private boolean shown = false;

	public MenuLayout(Context context) {
		super(context);
	}

	@Override
	public void setVisibility(int visibility) {
		// While the menu is not shown, every outside request is turned into GONE, so only
		// showPopup can reveal it.
		super.setVisibility(shown ? visibility : GONE);
	}

	/** shows the menu, or hides it when shown */
	public void showPopup() {
		shown = !shown;
		// This calls the superclass directly to bypass the override above.
		super.setVisibility(shown ? VISIBLE : GONE);
	}
}
