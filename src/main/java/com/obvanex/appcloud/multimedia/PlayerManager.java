/*
 * Keeps one shared MediaPlayer for the video page as static state. Every method is synchronized on
 * the class, so calls from different threads run one at a time. The player is created on first use
 * and dropped on release; control calls do nothing while no player exists.
 */
package com.obvanex.appcloud.multimedia;

import android.media.MediaPlayer;
import android.os.Handler;

/**
 * 视频页面的播放器。reset 之后发消息 10，由页面加载当前条目
 */
public final class PlayerManager {

	private static MediaPlayer player;

	private static Handler handler;

	private PlayerManager() {
	}

	public static synchronized MediaPlayer getPlayer() {
		if (player == null) {
			// This is created lazily, so after release() the next call makes a fresh player.
			player = new MediaPlayer();
		}
		return player;
	}

	/** a player exists and is not released */
	public static synchronized boolean isReady() {
		return player != null;
	}

	public static synchronized void play() {
		if (player != null) {
			player.start();
		}
	}

	public static synchronized void pause() {
		try {
			if (player != null && player.isPlaying()) {
				player.pause();
			}
		} catch (IllegalStateException e) {
			// not prepared yet: nothing plays
		}
	}

	public static synchronized void seekTo(int position) {
		if (player != null) {
			player.seekTo(position);
		}
	}

	/**
	 * Message 10 is sent even when no player exists, as long as a handler is set.
	 */
	public static synchronized void reset() {
		if (player != null) {
			player.reset();
		}
		if (handler != null) {
			handler.sendEmptyMessage(10);
		}
	}

	public static synchronized void release() {
		if (player != null) {
			player.release();
			// The reference is cleared so that isReady turns false and getPlayer makes a new
			// player.
			player = null;
		}
	}

	public static synchronized void setHandler(Handler h) {
		handler = h;
	}
}
