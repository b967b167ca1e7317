/*
 * Maps music broadcasts to the audio player: play, pause, next, previous and the toggle. Outgoing
 * calls, a ringing phone and an answered call pause the music. When a video starts, the music
 * pauses; when the video ends, it resumes only if it was playing before. The player is looked up
 * through the activity on every broadcast.
 */
package com.obvanex.appcloud.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.process.AppConstants;

/**
 * 音乐控制广播与来去电：电话响起或接通时暂停
 */
public final class AudioControlReceiver extends BroadcastReceiver {

	private final AppcloudActivity activity;

	/** the music played when a video began, and plays again when it ends */
	private boolean playingBeforeVideo = false;

	public AudioControlReceiver(AppcloudActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Audio_API audio = activity.uiHolder.audioApi;
		if (AppConstants.ACTION_AUDIO_PLAY.equals(action)) {
			audio.play();
		} else if (AppConstants.ACTION_AUDIO_PAUSE.equals(action)) {
			audio.pause();
		} else if (AppConstants.ACTION_AUDIO_NEXT.equals(action)) {
			audio.next();
		} else if (AppConstants.ACTION_AUDIO_PREV.equals(action)) {
			audio.prev();
		} else if (MediaAction.ACTION_MEDIA_CONTROL.equals(action)) {
			audio.toggle();
		} else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			audio.pause();
		} else if (AppConstants.ACTION_VIDEO_ENTER.equals(action)) {
			// The state is recorded before pausing, since the pause would make isPlaying false.
			playingBeforeVideo = audio.isPlaying();
			audio.pause();
		} else if (AppConstants.ACTION_VIDEO_EXIT.equals(action) && playingBeforeVideo) {
			playingBeforeVideo = false;
			audio.play();
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// Only ringing and off-hook pause; a return to idle does not resume the music.
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				audio.pause();
			}
		}
	}
}
