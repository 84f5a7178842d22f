/*
 * Runs on the IntentService worker, one request at a time. It changes the registered map when
 * there is one, so the live map and the file agree after the write. Otherwise it reads the map
 * from disk, or starts an empty map when the file does not exist yet.
 */
package com.garlevel.alossi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records a finished download in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one: KEY is marked downloaded at PATH in the map registered under that name, or
 * else in the map read from the file, and the map is written to the file. It answers SAVED or
 * ERROR, echoing the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started with
 * startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fn = intent.getStringExtra("com.garlevel.alossi.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.garlevel.alossi.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap m = AudioCacheService.getCache(fn);
			if (m == null) {
				try {
					m = AudioCacheLoader.read(this, fn);
				} catch (FileNotFoundException e) {
					m = new AudioCacheMap(null);
				}
			}
			// setPath, setDownloaded and setStatus each create the entry for key if it is missing.
			// setStatus also notifies the map's statusCallback when one is set.
			m.setPath(key, intent.getStringExtra("com.garlevel.alossi.extra.PATH"));
			m.setDownloaded(key, true);
			m.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, fn, m);
		} catch (Exception e) {
			// Any failure, including a corrupt file or a failed write, gives ERROR; a missing file
			// alone does not.
			result = "ERROR";
		}
		Intent reply = new Intent("com.garlevel.alossi.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
