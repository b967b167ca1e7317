/*
 * Base layout for toolbars that can receive activity results; the default handler ignores them, so
 * subclasses override it to react.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.core.appui.clazz.ActivityResultListener;

/**
 * 工具栏的基类
 */
public class BaseToolbarAPI extends RelativeLayout implements ActivityResultListener {

	public BaseToolbarAPI(Context context) {
		super(context);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
