/*
 * Holds the mutable data of one toolbar button: its link and callbacks, colours, images, text,
 * icon and box styling. All of it lives in public fields with defaults. Padding and font are
 * always allocated, while margin, textShadow, boxShadow and border start as null, so code reading
 * them must check for null. Font starts at size 12 and style 0.
 */
package com.obvanex.appcloud.core.model;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * 工具栏按钮的数据，由 ElementButtonLayout.parseData 从样式 JSON 合并而来
 */
public final class Data {

	public static final class Insets {
		/**
		 * The four edges are in the order top, right, bottom, left.
		 */
		public int top, right, bottom, left;
	}

	public final class TextShadow {
		public float radius, dx, dy;
		public int color;
	}

	public static final class BoxShadow {
		public float radius, dx, dy;
		public int color;
	}

	public static final class Font {
		public String family;
		public int size = 12;
		public int style = 0;
	}

	public static final class Border {
		public int width, radius;
		public Insets color;
	}

	public boolean singleton = false;
	/**
	 * identifier, type and contextType all start at -1, and viewId starts at View.NO_ID until a
	 * value is assigned.
	 */
	public int identifier = -1;
	public int type = -1;
	public int contextType = -1;
	public String href;
	public String onLeaveCallback;
	public String target;
	public String defaultTarget;
	public String onClickCallback;
	public int buttonType = 1;
	/** -2: no colour */
	public int bgColor = -2;
	public String bgImg;
	public String text;
	public int textColor = Color.BLACK;
	/** -2: same as textColor */
	public int textActiveColor = -2;
	public int textAlign = 0;
	public int layout = 0;
	public int viewId = View.NO_ID;
	public boolean visible = true;
	public String icon;
	public String toggleIcon;
	public boolean foreColor = false;
	public String foreImg;
	public int maxEms = 4;
	public Insets padding = new Insets();
	public Insets margin;
	public TextShadow textShadow;
	public BoxShadow boxShadow;
	public int iconHeight;
	public int iconWidth;
	public Font font = new Font();
	public Border border;
	public int minHeight = -1;
	public int drawablePadding = 0;

	public Data(Context context) {
	}
}
