/*
 * Finds an icon by name, looking first among the app's drawable resources and then among its
 * assets.
 */
package com.obvanex.appcloud.process;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableUtil {

	private DrawableUtil() {
	}

	/**
	 * What follows LOCAL_ICON_PREFIX: a drawable resource of that name, else an image in the
	 * assets; null when neither exists.
	 */
	public static Drawable getDrawable(Context context, String name) {
		// getIdentifier returns 0 when no drawable has that name, for example a name with a file
		// extension, which then goes to the assets.
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		if (id != 0) {
			return context.getResources().getDrawable(id);
		}
		try {
			return Drawable.createFromStream(context.getAssets().open(name), name);
		} catch (Exception e) {
			return null;
		}
	}
}
