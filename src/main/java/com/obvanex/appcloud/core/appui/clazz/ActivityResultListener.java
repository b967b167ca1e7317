/*
 * Receives an activity result with the same arguments as Activity.onActivityResult.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Intent;

public interface ActivityResultListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
