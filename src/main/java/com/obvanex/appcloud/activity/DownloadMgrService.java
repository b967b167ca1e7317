/*
 * A service that owns the download list and its running tasks. onCreate reads a saved list from
 * the download directory, restores each item and restarts every item whose status is not 0
 * (complete). Each task reports to taskHandler, which builds or updates one notification per item,
 * using the item's list index as its id, and forwards the index to the optional uiHandler. Clients
 * bind through DownloadBinder, then call addToDownloadList or deleteItem and may set uiHandler.
 * onDestroy calls cleanUp, which aborts tasks and writes the list back to storage.
 */
package com.obvanex.appcloud.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obvanex.appcloud.net.DownloadTask;
import com.obvanex.appcloud.core.appui.beans.SongItem;
import com.obvanex.appcloud.core.appui.clazz.lyric.DownloadItem;
import com.obvanex.appcloud.process.AppConfig;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.FileUtil;
import com.obvanex.appcloud.process.ObjectStore;
import com.obvanex.appmill_s301.AppMain;
import com.obvanex.appmill_s301.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadMgrService extends Service {

	/**
	 * Static, so both lists outlive a service instance and are shared with the static helpers.
	 * cleanUp empties downloadItems. onCreate replaces it only when a saved list is read.
	 */
	private static List<DownloadItem> downloadItems = new ArrayList<DownloadItem>();
	/**
	 * A task leaves this list when its completion callback runs, when cancelTask is called or when
	 * cleanUp clears it.
	 */
	private static List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	private NotificationManager notificationManager = null;
	private Context context = this;
	/**
	 * Null until setHandler is called; it gets message 0 when a new item is added and message 1,
	 * with the item index in arg1, on progress.
	 */
	private Handler uiHandler = null;

	@Override
	public void onCreate() {
		Log.i("DownloadMgrService", "onCreate");
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A null result means nothing was saved, and the current list is kept.
		List<DownloadItem> list = (List<DownloadItem>) ObjectStore.readObject(
				FileUtil.getDir(context, FileUtil.DOWNLOAD_DIR), "download_song_list");
		if (list != null) {
			downloadItems = list;
		}
		Log.i("DownloadMgrService", "items:" + downloadItems.size());
		for (DownloadItem item : downloadItems) {
			// Restored before its status is read; paused or failed items (status 1 or 3) are
			// restarted as well.
			item.restore(context);
			if (item.getStatus() != 0) {// 没有下载完成，自动重新下载
				startDownload(item);
			}
		}
		super.onCreate();
	}

	private void startDownload(SongItem item) {
		DownloadTask task = new DownloadTask(item, context, taskHandler,
				new DownloadTask.OnCompleteCallback() {
					@Override
					public void onComplete(DownloadTask task) {
						downloadTasks.remove(task);
						Log.i("DownloadMgrService", "OnCompleteCallback remove:"
								+ task.getItem().getId());
					}
				});
		// Registered before it starts, so findTask can see it at once.
		downloadTasks.add(task);
		task.startTask(new Void[0]);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("DownloadMgrService", "onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("DownloadMgrService", "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("DownloadMgrService", "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("DownloadMgrService", "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.i("DownloadMgrService", "onDestroy");
		cleanUp();
		super.onDestroy();
	}

	/**
	 * Aborts every task, then saves the item list under the current activity's download path and
	 * drops its items from memory.
	 */
	public static void cleanUp() {
		// Each task is aborted before the list is cleared, so none is dropped while still running.
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i) != null) {
				downloadTasks.get(i).abort(true);
			}
		}
		downloadTasks.clear();
		if (downloadItems != null) {
			ObjectStore.writeObject(downloadItems,
					FileUtil.getDir(AppConstants.currentActivity, FileUtil.DOWNLOAD_DIR),
					"download_song_list");
			// Only the saved file keeps the items after this; the in-memory list starts empty.
			downloadItems = new ArrayList<DownloadItem>();
		}
		Log.i("DownloadMgrService", "cleanUp");
	}

	/**
	 * When set, taskHandler ignores progress messages, so no notification or UI message follows.
	 */
	private boolean cancelled = false;

	public final void setCancelled(boolean c) {
		cancelled = c;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	private Handler taskHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (isCancelled()) {// cancelled
					return;
				}
				DownloadItem item = (DownloadItem) msg.obj;
				// An item that is no longer in the list is ignored.
				int index = downloadItems.indexOf(item);
				if (index < 0) {
					return;
				}
				if (!downloadItems.isEmpty()) {
					DownloadItem di = downloadItems.get(index);
					Notification notif = new Notification();
					RemoteViews views = new RemoteViews(context
							.getPackageName(),
							R.layout.download_notification_layout);
					views.setTextViewText(R.id.download_notification_item_name,
							di.getArtist() + "-" + di.getTitle());
					// A zero total gets "0%" to avoid dividing by zero; 512 of 2048 bytes gives
					// 512 * 100 / 2048 = 25.
					if (di.getTotalSize() != 0) {
						views.setTextViewText(
								R.id.download_notification_item_tv, di.getDownloadedSize()
										* 100 / di.getTotalSize() + "%");
					} else {
						views.setTextViewText(
								R.id.download_notification_item_tv, "0%");
					}
					// Both sizes are cast to int to serve as the bar's maximum and current value.
					views.setProgressBar(R.id.download_notification_progressBar1,
							(int) di.getTotalSize(), (int) di.getDownloadedSize(), false);
					// The control text shows status 0 as complete, 1 as paused, 2 as downloading
					// and 3 as failed; any other value leaves it unset.
					switch (di.getStatus()) {
					case 0:
						views.setTextViewText(
								R.id.download_notification_btn_control, "下载完成");
						break;
					case 1:
						views.setTextViewText(
								R.id.download_notification_btn_control, "暂停中");
						break;
					case 2:
						views.setTextViewText(
								R.id.download_notification_btn_control, "下载中");
						break;
					case 3:
						views.setTextViewText(
								R.id.download_notification_btn_control, "下载失败");
						break;
					}
					// A tap opens the class named AppMain in this package with the download
					// manager target and the URL root_path + "downloadmgr?appid=" + the app id.
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(context
							.getPackageName(), context.getPackageName() + "."
							+ AppMain.class.getSimpleName()));
					int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK;
					intent.setFlags(flags);
					intent.putExtra("target", AppConstants.TARGET_DOWNLOAD_MGR);
					AppConfig config = AppConfig.getInstance(context);
					intent.putExtra(
							AppConstants.EXTRA_URL,
							(String) config.getSettings()
									.get("root_path")
									+ "downloadmgr?appid="
									+ config.getAppId());
					// Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they
					// share one PendingIntent whose extras are refreshed each time.
					PendingIntent pendingIntent = PendingIntent.getActivity(
							context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notif.contentIntent = pendingIntent;
					notif.contentView = views;
					notif.icon = R.drawable.icon;
					notif.when = 0;
					notif.flags = Notification.FLAG_AUTO_CANCEL;
					// Using the index as the id makes later progress for the same position replace
					// its notification.
					notificationManager.notify(index, notif);
				}
				if (uiHandler != null) {
					Message uiMsg = uiHandler.obtainMessage(1, index, 0);
					uiHandler.sendMessage(uiMsg);
				}
				break;
			}
		};
	};

	private IBinder binder = new DownloadBinder();

	public final class DownloadBinder extends Binder {
		public final DownloadMgrService getService() {
			return DownloadMgrService.this;
		}
	}

	/**
	 * Null input is ignored. A known item that is complete, or that is downloading (status 2) with
	 * a live task, only gets a toast. Any other known item is restarted, and an unknown one is
	 * started and added at the front.
	 */
	public final void addToDownloadList(SongItem data, boolean showToast) {
		if (data == null) {
			return;
		}
		SongItem item = findItem(data);
		if (item != null) {
			if (item.getStatus() == 0) {
				Toast.makeText(context, R.string.already_loaded,
						Toast.LENGTH_SHORT).show();
				return;
			} else if (findTask(item) != null
					&& item.getStatus() == 2) {
				Toast.makeText(context, R.string.in_downloading_list,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (item == null) {
			startDownload(data);
			// The cast requires the new item to be a DownloadItem; adding it at index 0 moves
			// every other item one position down.
			downloadItems.add(0, (DownloadItem)data);
			if (uiHandler != null) {
				Message uiMsg = uiHandler.obtainMessage(0, null);
				uiHandler.sendMessage(uiMsg);
			}
		} else {
			startDownload(item);
		}
		if (showToast) {
			Toast.makeText(context, R.string.add_downloading_list,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Matches by equals and returns the first matching task, or null.
	 */
	public static DownloadTask findTask(SongItem item) {
		for (int i = 0; i < downloadTasks.size(); i++) {
			if (downloadTasks.get(i).getItem().equals(item)) {
				return downloadTasks.get(i);
			}
		}
		return null;
	}

	/**
	 * Null is ignored; the task is aborted and removed even if it already finished.
	 */
	public static void cancelTask(DownloadTask task) {
		if (task != null) {
			task.abort(true);
			downloadTasks.remove(task);
			Log.i("DownloadMgrService", "cancel Task: " + task.getItem().getId());
		}
	}

	/**
	 * Does nothing when the item is not in the list; otherwise its file is deleted, any task is
	 * cancelled and the item is removed.
	 */
	public final void deleteItem(SongItem data) {
		SongItem item = findItem(data);
		if (item != null) {
			item.deleteFile(context);
			DownloadTask task = findTask(item);
			if (task != null) {
				cancelTask(task);
			}
			boolean removed = downloadItems.remove(item);
			Log.i("DownloadMgrService", "delete, remove item: " + removed);
		}
	}

	private static SongItem findItem(SongItem data) {
		for (int i = 0; i < downloadItems.size(); i++) {
			if (downloadItems.get(i).equals(data)) {
				return downloadItems.get(i);
			}
		}
		return null;
	}

	public final void setHandler(Handler handler) {
		uiHandler = handler;
	}

	/**
	 * Returns the list itself, not a copy; onCreate and cleanUp replace it, so a held reference
	 * can go stale.
	 */
	public static List<DownloadItem> getDownloadItems() {
		return downloadItems;
	}
}
