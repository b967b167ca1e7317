/*
 * Recognises addresses made of PREFIX_LAYOUT followed by a layout name, and loads the bundled
 * layout they name as a node.
 */
package com.obvanex.appcloud.core.layout;

import com.obvanex.appcloud.core.appui.beans.NodeBean;
import com.obvanex.appcloud.process.AppConstants;

/**
 * 本地布局地址：PREFIX_LAYOUT 加布局名
 */
public final class LocalLayouts {

	private LocalLayouts() {
	}

	public static boolean isLocal(String url) {
		// The check trims and lowercases the address first, and null is never local.
		return url != null && url.trim().toLowerCase().startsWith(AppConstants.PREFIX_LAYOUT);
	}

	public static NodeBean load(String url) {
		// The prefix is cut from the trimmed address without lowercasing it, so the name keeps its
		// case. An address without the prefix is used whole as the layout name.
		String name = isLocal(url) ? url.trim().substring(AppConstants.PREFIX_LAYOUT.length()) : url;
		return new NodeBean(url, LayoutLoader.load(name).getJson());
	}
}
