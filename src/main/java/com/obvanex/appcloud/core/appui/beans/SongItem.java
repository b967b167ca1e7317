/*
 * Serializable song record identified by its id alone, with a changeable download status and a
 * file path derived from the id.
 */
package com.obvanex.appcloud.core.appui.beans;

import android.content.Context;

import com.obvanex.appcloud.process.FileUtil;

import java.io.File;
import java.io.Serializable;

/**
 * 歌曲。status：0 完成，1 暂停，2 下载中，3 失败
 */
public class SongItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String title;
	private final String artist;
	private final String url;
	/**
	 * Volatile, so a status set on one thread is seen by readers on other threads; new songs start
	 * at 1.
	 */
	private volatile int status = 1;

	public SongItem(String id, String title, String artist, String url) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getUrl() {
		return url;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** where the song is downloaded to */
	public File getFile(Context context) {
		// The file is <id>.mp3 in the download directory.
		return new File(FileUtil.getDir(context, FileUtil.DOWNLOAD_DIR), id + ".mp3");
	}

	public void deleteFile(Context context) {
		// The result of delete() is ignored, so a missing file is not an error.
		getFile(context).delete();
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts, so a SongItem built from an id alone, as in AppUi.deleteDownload,
		// equals the stored song with that id; an item with a null id equals nothing.
		return o instanceof SongItem && id != null && id.equals(((SongItem) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
