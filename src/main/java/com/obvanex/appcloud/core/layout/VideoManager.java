/*
 * Turns the layout's stored playlist into a list of PlayListItem and starts VideoPlayerActivity at
 * the chosen entry.
 */
package com.obvanex.appcloud.core.layout;

import android.app.Activity;
import android.content.Intent;

import com.obvanex.appcloud.activity.VideoPlayerActivity;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.process.StyleJsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 布局的视频播放列表 {attributes:[{title, playUrl, imageUrl}]}
 */
public final class VideoManager {

	/**
	 * The playlist is static, so it is shared by all instances and stays until setPlaylist is
	 * called again.
	 */
	private static JSONObject playlist;

	public static void setPlaylist(JSONObject list) {
		playlist = list;
	}

	/** plays the layout's playlist from index in the video player */
	public void play(Activity activity, int index) {
		JSONArray items = StyleJsonUtil.getArray(playlist, "attributes");
		// When no playlist is set or it has no attributes, the player is not started at all.
		if (items == null || items.length() == 0) {
			return;
		}
		ArrayList<PlayListItem> list = new ArrayList<PlayListItem>();
		for (int i = 0; i < items.length(); i++) {
			// An entry that is not an object or lacks fields still becomes an item, with empty
			// strings for what is missing.
			JSONObject item = items.optJSONObject(i);
			list.add(new PlayListItem(StyleJsonUtil.getString(item, "title", ""),
					StyleJsonUtil.getString(item, "playUrl", ""), StyleJsonUtil.getString(item, "imageUrl", "")));
		}
		Intent intent = new Intent(activity, VideoPlayerActivity.class);
		intent.putParcelableArrayListExtra("play_list", list);
		// An index outside the list falls back to the first item: with 3 items, index 5 or -1
		// plays item 0.
		intent.putExtra("play_id", index >= 0 && index < list.size() ? index : 0);
		activity.startActivity(intent);
	}
}
