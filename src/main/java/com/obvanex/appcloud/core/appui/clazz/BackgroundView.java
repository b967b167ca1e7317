/*
 * Two stacked full-size images, a cropped background and a stretched mask over it, both set from a
 * style JSON. Each image first shows what BitmapCache returns for its URL, and then a load
 * replaces it when a bitmap arrives.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvanex.appcloud.loader.ImageTask;
import com.obvanex.appcloud.loader.LoadCallbacks;
import com.obvanex.appcloud.process.BitmapCache;
import com.obvanex.appcloud.process.LayoutStyleManager;
import com.obvanex.appcloud.process.StyleJsonUtil;

import org.json.JSONObject;

/**
 * 窗口背景：背景图片，上面是遮罩图片
 */
public final class BackgroundView extends FrameLayout {

	public final ImageView image;

	public final ImageView mask;

	public BackgroundView(Context context) {
		super(context);
		image = new ImageView(context);
		// CENTER_CROP fills the view, keeps the aspect ratio and cuts off the edges; the mask uses
		// FIT_XY to cover the view exactly.
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mask = new ImageView(context);
		mask.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBackground(String json) {
		JSONObject style = StyleJsonUtil.parseJson(json);
		// Unlike in Gallery_API, a visible flag that is true or missing shows this view.
		setVisibility(StyleJsonUtil.opt(style, "visible", true) ? VISIBLE : GONE);
		show(image, StyleJsonUtil.getString(style, LayoutStyleManager.bgImageKey, null));
		show(mask, StyleJsonUtil.getString(style, LayoutStyleManager.maskKey, null));
	}

	private void show(ImageView view, String url) {
		// Replaces the old image at once with whatever the cache returns for this URL, before any
		// load.
		view.setImageBitmap(BitmapCache.getInstance(getContext()).get(url));
		// A null or empty URL skips the load.
		if (url != null && url.length() > 0) {
			new ImageTask(getContext(), view, true, 0, 0, false, new LoadCallbacks.OnLoaded() {
				@Override
				public void onLoaded(Object result, Object target) {
					// A failed load keeps the image taken from the cache.
					if (result != null) {
						((ImageView) target).setImageBitmap((Bitmap) result);
					}
				}
			}).load(new String[] { url });
		}
	}
}
