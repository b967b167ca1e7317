/*
 * Converts dip and sp sizes to pixels using the system display metrics, and resizes bitmaps.
 * maxWidth and maxHeight are filled by AppInitializer.init.
 */
package com.obvanex.appcloud.process;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;

public final class DisplayUtils {

	/** the largest area a video may take, set from the screen at start */
	public static int maxWidth;
	public static int maxHeight;

	private DisplayUtils() {
	}

	public static int dipToPx(int dip) {
		// Adding 0.5 rounds to the nearest pixel: 3 dip at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	private static Paint paint(float size) {
		Paint paint = new Paint();
		// The size is in sp and is scaled by scaledDensity, so it follows the user's font size
		// setting.
		paint.setTextSize(size * Resources.getSystem().getDisplayMetrics().scaledDensity);
		return paint;
	}

	public static int measureTextWidth(String text, int size) {
		return (int) Math.ceil(paint(size).measureText(text));
	}

	public static int getTextHeight(float size) {
		Paint.FontMetrics fm = paint(size).getFontMetrics();
		// Height is descent minus the negative ascent, rounded up to whole pixels.
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	/** scales to width x height; a 0 side keeps the aspect, both 0 returns the bitmap as it is */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || (width <= 0 && height <= 0)) {
			return bitmap;
		}
		if (width <= 0) {
			// The missing side comes from the aspect ratio. A 200x100 bitmap asked for height 50
			// gets width 200*50/100 = 100. The max(1, ...) guards prevent a zero divisor and a
			// zero-sized result.
			width = Math.max(1, bitmap.getWidth() * height / Math.max(1, bitmap.getHeight()));
		} else if (height <= 0) {
			height = Math.max(1, bitmap.getHeight() * width / Math.max(1, bitmap.getWidth()));
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap stretchBitmap(Bitmap bitmap, int width, int height) {
		// Unlike scaleBitmap, any side of 0 or less returns the bitmap unchanged.
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
