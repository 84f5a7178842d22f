/*
 * Cache index keyed by download URI. Reads go through find(), never create entries, and fall back
 * to defaults (NONE, "", CacheItem.empty()). Every setter goes through entry(), which creates a
 * fresh CacheItem on first use, so any setter can register a URI. Only setStatus notifies
 * statusCallback, and only merge calls deleteListener.
 */
package com.garlevel.alossi;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each download URI maps to its CacheItem. The entries are held in a
 * ConcurrentHashMap, so AudioCacheSaver can write a map while the service goes on changing it.
 * Downloaded files go to the folder "audio_cache" in java.io.tmpdir, which Android sets to the
 * app's cache directory.
 */
public class AudioCacheMap {
	/**
	 * Stands for "no cache".
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface DeleteListener {
		void onDeleted(String key, String filePath, boolean success);
	}

	/**
	 * ConcurrentHashMap rejects null keys and values, so a null uri passed to any setter throws
	 * NullPointerException.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	ServiceTracker.StatusCallback statusCallback;
	DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener listener) {
		deleteListener = listener;
	}

	/**
	 * The null check is needed because ConcurrentHashMap.get throws on a null key; here a null uri
	 * simply reads as absent.
	 */
	private CacheItem find(String uri) {
		return uri == null ? null : items.get(uri);
	}

	/**
	 * Returns the stored item itself, so setters change it in place. Anyone who got it through
	 * getItem sees the change.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Copies other's entries into this map, replacing entries under the same URI. When both
	 * entries hold a downloaded file, under different paths, the replaced entry's file is deleted,
	 * and deleteListener is told.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
			CacheItem old = items.put(e.getKey(), e.getValue());
			// Example: the old entry is flagged at /cache/a.mp3 and the new one is flagged at
			// /cache/b.mp3, so a.mp3 is deleted. If either entry is unflagged, the old path is
			// empty or both name the same path, nothing is deleted.
			if (old != null && old.flagged && e.getValue().flagged && old.fileName.length() > 0 && !old.fileName.equals(e.getValue().fileName)) {
				boolean success = new File(old.fileName).delete();
				// The listener also hears of deletes that failed, with success false.
				if (deleteListener != null) {
					deleteListener.onDeleted(e.getKey(), old.fileName, success);
				}
			}
		}
	}

	public boolean contains(String uri) {
		return find(uri) != null;
	}

	/**
	 * Creates the entry if it is missing, and always tells statusCallback.
	 */
	public void setStatus(String uri, CacheItem.CacheState state) {
		entry(uri).state = state;
		if (statusCallback != null) {
			statusCallback.onStatusChanged(uri, state);
		}
	}

	public CacheItem.CacheState getStatus(String uri) {
		CacheItem item = find(uri);
		// An unknown or null URI reports NONE rather than null.
		return item == null ? CacheItem.CacheState.NONE : item.state;
	}

	public boolean isCached(String uri) {
		CacheItem item = find(uri);
		return item != null && item.flagged;
	}

	/**
	 * Returns "" for an unknown URI.
	 */
	public String getPath(String uri) {
		CacheItem item = find(uri);
		return item == null ? "" : item.fileName;
	}

	public void setDownloaded(String uri, boolean downloaded) {
		entry(uri).flagged = downloaded;
	}

	public CacheItem getItem(String uri) {
		CacheItem item = find(uri);
		// Callers get CacheItem.empty() rather than null for an unknown or null URI.
		return item == null ? CacheItem.empty() : item;
	}

	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * The same URI always gets the same path: a name made from the URI, with the URI's file
	 * extension.
	 */
	public String createPath(String uri) {
		// A name-based (version 3, MD5) UUID of the URI's UTF-8 bytes, so the name depends only on
		// the URI; a null uri throws here.
		String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		// For a URI ending in "/song.mp3" the path is the UUID plus ".mp3" inside audio_cache.
		// With no recognisable extension, getFileExtensionFromUrl gives "" and the name is the
		// bare UUID.
		if (extension.length() > 0) {
			name += "." + extension;
		}
		return new File(getDirectory(), name).getPath();
	}

	public void setPath(String uri, String path) {
		entry(uri).fileName = path;
	}

	/**
	 * progress is the saved playback position.
	 */
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}
}
