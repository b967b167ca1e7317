package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.BaseModule;
import com.obvanex.appcloud.process.StyleJsonUtil;

import org.json.JSONObject;

/**
 * 打开链接：{href, target}
 */
public final class Web_API extends BaseModule {

	public Web_API(AppcloudActivity activity) {
		super(activity);
	}

	public void open(String json) {
		JSONObject link = StyleJsonUtil.parseJson(json);
		if (link != null) {
			activity.launcher.dispatch(StyleJsonUtil.getString(link, "href", null),
					StyleJsonUtil.getString(link, "target", null));
		}
	}
}
