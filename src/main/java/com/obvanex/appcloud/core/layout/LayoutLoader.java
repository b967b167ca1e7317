/*
 * Reads a bundled layout from the assets through the current activity. For the name "home" it
 * reads layouts/home.json.
 */
package com.obvanex.appcloud.core.layout;

import com.obvanex.appcloud.core.appui.beans.LayoutBean;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.ObjectStore;

/**
 * 加载打包的布局 assets/layouts/NAME.json
 */
public final class LayoutLoader {

	private LayoutLoader() {
	}

	public static LayoutBean load(String name) {
		// The asset is read through AppConstants.currentActivity, so that activity must be set
		// before this is called.
		return new LayoutBean(ObjectStore.readAsset(AppConstants.currentActivity, "layouts/" + name + ".json"));
	}
}
