/*
 * Plays a list of videos passed in the launching intent, one at a time, on a MediaPlayer obtained
 * from PlayerManager, drawing onto a SurfaceView, with a bottom Gallery of thumbnails. Most of the
 * work runs through one Handler. Case 10 resolves the current item's URL and calls prepareAsync,
 * remote ones through a NodeUrlTask. Slow buffering (11), timeouts (12, 13), no network (14) and
 * auto-advance (15) are handled in the same switch, and two Timers post progress (2) and hide (3)
 * messages. onPrepared sizes the surface, starts playback and begins progress ticks, and
 * onCompletion fills four recommendation slots and queues the next item. The flags stopped,
 * playable, mediaReady and hasError are shared by these callbacks and decide which handler cases
 * act.
 */
package com.obvanex.appcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.core.dialog.TipToast;
import com.obvanex.appcloud.loader.ImageTask;
import com.obvanex.appcloud.loader.LoadCallbacks;
import com.obvanex.appcloud.multimedia.PlayerManager;
import com.obvanex.appcloud.net.NetworkUtil;
import com.obvanex.appcloud.process.AppConstants;
import com.obvanex.appcloud.process.AppInitializer;
import com.obvanex.appcloud.process.AppStats;
import com.obvanex.appcloud.process.BitmapCache;
import com.obvanex.appcloud.process.DataCollector;
import com.obvanex.appcloud.process.DisplayUtils;
import com.obvanex.appcloud.process.NodeUrlTask;
import com.obvanex.appmill_s301.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频播放页面
 */
public class VideoPlayerActivity extends BaseActivity implements OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener, SurfaceHolder.Callback{
	
	/**
	 * 底部缩略图画廊
	 */
	Gallery gallery;
	
	/**
	 * 播放完成后显示的推荐面板
	 */
	TableLayout completePanel;
	
	/**
	 * 收藏mv按钮与图标
	 */
	private ImageButton favoriteButton, favoriteIcon;
	
	/**
	 * 重新播放按钮
	 */
	private ImageButton replayButton;
	
	/**
	 * 缩略图（画廊）播放条目适配器
	 */
	GalleryAdapter galleryAdapter;
	
	/**
	 * 异步获取视频地址的任务
	 */
	NodeUrlTask urlTask;
	
	/**
	 * Shows the current item's title, which case 10 of the handler sets.
	 */
	TextView infoText;
	
	/**
	 * 是否可以播放状态标志
	 */
	boolean playable;
	
	/**
	 * 重置播放的恢复播放开始时间(毫秒)
	 */
	int resumePosition;
	
	/**
	 * 是否是本地播放源标志
	 */
	boolean localSource;
	
	/**
	 * 数据列表
	 */
	private List<PlayListItem> items;
	
	/**
	 * Set to this activity in onCreate, and assigned again by the GalleryAdapter constructor,
	 * which writes this outer field.
	 */
	Context context;
	
	/**
	 * 缓冲进度条对话框
	 */
	ProgressDialog progressDialog;
	
	/**
	 * 播放器
	 */
	MediaPlayer mediaPlayer;
	/**
	 * 播放链接地址
	 */
	String videoUrl = "";
	/**
	 * Set by onError and cleared by playItem and after every play/pause tap; while it is set, a
	 * play/pause tap reloads the item instead of toggling it.
	 */
	boolean hasError = false;
	/**
	 * Fallback video size for onPrepared when the player reports a width or height of 0; a
	 * positive reported size replaces it and is kept for later items.
	 */
	private int videoWidth = 320;
	private int videoHeight = 240;
	
	/**
	 * 播放视频容纳窗口
	 */
	private SurfaceView surfaceView = null;
	
	/**
	 * Holder of surfaceView; onStart registers this activity as its callback, so surfaceCreated
	 * and surfaceDestroyed arrive here.
	 */
	private SurfaceHolder surfaceHolder;
	
	/**
	 * 上一个，下一个，播放/暂停 控制按钮
	 */
	private ImageButton prevButton = null, nextButton = null, playPauseButton = null;
	
	/**
	 * 播放进度拖曳条
	 */
	SeekBar seekBar = null;
	
	/**
	 * 视频总时长
	 */
	private int duration = -1;
	
	/**
	 * 是否正在播放
	 */
	boolean playing = false;
	
	/**
	 * surface创建标志
	 */
	private boolean surfaceReady = false;
	
	/**
	 * 播放进度更新定时器
	 */
	Timer progressTimer = null;
	
	/**
	 * 隐藏控制条的定时器
	 */
	private Timer hideTimer = null;
	
	/**
	 * 是否在拖曳拖动条
	 */
	boolean seeking = false;
	/**
	 * Panel with the play controls; showControls fades it in and message 3 fades it out.
	 */
	RelativeLayout controlPanel = null;
	/**
	 * Created in onCreate on the main thread, so every message it handles touches views on that
	 * thread even when Timer threads send it.
	 */
	Handler handler = null;
	
	/**
	 * Codes for seek bar updates (2) and panel hiding (3); the other cases of the switch use the
	 * literals 10 to 15.
	 */
	private final int progressMessage = 2, hideMessage=3;
	/**
	 * Parcelable list from the "play_list" extra; the same list is handed to GalleryAdapter, so
	 * items and playList refer to one list.
	 */
	List<PlayListItem> playList = null;
	/**
	 * Position in playList; previous, next and auto-advance wrap it around both ends.
	 */
	int currentIndex = 0;
	/**
	 * Set by onPause, by timeout 12 and by dismissing the dialog before the item is ready;
	 * playItem clears it, and while it is set most handler cases do nothing.
	 */
	boolean stopped = false;
	/**
	 * True from onPrepared until the next playItem; play/pause only toggles the player while it
	 * holds.
	 */
	boolean mediaReady = false;
	/**
	 * Gallery thumbnail size, 54 by 36 dip converted to pixels, used for layout, scaling and cache
	 * keys.
	 */
	private int thumbWidth = DisplayUtils.dipToPx(54),	
				thumbHeight = DisplayUtils.dipToPx(36);
	
	/**
	 * Sets a full-screen window that keeps the screen on, broadcasts ACTION_VIDEO_ENTER, warns
	 * when on a network other than Wi-Fi, reads the list and start index, registers listeners on
	 * the player and builds the handler. Wiring the controls and starting the first item wait for
	 * onStart and surfaceCreated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 无状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mv_play);
		context = this;
		context.sendBroadcast(new Intent(AppConstants.ACTION_VIDEO_ENTER));
		// The tip shows for 3000 ms, and only when a network is up but it is not Wi-Fi.
		if (NetworkUtil.isNetworkAvailable(this) && !AppInitializer.isWifiConnected(this)) {
			String wifiTip = getString(R.string.wifi_tip);
			new TipToast(this).showTip(wifiTip, 3000);
		}
		playList = getIntent().getParcelableArrayListExtra("play_list");// 播放列表
		// With no "play_id" extra, playback starts at the first item.
		currentIndex = getIntent().getIntExtra("play_id", 0);
		// The buffering listener is added later, in onStart; the listeners here are attached even
		// when onStart bails out.
		mediaPlayer = PlayerManager.getPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		
		infoText = (TextView)findViewById(R.id.IDT_INFO);
		seekBar = (SeekBar)findViewById(R.id.IDS_PLAY_PROGRESS);
		prevButton = (ImageButton)findViewById(R.id.IDB_PRE_MV);
		nextButton = (ImageButton)findViewById(R.id.IDB_NEXT_MV);
		playPauseButton = (ImageButton)findViewById(R.id.IDB_PLAY_PAUSE_MV);
		gallery = (Gallery)findViewById(R.id.IDS_BOTTOM);
		
		galleryAdapter = new GalleryAdapter(this, playList);
		gallery.setAdapter(galleryAdapter);
		
		controlPanel = (RelativeLayout)findViewById(R.id.IDL_CONTROL_PANEL);
		completePanel = (TableLayout) findViewById(R.id.IDP_COMPLETE_PANEL);
		replayButton = (ImageButton) findViewById(R.id.IDB_REPLAY);
		favoriteButton = (ImageButton) findViewById(R.id.IDB_FAVORITE_1);
		favoriteButton.setVisibility(View.GONE);
		favoriteIcon = (ImageButton) findViewById(R.id.IDI_FAVORITE);
		favoriteIcon.setVisibility(View.GONE);
		// Stays false until onPrepared; it gates seek bar updates and taps that toggle the control
		// panel.
		playable = false;
		handler = new Handler() {

			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
					// 开始加载当前条目
				case 10:
					if (!stopped) {
						Log.v("handler", "MVPlayer.PREPARED");
						handler.removeMessages(11);
						completePanel.setVisibility(View.INVISIBLE);
						showControls();
						PlayListItem item = playList.get(currentIndex);
						infoText.setText(item.getTitle());
						videoUrl = item.getPlayUrl();
						localSource = -1 == videoUrl.indexOf("://");
						
						if (-1 != videoUrl.indexOf("://")) {
							if (videoUrl == null || videoUrl.trim().length() < 4) {
								sendDelayed(13, 0);
								break;
							}
							// An earlier lookup is cancelled first, so only the current item's
							// lookup remains tracked in urlTask.
							if (urlTask != null) {
								urlTask.cancel(true);
								urlTask = null;
							}
							// 异步获取真实播放地址
							urlTask = new NodeUrlTask(VideoPlayerActivity.this, new NodeUrlTask.ResultCallback() {
								@Override
								public void onResult(String result) {
									try {
										Log.v("MVPlayActivity", "xxxplay url:" + result);
										if(result.equals("") || result == null) {
											sendDelayed(13, 0);
											return;
										}
										Uri uri = Uri.parse(result.trim());
										// The resolved URL arrived, so the 30 s bad-address
										// fallback is dropped and replaced by the 30 s network
										// timeout.
										handler.removeMessages(13);
										sendDelayed(12, 30000);
										mediaPlayer.setDataSource(VideoPlayerActivity.this, uri);
										mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
										mediaPlayer.prepareAsync();
									} catch (Exception e) {
										e.printStackTrace();
										sendDelayed(13, 0);
									}
								}
							});
							urlTask.execute(new String[] { videoUrl });
							sendDelayed(13, 30000);
						} else {
							try {
								mediaPlayer.setDataSource(VideoPlayerActivity.this, Uri.parse(videoUrl));
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mediaPlayer.setScreenOnWhilePlaying(true);
								mediaPlayer.prepareAsync();
							} catch (Exception e) {
								e.printStackTrace();
								sendDelayed(13, 0);
							}
						}
					}
					break;
				// Fades the panel out over 2000 ms; skipped while stopped, so a hide posted before
				// a pause has no effect.
				case hideMessage:
					if (!stopped) {
						Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
						alphaAnimation.setDuration(2000);
						controlPanel.setAnimation(alphaAnimation);
						controlPanel.setVisibility(View.INVISIBLE);
					}
					break;
				case progressMessage:
					// Reads the position in milliseconds, the same unit onPrepared used for the
					// seek bar maximum.
					if (mediaPlayer != null && playable) {
						seekBar.setProgress(mediaPlayer.getCurrentPosition());
					}
					break;
				case 11:// 缓冲速度过慢
					// Only applies to remote items that PlayerManager does not report as ready;
					// local files never show the slow-buffering tip.
					if (!stopped && !PlayerManager.isReady() && !localSource) {
						Log.v("handler", "MVPlayer.SPEED_LOW");
						dismissProgress();
						new TipToast(VideoPlayerActivity.this).showTip(getString(R.string.play_reset_err),
								2000);
						playing = false;
						showControls();
						updatePlayPauseIcon(false);
					}
					break;
				case 12:// 网络超时
					// The tip and control reset only happen while the connecting dialog is up,
					// i.e. preparation has not finished. stopped is set regardless, so later
					// messages are ignored until playItem runs again.
					if (!stopped) {
						if (progressDialog != null && progressDialog.isShowing()) {
							dismissProgress();
							updatePlayPauseIcon(false);
							if (NetworkUtil.isNetworkAvailable(context)) {
								new TipToast(VideoPlayerActivity.this).showTipWithImage(
										getString(R.string.play_time_out), R.drawable.net_not_cool, 1000);
							} else {
								new TipToast(VideoPlayerActivity.this).showTipWithImage(
										getString(R.string.play_net_err), R.drawable.err_datasource_net, 1000);
							}
							showControls();
							playing = false;
						}
						stopped = true;
					}
					break;
				case 13:// 播放地址错误
					// After the error tip, message 15 moves on to the next item in 5000 ms unless
					// playItem runs first and removes it.
					if (!stopped) {
						if (progressDialog != null && progressDialog.isShowing()) {
							dismissProgress();
							updatePlayPauseIcon(false);
							new TipToast(VideoPlayerActivity.this).showTipWithImage(
									getString(R.string.data_error), R.drawable.err_datasource_net, 1000);
							showControls();
							playing = false;
						}
						sendDelayed(15, 5000);// 5秒后自动切换下一个
					}
					break;
				case 14:// 无网络
					// Unlike the other cases, this one runs even while stopped, because playItem
					// posts it when the network is missing.
					if (progressDialog != null && progressDialog.isShowing()) {
						dismissProgress();
						updatePlayPauseIcon(false);
						showControls();
						playing = false;
					}
					new TipToast(VideoPlayerActivity.this).showTipWithImage(getString(R.string.play_net_err),
							R.drawable.err_datasource_net, 1000);
					break;
				case 15:// 自动切换下一个
					// The progress timer is stopped before switching, so no position from the old
					// item reaches the seek bar.
					if (progressTimer != null) {
						progressTimer.cancel();
						progressTimer = null;
						playable = false;
					}
					// Wraps from the last item to the first: with 5 items, index 4 becomes -1 and
					// then 0.
					if (currentIndex == playList.size() - 1) {
						currentIndex = -1;
					}
					currentIndex++;
					gallery.setSelection(currentIndex);
					resumePosition = -1;
					galleryAdapter.notifyDataSetChanged();
					playItem(currentIndex);
					break;
				}
			}
		};
		// Gives PlayerManager this handler; onDestroy sets it back to null.
		PlayerManager.setHandler(handler);
		gallery.setSelection(currentIndex);
		// -1 means no resume point, so onPrepared starts the item from the beginning.
		resumePosition = -1;
		
	}
	
	/**
	 * Wires the controls only when the player exists and PlayerManager reports ready. Otherwise it
	 * shows the timeout tip and finishes the activity if there is no player. super.onStart is
	 * called on both paths, and the first playItem call comes later from surfaceCreated.
	 */
	@Override
	protected void onStart() {
		
		if(mediaPlayer != null && PlayerManager.isReady()) {
			
			surfaceView = (SurfaceView) findViewById(R.id.IDV_VIDEO);
			if (surfaceView != null) {
				surfaceHolder = surfaceView.getHolder();
				surfaceHolder.addCallback(this);
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // 设置Surface不维护自己的缓冲区，而是等待屏幕的渲染引擎将内容推送到用户面前。
				Log.v("play start", "xxx play restart");
				// With a network, the tap flips playing; a prepared item without errors is paused
				// or resumed, and anything else reloads the current item through playItem. Without
				// a network, only the no-network tip shows.
				playPauseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						if (NetworkUtil.isNetworkAvailable(context)) {
							playing = !playing;
							if (!hasError && mediaReady) {
								if (playing) {
									PlayerManager.play();
								} else {
									PlayerManager.pause();
								}
								updatePlayPauseIcon(playing);
							} else {
								playItem(currentIndex);
							}
						} else {
							runOnUiThread(new PlayNetErrorRunnable());
						}
						hasError = false;
					}
				});
				
				// seeking suppresses progress messages from the timer while the thumb is dragged,
				// and the player seeks once, on release, to the thumb's millisecond value.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
						PlayerManager.seekTo(bar.getProgress());
						seeking = false;
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
						seeking = true;
					}
					
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					}
				});
				// A tap toggles the panel only once the item is prepared; returning false
				// otherwise leaves the event to the view.
				surfaceView.setOnTouchListener(new OnTouchListener() {
					@Override
					public final boolean onTouch(View v, MotionEvent event) {
						boolean touched = true;
						// A tap on the video toggles the control panel.
						if (playable && event.getAction() == MotionEvent.ACTION_DOWN) {
							if (controlPanel.getVisibility() == View.VISIBLE) {
								hideControlsAfter(0);
							} else {
								showControls();
							}
						} else {
							touched = false;
						}
						return touched;
					}
				});
				// Always returns false, so the Gallery still scrolls and reports item clicks after
				// the panel is toggled.
				gallery.setOnTouchListener(new OnTouchListener() {
					@Override
					public final boolean onTouch(View v, MotionEvent event) {
						if (playable && event.getAction() == MotionEvent.ACTION_DOWN) {
							if (controlPanel.getVisibility() == View.VISIBLE) {
								hideControlsAfter(0);
							} else {
								showControls();
							}
						}
						return false;
					}
				});
				// Switches to the tapped thumbnail from its start and paints it with the same
				// green the adapter uses for the current item before the adapter refreshes.
				gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public final void onItemClick(AdapterView<?> av, View view, int position, long id) {
						if (progressTimer != null) {
							progressTimer.cancel();
							progressTimer = null;
							playable = false;
						}
						currentIndex = position;
						resumePosition = -1;
						((ImageView) view).setBackgroundColor(0xFFA0D137);
						galleryAdapter.notifyDataSetChanged();// 更新面板
						playItem(position);
					}
				});
				mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
					@Override
					public final void onBufferingUpdate(MediaPlayer mp, int percent) {
						if (!localSource) {
							// Converts the buffer percentage to the seek bar's millisecond scale:
							// with a maximum of 200000 and 25 percent, the secondary progress
							// becomes 50000.
							int secondProgress = Math.round(((float) seekBar.getMax() * percent) / 100);
							seekBar.setSecondaryProgress(secondProgress);
						}
					}
				});
				prevButton.setOnClickListener(new View.OnClickListener() { // 播放上一个
					@Override
					public final void onClick(View v) {
						if (progressTimer != null) {
							progressTimer.cancel();
							progressTimer = null;
							playable = false;
						}
						// Wraps backwards: from index 0 with 5 items, currentIndex becomes 5 and
						// then 4.
						if (currentIndex == 0) {
							currentIndex = playList.size();
						}
						currentIndex--;
						resumePosition = -1;
						gallery.setSelection(currentIndex);
						galleryAdapter.notifyDataSetChanged();// 更新面板
						playItem(currentIndex);
					}
				});
				nextButton.setOnClickListener(new View.OnClickListener() { // 播放下一个
					@Override
					public final void onClick(View v) {
						if (progressTimer != null) {
							progressTimer.cancel();
							progressTimer = null;
							playable = false;
						}
						if (currentIndex == playList.size() - 1) {
							currentIndex = -1;
						}
						currentIndex++;
						gallery.setSelection(currentIndex);
						resumePosition = -1;
						galleryAdapter.notifyDataSetChanged();// 更新面板
						playItem(currentIndex);
					}
				});
				// Restarts the current item from its start, since -1 skips the resume seek in
				// onPrepared.
				replayButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { // 重新播放
						resumePosition = -1;
						playItem(currentIndex);
					}
				});
			}
		}else {
			new TipToast(this).showTipWithImage(getString(R.string.play_time_out), R.drawable.net_not_cool, 2000);
			playing = false;
			
			super.onStart();
			
			if (mediaPlayer == null) {
				finish();
			}
			return;
		}
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void updatePlayPauseIcon(boolean isPlaying) { // 改变播放暂停按钮图标状态
		if (isPlaying) {
			playPauseButton.setImageResource(R.drawable.pause_btn);
		} else {
			playPauseButton.setImageResource(R.drawable.play_btn);
		}
	}
	
	/**
	 * Making the dialog cancelable before dismissing lets the dismiss listener from playItem run.
	 * That listener cancels the URL task and clears progressDialog, and marks the activity stopped
	 * if the item was not yet prepared.
	 */
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setCancelable(true);
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Clears any pending auto-advance and the error and ready flags, then acts only for an index
	 * inside the list. With a network it shows the connecting dialog, stores the index, clears
	 * stopped, resets PlayerManager and logs a "video_" plus title stats event. Without one it
	 * posts message 14. A null list or out-of-range index leaves only the cleared flags.
	 */
	private void playItem(int index) {
		
		handler.removeMessages(15);
		hasError = false;
		mediaReady = false;
		if (playList != null) {
			int length = playList.size();
			if (index >= 0 && length > index) {
				if (NetworkUtil.isNetworkAvailable(context)) {
					// Only one dialog exists at a time; its dismiss listener sets the field back
					// to null, so the next playItem call builds a new one.
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(this);
						progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public final void onDismiss(DialogInterface dialog) {
								if (urlTask != null && !urlTask.isCancelled()) {
									urlTask.cancel(true);
									urlTask = null;
								}
								dialog.cancel();
								progressDialog = null;
								// Dismissal before the item is ready stops the pending load, so
								// timeout and error messages that arrive later are ignored.
								if (!mediaReady) {
									updatePlayPauseIcon(false);
									stopped = true;
								}
							}
						});
						progressDialog.setMessage(getResources().getString(R.string.connection_net));
						progressDialog.show();
					}
					
					currentIndex = index;
					stopped = false;
					PlayerManager.reset();
					
					AppStats.onEvent(context, null, 3, "video_" + items.get(currentIndex).getTitle());
				} else {
					sendDelayed(14, 0);
				}
				
			}
		}
		
	}
	
	/**
	 * Posts the given code after delay milliseconds; Timer threads also use it, which the Handler
	 * allows.
	 */
	final void sendDelayed(int what, int delay) {
		Message m = handler.obtainMessage();
		m.what = what;
		handler.sendMessageDelayed(m, delay);
	}
	
	/**
	 * Each call starts a new Timer whose thread posts message 3 after delay ms; nothing is
	 * scheduled if the panel is already invisible.
	 */
	final void hideControlsAfter(int delay) {
		if (controlPanel.getVisibility() != View.INVISIBLE) {
			hideTimer = new Timer();
			hideTimer.schedule(new TimerTask() {
				@Override
				public final void run() {
					sendDelayed(hideMessage, 0);
				}
			}, delay);
		}
	}
	
	/**
	 * The fade-in is posted to the handler so it runs on the main thread, and a fade that has
	 * already started is kept. The pending hide timer is cancelled, so a visible panel stays until
	 * the next hideControlsAfter.
	 */
	final void showControls() { // 显示控制条
		if (controlPanel.getVisibility() != View.VISIBLE) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlphaAnimation alphaAnimation = (AlphaAnimation) controlPanel.getAnimation();
					if (alphaAnimation == null || !alphaAnimation.hasStarted()) {
						alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
						alphaAnimation.setDuration(500);
						controlPanel.setAnimation(alphaAnimation);
					}
					controlPanel.setVisibility(View.VISIBLE);
				}
			});
		}
		if (hideTimer != null) {
			hideTimer.cancel();
		}
	}
	
	/**
	 * Back broadcasts ACTION_VIDEO_EXIT and finishes; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			context.sendBroadcast(new Intent(AppConstants.ACTION_VIDEO_EXIT));
			handled = true;
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Menu key-up returns false without calling super, so the default menu handling is not run.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.v("keymenu", "mv play keymenu is click...................");
			handled = false;//屏蔽系统方法
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
		
	}
	
	/**
	 * Pending messages are removed first so no delayed timeout or auto-advance runs during
	 * teardown. The progress timer is then stopped, PlayerManager released and its handler
	 * cleared.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
			playable = false;
		}
		if (mediaPlayer != null) {
			mediaPlayer = null;
		}
		PlayerManager.release();
		PlayerManager.setHandler(null);
		dismissProgress();
		
		Log.v("play Activity", "onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Saves the position as the resume point, sets stopped so queued handler cases do nothing,
	 * stops the player and cancels any URL lookup.
	 */
	@Override
	protected void onPause() {
		stopped = true;
		playing = false;
		
		try {
			resumePosition = mediaPlayer.getCurrentPosition();
		} catch (Exception e) {
			resumePosition = 0; // 没点播过就暂停了，防止空指针，置零
		}
		PlayerManager.pause();
		mediaPlayer.stop();
		if (urlTask != null) {
			urlTask.cancel(true);
			urlTask = null;
		}
		updatePlayPauseIcon(false);
		Log.v("play Activity", "onPause");
		super.onPause();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("surface size changed", "xxx width:" + width + "  " + "height:" + height);
	}
	
	/**
	 * Attaches the new surface to the player and starts the current item. When the surface is
	 * recreated after onPause saved a position, onPrepared seeks back to it.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("surface size changed", "xxx create:");
		surfaceReady = true;
		mediaPlayer.setDisplay(holder);

		playItem(currentIndex);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("surfaceDestroyed", "xxx destroy:");
		// Only this callback and surfaceCreated write the flag.
		surfaceReady = false;
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		
	}
	
	/**
	 * Cancels the network timeout, closes the dialog and marks the item ready, then hides the
	 * controls after 1000 ms. The seek bar range is the duration in milliseconds, and local files
	 * show as fully buffered.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (handler.hasMessages(12)) {
			handler.removeMessages(12);
		}
		dismissProgress();
		playable = true;
		mediaReady = true;
		playing = true;
		hideControlsAfter(1000);
		
		duration = mediaPlayer.getDuration();
		seekBar.setMax(duration);
		seekBar.setProgress(0);
		if (localSource) {
			seekBar.setSecondaryProgress(duration);
		} else {
			seekBar.setSecondaryProgress(0);
		}
		playPauseButton.setImageResource(R.drawable.pause_btn);
		
		int w = mediaPlayer.getVideoWidth();
		int h = mediaPlayer.getVideoHeight();
		videoWidth = w > 0 ? w : videoWidth;
		videoHeight = h > 0 ? h : videoHeight;
		// Fits the video to the display. With a 1280x720 screen equal to the maximum size and a
		// 640x480 video, widthPerc is 2 and heightPerc 1.5. 480*2=960 exceeds 720, so the height
		// becomes 720 and the width 640*1.5+0.5, or 960. When neither branch applies, the surface
		// keeps the full maximum size.
		float widthPerc = AppConstants.screenWidth / (float) videoWidth;
		float heightPerc = AppConstants.screenHeight / (float) videoHeight;
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.width = DisplayUtils.maxWidth;
		lp.height = DisplayUtils.maxHeight;
    	if (videoHeight * widthPerc > DisplayUtils.maxHeight) {
			lp.height = DisplayUtils.maxHeight;
			lp.width = (int) (videoWidth * heightPerc + 0.5f);
		} else if (videoWidth * heightPerc > DisplayUtils.maxWidth) {
			lp.width = DisplayUtils.maxWidth;
			lp.height = (int) (videoHeight * widthPerc + 0.5f);
		}
		surfaceView.setLayoutParams(lp);
		mediaPlayer.start();
		
		// Seeks to the position saved by onPause, then clears it so later items start at 0.
		if (-1 != resumePosition) {
			PlayerManager.seekTo(resumePosition);
			resumePosition = -1;
		}
		// Ticks every 500 ms and posts message 2 unless the user is dragging; only one timer runs,
		// and switching items cancels it.
		if (null == progressTimer) {
			progressTimer = new Timer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public final void run() {
					if (!seeking) {
						sendDelayed(progressMessage, 0);
					}
				}
			}, 0, 500);
		}
	}
	
	/**
	 * Returning false leaves every info event to the default handling.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}
	
	/**
	 * Shows the controls and a paused icon and marks the item unplayable, so the next play/pause
	 * tap reloads it. The tip is skipped while stopped, and returning true keeps MediaPlayer from
	 * calling onCompletion for this error.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) { // 参数没用
		Log.v("play Activity", "onError");
		dismissProgress();
		hasError = true;
		playable = false;
		showControls();
		updatePlayPauseIcon(false);
		if (handler.hasMessages(12)) {
			handler.removeMessages(12);
		}
		if (!stopped) {
			if (localSource) {
				new TipToast(this).showTip(getString(R.string.local_data_err), 2000);
			} else {
				new TipToast(this).showTipWithImage(getString(R.string.data_error), R.drawable.err_datasource_net, 2000);
			}
		}
		return true; // 返回true，不再由系统处理错误
	}
	
	/**
	 * Resets the player and fills up to four recommendation slots with the items after the current
	 * one, wrapping past the end. Then it shows the completion panel and queues message 15.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playPauseButton.setImageResource(R.drawable.play_btn);
		mediaPlayer.reset();
		playable = false;
		// 用当前条目之后的条目填充推荐位
		int listSize = playList.size();
		RelativeLayout[] recommendLayout = new RelativeLayout[] { (RelativeLayout) findViewById(R.id.ID_RECOMMEND_1),
				(RelativeLayout) findViewById(R.id.ID_RECOMMEND_2), (RelativeLayout) findViewById(R.id.ID_RECOMMEND_3),
				(RelativeLayout) findViewById(R.id.ID_RECOMMEND_4) };
		// 按顺序给四个位置添加内容
		for (int i = 0; i < listSize && i < recommendLayout.length; i++) {
			// With 3 items and currentIndex 2, the slots get indices 0, 1 and 2; the loop also
			// stops at the list size, so a short list fills fewer slots.
			int newIndex = (currentIndex + i + 1) % listSize; // 最后一个到达该个时不会大于列表最大值
			PlayListItem newItem = playList.get(newIndex);
			String recommendUrl = newItem.getImageUrl();
			Bitmap bitmap = BitmapCache.getInstance(this).get(recommendUrl);
			// A value without "//" that is numeric is taken as a MediaStore video id, and its
			// micro thumbnail replaces any cached bitmap.
			if (-1 == recommendUrl.indexOf("//") && AppConstants.isNumeric(recommendUrl)) {
				long id = Long.valueOf(recommendUrl);
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
			Bitmap zoomedBitmap = null;
			if (bitmap != null) {
				// Scaled to 74 by 42 dip for the slot; without a bitmap the default image is used.
				zoomedBitmap = Bitmap.createScaledBitmap(bitmap, DisplayUtils.dipToPx(74), DisplayUtils.dipToPx(42), true);
			}
			RelativeLayout playLayout = recommendLayout[i];
			ImageView rImageView = (ImageView) playLayout.findViewById(R.id.IDV_IMG);
			if (zoomedBitmap != null) {
				rImageView.setImageBitmap(zoomedBitmap);
			} else {
				rImageView.setImageResource(R.drawable.video_default_load);
			}
			rImageView.setScaleType(ImageView.ScaleType.FIT_XY); // 设置图片填满imageview,可能会产生内容剪裁，变形
			rImageView.setTag(newItem); // 设置Tag(新播放类)作为标志
			rImageView.setClickable(true); // 设置图片可点击
			rImageView.setOnClickListener(new View.OnClickListener() { // 设置点击事件
				@Override
				public void onClick(View v) { // 点击时进行播放
					// The tag is the item itself, so indexOf finds its position in playList.
					int index = playList.indexOf(v.getTag());
					currentIndex = index;
					gallery.setSelection(currentIndex);
					galleryAdapter.notifyDataSetChanged();// 更新面板
					playItem(index);
				}
			});
			// 设置文本
			TextView rTextView = (TextView) playLayout.findViewById(R.id.TEXT_1);
			rTextView.setTextSize(16);
			String textSource = newItem.getTitle().trim();
			// Titles over 7 characters are cut: "abcdefghij" becomes "abcdefg...".
			if (textSource.length() > 7) {
				textSource = textSource.substring(0, 7) + "...";
			}
			rTextView.setText(textSource);
		}
		
		completePanel.setVisibility(View.VISIBLE);
		sendDelayed(15, 5000);// 5秒自动切换下一个
	}
	
	/**
	 * 无网络时的提示
	 */
	private final class PlayNetErrorRunnable implements Runnable {
		@Override
		public final void run() {
			if (progressDialog != null && progressDialog.isShowing()) {
				dismissProgress();
				updatePlayPauseIcon(false);
				showControls();
				playing = false;
			}
			new TipToast(VideoPlayerActivity.this).showTipWithImage(
					getString(R.string.play_net_err), R.drawable.err_datasource_net, 1000);
		}
	}
	
	/**
	 * 底部缩略图适配器
	 */
	final class GalleryAdapter extends BaseAdapter {
		private PlayListItem currentItem = null;
		private Bitmap currentBitmap = null;
		/**
		 * Writes the outer context and items fields rather than fields of the adapter.
		 */
		public GalleryAdapter(Context galleryContext, List<PlayListItem> newData) {
			context = galleryContext;
			items = newData;
		}
		@Override
		public final int getCount() {
			return items.size();
		}
		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public final long getItemId(int position) {
			return 0;
		}
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageview;
			if (convertView == null) {
				imageview = new ImageView(context);
			} else {
				imageview = (ImageView) convertView;
			}
			currentItem = items.get(position);
			String url = currentItem.getImageUrl();
			imageview.setTag(currentItem);
			imageview.setPadding(2, 2, 2, 2);
			Bitmap savedBitmap = null;
			ImageTask task = null;
			if (position == currentIndex) {
				imageview.setBackgroundColor(0xFFA0D137);
			} else {
				imageview.setBackgroundColor(Color.WHITE);
			}
			// Only addresses containing "//" use the cache and loader; others always get the
			// default image.
			if (-1 != url.indexOf("//")) {
				savedBitmap = BitmapCache.getInstance(VideoPlayerActivity.this).get(url);
				int updateState = DataCollector.getInstance().getUpdateState(url);
				// The thumbnail is loaded when it is not cached, or when the cached copy is
				// not current. The flag passed in tells the task whether a cached copy was missing.
				if (savedBitmap == null || updateState != AppConstants.STATE_UNCHANGED) {
					task = new ImageTask(VideoPlayerActivity.this, currentItem, savedBitmap == null,
							thumbWidth, thumbHeight, true, new LoadCallbacks.OnLoaded() {
						@Override
						public final void onLoaded(Object result, Object object) {
							if (result != null) {
								Bitmap bitmap = (Bitmap) result;
								// The view is looked up by the tag object delivered with the
								// result, so an image lands only on a view still tagged with it.
								ImageView img = (ImageView) gallery.findViewWithTag(object);
								if (img != null) {
									img.setLayoutParams(new Gallery.LayoutParams(thumbWidth, thumbHeight));
									img.setImageBitmap(bitmap);
								}
							}
						}
					});
				}
			}
			if (savedBitmap != null) {
				// 在子线程中缓存缩放后的图片
				currentBitmap = DisplayUtils.scaleBitmap(savedBitmap, thumbWidth, thumbHeight);
				// The thread gets this item's key and bitmap, since later getView calls replace the fields.
				final String key = BitmapCache.buildKey(url, thumbWidth, thumbHeight);
				final Bitmap scaled = currentBitmap;
				new Thread(new Runnable() {
					@Override
					public void run() {
						BitmapCache.getInstance(VideoPlayerActivity.this).put(key, scaled);
						Log.v("VideoPlayActivity put bitmap","put bitmap");
					}
				}).start();
				
				imageview.setImageBitmap(currentBitmap);
			} else {
				imageview.setImageResource(R.drawable.video_default_load);// 默认图片
			}
			imageview.setLayoutParams(new Gallery.LayoutParams(thumbWidth, thumbHeight));
			imageview.setScaleType(ImageView.ScaleType.FIT_XY);// 不保持原始比例，填满ImageView
			// The load starts only after the view is tagged and laid out, so the callback can find
			// and resize it.
			if (task != null) {
				task.load(new String[]{url});
			}
			return imageview;
		}
	}
	
	
}
