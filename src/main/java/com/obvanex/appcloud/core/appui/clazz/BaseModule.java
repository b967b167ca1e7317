/*
 * Base class for UI modules, holding the window they act on.
 */
package com.obvanex.appcloud.core.appui.clazz;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.process.AppConstants;

/**
 * 界面模块的基类：所属的窗口
 */
public class BaseModule {

	public AppcloudActivity activity;

	/** the current window */
	public BaseModule() {
		// Takes AppConstants.currentActivity at construction time, so the module keeps whatever
		// value that field held then.
		this(AppConstants.currentActivity);
	}

	public BaseModule(AppcloudActivity activity) {
		this.activity = activity;
	}
}
