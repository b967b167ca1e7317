/*
 * A black full-screen overlay that shows one picture loaded from a URL and hides itself when
 * tapped. It starts hidden; GalleryManager.showSinglePic makes it visible and loads the image into
 * the inner ImageView. setStyle parses the style JSON once, and the praise count is read from it
 * later.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvanex.appcloud.loader.ImageTask;
import com.obvanex.appcloud.loader.LoadCallbacks;
import com.obvanex.appcloud.process.StyleJsonUtil;

import org.json.JSONObject;

/**
 * 看图：单张图片全屏显示；样式来自布局的 gallery 部分
 */
public final class Gallery_API extends FrameLayout {

	public final GalleryManager mGalleryManager = new GalleryManager();

	public final ImageView picture;

	private JSONObject style;

	private boolean viewSinglePicFlag = false;

	private int viewPicIndex = -1;

	private int viewPicCid = 0;

	public Gallery_API(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		picture = new ImageView(context);
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setVisibility(GONE);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(GONE);
			}
		});
	}

	public void setStyle(String json) {
		style = StyleJsonUtil.parseJson(json);
		// This can only hide the view: a visible flag that is true or missing leaves the current
		// visibility as it is.
		if (!StyleJsonUtil.opt(style, "visible", true)) {
			setVisibility(GONE);
		}
	}

	public boolean isViewSinglePicFlag() {
		return viewSinglePicFlag;
	}

	public void setViewSinglePicFlag(boolean flag) {
		viewSinglePicFlag = flag;
	}

	public void setViewPicIndex(int index) {
		viewPicIndex = index;
	}

	public void setViewPicCid(int cid) {
		viewPicCid = cid;
	}

	/** the praise count of the gallery style */
	public String getViewPicPraiseNum() {
		return StyleJsonUtil.getString(style, "praiseNum", "0");
	}

	public final class GalleryManager {

		/** the picture alone, full screen */
		public void showSinglePic(String url) {
			// The overlay is shown before the image loads, so the previous picture stays in view
			// until the new bitmap arrives.
			setVisibility(VISIBLE);
			new ImageTask(getContext(), picture, true, 0, 0, false, new LoadCallbacks.OnLoaded() {
				@Override
				public void onLoaded(Object result, Object target) {
					((ImageView) target).setImageBitmap((Bitmap) result);
				}
			}).load(new String[] { url });
		}
	}
}
