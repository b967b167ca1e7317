/*
 * A centered text bar that stays hidden until attributes arrive; null attributes hide it, and
 * otherwise visibility, colors and text are applied, each only when present.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.StyleJsonUtil;

import org.json.JSONObject;

/**
 * 布局中的一栏（广告位、评论栏、下载栏）：可见、颜色与文字来自属性。广告位只是占位，没有广告服务
 */
public class BarView extends TextView {

	public BarView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		// Padding is given in pixels, not dp.
		setPadding(8, 8, 8, 8);
		setVisibility(GONE);
	}

	public void setAttribute(JSONObject attributes) {
		if (attributes == null) {
			setVisibility(GONE);
			return;
		}
		setVisibility(StyleJsonUtil.opt(attributes, "visible", true) ? VISIBLE : GONE);
		int color = AppConstants.parseColor(StyleJsonUtil.getString(attributes, "bgColor", null));
		// Colors that parse to -2 are skipped and the current color is kept, the same rule
		// ToolPanelAPI uses.
		if (color != -2) {
			setBackgroundColor(color);
		}
		color = AppConstants.parseColor(StyleJsonUtil.getString(attributes, "textColor", null));
		if (color != -2) {
			setTextColor(color);
		}
		String text = StyleJsonUtil.getString(attributes, "text", null);
		// A missing text keeps the old text.
		if (text != null) {
			setText(text);
		}
	}

	public void hideAdsView() {
		setVisibility(GONE);
	}
}
