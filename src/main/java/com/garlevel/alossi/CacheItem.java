/*
 * Mutable record of one cached audio uri, written and read directly through its public fields.
 */
package com.garlevel.alossi;

/**
 * The cache entry of one audio URI: the local file, its download or playback state, whether the
 * file is downloaded (flagged) and the saved playback position (progress).
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public boolean flagged;
	public int progress;

	/**
	 * An entry that stands for no cached file.
	 */
	public static CacheItem empty() {
		// A new object on each call, so changing one never affects another: no file, state NONE,
		// not flagged, progress 0.
		return new CacheItem();
	}
}
