/*
 * Holds the media-control action name used in broadcasts.
 */
package com.obvanex.appcloud.multimedia;

public final class MediaAction {

	/** toggles the audio player between play and pause */
	public static final String ACTION_MEDIA_CONTROL = "com.obvanex.appcloud.MEDIA_CONTROL";

	private MediaAction() {
	}
}
