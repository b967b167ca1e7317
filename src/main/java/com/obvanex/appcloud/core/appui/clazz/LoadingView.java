/*
 * An overlay with two progress displays: a start screen showing the app name and a 0 to 100 bar,
 * and an indeterminate page-loading bar along the top. Both start hidden. initStartAnim resets the
 * start screen and shows it, addProgress advances it, and stopStartAnim hides it.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appmill_s301.R;

/**
 * 启动画面（带进度）与页面加载条
 */
public final class LoadingView extends FrameLayout {

	public final LinearLayout startScreen;

	public final ProgressBar startProgress;

	public final ProgressBar loadingBar;

	private int progress = 0;

	public LoadingView(Context context) {
		super(context);
		startScreen = new LinearLayout(context);
		startScreen.setOrientation(LinearLayout.VERTICAL);
		startScreen.setGravity(Gravity.CENTER);
		startScreen.setBackgroundColor(Color.rgb(0x1E, 0x6F, 0xD9));
		TextView name = new TextView(context);
		name.setText(R.string.app_name);
		name.setTextColor(Color.WHITE);
		name.setTextSize(24);
		startScreen.addView(name);
		// The horizontal style draws a bar; without it, ProgressBar draws a spinner.
		startProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		startProgress.setMax(100);
		startScreen.addView(startProgress, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		startScreen.setVisibility(GONE);
		addView(startScreen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		loadingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		loadingBar.setIndeterminate(true);
		loadingBar.setVisibility(GONE);
		addView(loadingBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	public void initStartAnim() {
		setProgress(0);
		startScreen.setVisibility(VISIBLE);
	}

	public synchronized void setProgress(int value) {
		// Caps the value at 100 with no lower bound; for example, 90 plus 30 gives 100.
		progress = Math.min(100, value);
		startProgress.setProgress(progress);
	}

	public synchronized void addProgress(int value) {
		// Adds to the stored value rather than the bar's value, inside the same lock as
		// setProgress, so two concurrent adds do not lose an update.
		setProgress(progress + value);
	}

	public void stopStartAnim() {
		startScreen.setVisibility(GONE);
	}

	public void showLoadingBar() {
		loadingBar.setVisibility(VISIBLE);
	}

	public void hideLoadingBar() {
		loadingBar.setVisibility(GONE);
	}
}
