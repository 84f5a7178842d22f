/*
 * IntentService that loads a saved audio cache on its worker thread and reports the outcome by
 * local broadcast. The outcome is the suffix of the reply action, so a receiver registers for the
 * LOADED, FILE_NOT_FOUND and ERROR actions separately. All request extras are copied onto the
 * reply, which lets a receiver match it to its request.
 */
package com.garlevel.alossi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into a new AudioCacheMap, registers
 * the map with AudioCacheService under that name and answers, echoing the request's extras,
 * LOADED, FILE_NOT_FOUND or ERROR. The file holds the number of entries, then for each entry its
 * URI, fileName, flagged, progress and state name (AudioCacheSaver writes it).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fn = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
		String result = "LOADED";
		try {
			// registerCache is called only when read returns; a failed read leaves any map already
			// registered under fn unchanged.
			AudioCacheService.registerCache(fn, read(this, fn));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			// This catch covers every other failure, for example a truncated file (EOFException)
			// or an unknown state name (IllegalArgumentException from valueOf).
			result = "ERROR";
		}
		Intent reply = new Intent("com.garlevel.alossi.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	static AudioCacheMap read(Context context, String fn) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fn)))) {
			// The map has no delete listener, so a later merge into it reports no deletions.
			AudioCacheMap m = new AudioCacheMap(null);
			// The leading count drives the loop; a count of 0 or less yields an empty map.
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.flagged = in.readBoolean();
				item.progress = in.readInt();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				m.items.put(key, item);
			}
			return m;
		}
	}
}
