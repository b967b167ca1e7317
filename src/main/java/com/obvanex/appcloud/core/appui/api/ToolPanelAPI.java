/*
 * A relative layout of buttons built from JSON. setAttribute applies visibility, color and a
 * background image; setContent rebuilds the row, anchoring each button to the right of the one
 * before it. In column mode each rebuild marks the button at the shared ColumnState.selectedIndex
 * as selected, and hasColumn maps a link back to its button's index.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.obvanex.appcloud.core.layout.ColumnState;
import com.obvanex.appcloud.core.layout.ElementButtonLayout;
import com.obvanex.appcloud.loader.ImageTask;
import com.obvanex.appcloud.loader.LoadCallbacks;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.StyleJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具栏：属性来自样式，内容是一排按钮。栏目工具栏选中 ColumnState.selectedIndex 的按钮
 */
public class ToolPanelAPI extends BaseToolbarAPI {

	private final boolean column;

	private final List<ElementButtonLayout> buttons = new ArrayList<ElementButtonLayout>();

	private boolean contentInited = false;

	public ToolPanelAPI(Context context, boolean column) {
		super(context);
		this.column = column;
		// Starts hidden until setAttribute shows it.
		setVisibility(GONE);
	}

	public void setAttribute(JSONObject style) {
		setVisibility(StyleJsonUtil.opt(style, "visible", true) ? VISIBLE : GONE);
		int color = AppConstants.parseColor(StyleJsonUtil.getString(style, "bgColor", null));
		if (color != -2) {
			setBackgroundColor(color);
		}
		String bgImg = StyleJsonUtil.getString(style, "bgImg", null);
		if (bgImg != null) {
			new ImageTask(getContext(), this, true, 0, 0, false, new LoadCallbacks.OnLoaded() {
				@Override
				public void onLoaded(Object result, Object target) {
					// A failed load leaves the current background in place.
					if (result != null) {
						setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) result));
					}
				}
			}).load(new String[] { bgImg });
		}
	}

	/** one button for each item, each right of the one before */
	public void setContent(JSONArray content) {
		// Indexes in buttons count only the items that are objects, so a skipped item shifts the
		// later indexes used by selectedIndex and hasColumn.
		removeAllViews();
		buttons.clear();
		int previous = View.NO_ID;
		for (int i = 0; content != null && i < content.length(); i++) {
			JSONObject item = StyleJsonUtil.getObject(content, i);
			if (item == null) {
				continue;
			}
			ElementButtonLayout button = new ElementButtonLayout(getContext());
			button.parseData(item);
			if (button.data.viewId == View.NO_ID) {
				// An item without an id gets its 1-based position; for example, the third item
				// gets 3.
				button.data.viewId = i + 1;
			}
			// The anchor is the previous button's id, or NO_ID for the first button.
			button.setAnchorViewId(previous);
			button.applyData();
			// Only when applyData has set no RelativeLayout params does the panel place the button
			// itself, to the right of the previous button and centered vertically.
			if (!(button.getLayoutParams() instanceof LayoutParams)) {
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if (previous != View.NO_ID) {
					params.addRule(RIGHT_OF, previous);
				}
				params.addRule(CENTER_VERTICAL);
				button.setLayoutParams(params);
			}
			addView(button);
			buttons.add(button);
			previous = button.getId();
		}
		// The range check means a negative or too-large selectedIndex selects nothing.
		if (column && ColumnState.selectedIndex >= 0 && ColumnState.selectedIndex < buttons.size()) {
			buttons.get(ColumnState.selectedIndex).setSelectedState(true);
		}
		contentInited = true;
	}

	public boolean hasContentInited() {
		return contentInited;
	}

	/** the index of the button that opens href, -1 when none does */
	public int hasColumn(String href) {
		for (int i = 0; i < buttons.size(); i++) {
			// A null href never matches, and the first matching button wins.
			if (href != null && href.equals(buttons.get(i).data.href)) {
				return i;
			}
		}
		return -1;
	}
}
