/*
 * A module that parses the JSON command and plays the layout's video list starting at the given
 * index, or at 0 when the key is missing.
 */
package com.obvanex.appcloud.core.appui.api;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.BaseModule;
import com.obvanex.appcloud.core.layout.VideoManager;
import com.obvanex.appcloud.process.StyleJsonUtil;

/**
 * 看视频：ui://video?{"index":N} 从第 N 个开始播放布局的视频列表
 */
public final class Video_API extends BaseModule {

	/**
	 * The command name that AppUi.handleCommand matches, ignoring case.
	 */
	public static String NAME = "video";

	public final VideoManager mVideoManager = new VideoManager();

	public Video_API(AppcloudActivity activity) {
		super(activity);
	}

	public void showFromJson(String json) {
		mVideoManager.play(activity, StyleJsonUtil.getInt(StyleJsonUtil.parseJson(json), "index", 0));
	}
}
