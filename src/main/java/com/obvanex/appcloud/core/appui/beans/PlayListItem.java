/*
 * Immutable entry in a video list that can be passed in a Parcel and is compared by all three of
 * its strings.
 */
package com.obvanex.appcloud.core.appui.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 视频播放列表的条目
 */
public final class PlayListItem implements Parcelable {

	private final String title;
	private final String playUrl;
	private final String imageUrl;

	public PlayListItem(String title, String playUrl, String imageUrl) {
		this.title = title;
		this.playUrl = playUrl;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel: title, play URL, then
		// image URL.
		out.writeString(title);
		out.writeString(playUrl);
		out.writeString(imageUrl);
	}

	public static final Parcelable.Creator<PlayListItem> CREATOR = new Parcelable.Creator<PlayListItem>() {
		@Override
		public PlayListItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads follow the write order.
			return new PlayListItem(in.readString(), in.readString(), in.readString());
		}

		@Override
		public PlayListItem[] newArray(int size) {
			return new PlayListItem[size];
		}
	};

	private static boolean same(String a, String b) {
		// Null-safe equality in which two nulls match.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PlayListItem)) {
			return false;
		}
		PlayListItem other = (PlayListItem) o;
		return same(title, other.title) && same(playUrl, other.playUrl) && same(imageUrl, other.imageUrl);
	}

	@Override
	public int hashCode() {
		// Joins the fields with | so that equal items hash the same; a null field appears as
		// "null" in the string.
		return (title + "|" + playUrl + "|" + imageUrl).hashCode();
	}
}
