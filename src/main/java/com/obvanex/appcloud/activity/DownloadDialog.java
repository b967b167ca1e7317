/*
 * Shows the progress of one download in a title-less window. The URL, file name and size label
 * come from the launching intent. A DownloadAsyncTask fetches the file and reports to
 * downloadHandler: message 0 carries the percentage in arg1, and message 1 means the download
 * finished and sets the view to 100%. The download is also recorded as a statistics event named
 * "down_" plus the file name.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.net.DownloadAsyncTask;
import com.obvanex.appcloud.process.AppStats;
import com.obvanex.appmill_s301.R;

public class DownloadDialog extends Activity {

	private TextView fileSizeView;
	private TextView percentView;
	private ProgressBar progressBar;
	
	/**
	 * Bound to the main thread when the activity is created, so the task's messages update the
	 * views there.
	 */
	private Handler downloadHandler = new Handler() {

		@Override
		public final void handleMessage(Message message) {
			switch (message.what) {
			case 0:
				int percent = message.arg1;
				percentView.setText(percent + "%");
				/* 显示下载进度条 */
				progressBar.setProgress(percent);
				break;

			case 1:
				percentView.setText("100%");
				/* 下载完成 */
				progressBar.setProgress(100);
				break;
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which is when Android applies window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.warn_newversion_loading);
		fileSizeView = (TextView) findViewById(R.id.tv_filesize);
		percentView = (TextView) findViewById(R.id.tv_progress);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.seekbar_layout);
		progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
		progressBar.setProgress(0);
		
		String url = getIntent().getStringExtra("url");
		String fileName = getIntent().getStringExtra("fileName");
		// The size extra is a ready-made label and is shown as text only.
		String fileLabel = getIntent().getStringExtra("fileSize");
		
		fileSizeView.setText("安装包大小" + fileLabel);
		percentView.setText("0%");
		
		DownloadAsyncTask downloadTask = new DownloadAsyncTask(DownloadDialog.this,
				fileName, downloadHandler);
		downloadTask.execute(url);
		
		// The event is sent with a null name, type 2 and the file name as its label.
		AppStats.onEvent(this, null, 2, "down_" + fileName);
	}
}
