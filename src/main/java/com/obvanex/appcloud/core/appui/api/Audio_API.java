/*
 * A clickable bar that plays a JSON playlist through one MediaPlayer. playIndex resets the player
 * and prepares the song asynchronously, and onPrepared starts it only if playing is still true, so
 * a pause during preparation holds. prepared tracks the player's state and playing tracks the
 * user's choice; showSong redraws the text from both. When a song completes, next() moves on and
 * wraps to the first.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import com.obvanex.appcloud.core.appui.clazz.BarView;
import com.obvanex.appcloud.core.appui.clazz.lyric.DownloadItem;
import com.obvanex.appcloud.process.StyleJsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音乐播放条：播放列表中的歌曲 {id, title, artist, url}，点击播放或暂停
 */
public final class Audio_API extends BarView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private final MediaPlayer player = new MediaPlayer();

	private JSONArray playlist = new JSONArray();

	/**
	 * -1 means no song has been chosen; play() does nothing then.
	 */
	private int index = -1;

	/**
	 * start() and pause() are called on the player only once this is true, so play() before
	 * preparation just sets playing and leaves onPrepared to start the song.
	 */
	private boolean prepared = false;

	private boolean playing = false;

	public Audio_API(Context context) {
		super(context);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void setStyle(JSONObject style) {
		setAttribute(style);
		showSong();
	}

	public int getPlaylistSize() {
		return playlist.length();
	}

	/** takes the songs and starts the first */
	public void setPlaylistAuto(JSONArray songs) {
		// A null list becomes empty; an empty list keeps the old index, which then points past the
		// end, so getCurrentSong returns null.
		playlist = songs == null ? new JSONArray() : songs;
		if (playlist.length() > 0) {
			playIndex(0);
		}
	}

	private void playIndex(int i) {
		index = i;
		// Cleared before reset so that play() and pause() leave the player alone until onPrepared
		// runs again.
		prepared = false;
		playing = true;
		showSong();
		try {
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// A missing url becomes an empty string; any exception here, such as one from
			// setDataSource, marks the bar paused.
			player.setDataSource(StyleJsonUtil.getString(playlist.optJSONObject(i), "url", ""));
			player.prepareAsync();
		} catch (Exception e) {
			Log.w("Audio_API", "can't play song " + i, e);
			playing = false;
			showSong();
		}
	}

	private void showSong() {
		DownloadItem song = getCurrentSong();
		if (song != null) {
			// Shows the play sign while playing and the pause sign otherwise, followed by "artist
			// - title".
			setText((playing ? "\u25B6 " : "\u275A\u275A ") + song.getArtist() + " - " + song.getTitle());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (playing) {
			mp.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		next();
	}

	public boolean isPlaying() {
		return playing;
	}

	public void play() {
		if (index < 0) {
			return;
		}
		playing = true;
		if (prepared) {
			player.start();
		}
		showSong();
	}

	public void pause() {
		playing = false;
		if (prepared && player.isPlaying()) {
			player.pause();
		}
		showSong();
	}

	public void toggle() {
		if (playing) {
			pause();
		} else {
			play();
		}
	}

	public void next() {
		if (playlist.length() > 0) {
			// Wraps around: with 3 songs, index 2 goes to (2+1)%3 = 0, and the starting index -1
			// goes to 0.
			playIndex((index + 1) % playlist.length());
		}
	}

	public void prev() {
		if (playlist.length() > 0) {
			// Adds the length before the modulo so the result stays non-negative: index 0 of 3
			// gives (0-1+3)%3 = 2.
			playIndex((index - 1 + playlist.length()) % playlist.length());
		}
	}

	/** the song now in the player, null when there is none */
	public DownloadItem getCurrentSong() {
		JSONObject song = index < 0 ? null : playlist.optJSONObject(index);
		if (song == null) {
			return null;
		}
		// Builds a new DownloadItem on each call, with "" for a missing title or artist and null
		// for a missing id or url.
		return new DownloadItem(StyleJsonUtil.getString(song, "id", null), StyleJsonUtil.getString(song, "title", ""),
				StyleJsonUtil.getString(song, "artist", ""), StyleJsonUtil.getString(song, "url", null));
	}
}
