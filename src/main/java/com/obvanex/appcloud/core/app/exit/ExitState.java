/*
 * Static holder for exit data shared between windows; it cannot be instantiated.
 */
package com.obvanex.appcloud.core.app.exit;

import android.app.Activity;

/**
 * 窗口间的退出状态：exitWithNotice 留下的提示由下一个恢复的窗口显示一次
 */
public final class ExitState {

	public static String notice;

	public static Activity sourceActivity;

	public static String target;

	private ExitState() {
	}
}
