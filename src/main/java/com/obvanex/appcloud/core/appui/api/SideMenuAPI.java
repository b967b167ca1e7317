/*
 * A non-column toolbar whose style and buttons are set in one call, attributes first and then
 * content.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 侧边菜单：样式与内容一起设置
 */
public class SideMenuAPI extends ToolPanelAPI {

	public SideMenuAPI(Context context) {
		super(context, false);
	}

	public void setAttrAndContent(JSONObject style, JSONArray content) {
		setAttribute(style);
		setContent(content);
	}
}
