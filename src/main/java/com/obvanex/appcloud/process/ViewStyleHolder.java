/*
 * Groups the JSON styles of one view. Item styles sit in a TreeMap keyed by viewId, so getContent
 * lists them in ascending id order. clone makes a deep copy by writing each JSON object to text
 * and parsing it again, so changes to a clone's styles leave the source untouched.
 */
package com.obvanex.appcloud.process;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个控件的样式：自身样式、播放列表、标题样式、按钮样式，以及按 viewId 排列的条目样式
 */
public final class ViewStyleHolder implements Cloneable {

	private JSONObject style;
	private JSONObject playlist;
	private JSONObject labelStyle;
	private JSONObject buttonStyle;
	private TreeMap<Integer, JSONObject> itemStyles = new TreeMap<Integer, JSONObject>();

	public JSONObject getStyle() {
		return style;
	}

	public void setStyle(JSONObject style) {
		this.style = style;
	}

	public JSONObject getPlaylist() {
		return playlist;
	}

	public void setPlaylist(JSONObject playlist) {
		this.playlist = playlist;
	}

	public JSONObject getLabelStyle() {
		return labelStyle;
	}

	public void setLabelStyle(JSONObject labelStyle) {
		this.labelStyle = labelStyle;
	}

	public JSONObject getButtonStyle() {
		return buttonStyle;
	}

	public void setButtonStyle(JSONObject buttonStyle) {
		this.buttonStyle = buttonStyle;
	}

	public Map<Integer, JSONObject> getItemStyles() {
		// The live map is returned, and putting into it changes this holder; there is no other way
		// to add item styles.
		return itemStyles;
	}

	/** the item styles in viewId order */
	public JSONArray getContent() {
		JSONArray content = new JSONArray();
		// Keys 3, 1, 2 come out as items 1, 2, 3, whatever order they were put in.
		for (JSONObject item : itemStyles.values()) {
			content.put(item);
		}
		return content;
	}

	private static JSONObject copy(JSONObject obj) {
		return obj == null ? null : StyleJsonUtil.parseJson(obj.toString());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies only the field references, so each field is replaced below. Without
		// that, the clone would share and alter the same JSON objects.
		ViewStyleHolder copy = (ViewStyleHolder) super.clone();
		copy.style = copy(style);
		copy.playlist = copy(playlist);
		copy.labelStyle = copy(labelStyle);
		copy.buttonStyle = copy(buttonStyle);
		copy.itemStyles = new TreeMap<Integer, JSONObject>();
		for (Map.Entry<Integer, JSONObject> e : itemStyles.entrySet()) {
			copy.itemStyles.put(e.getKey(), copy(e.getValue()));
		}
		return copy;
	}
}
