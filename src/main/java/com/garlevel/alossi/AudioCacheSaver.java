/*
 * Saves one registered cache map. onCreate calls startForeground before any intent is handled, as
 * a service started with startForegroundService must. onHandleIntent looks up the map by FILENAME,
 * treats a missing map as an error and writes it through write. It then broadcasts SAVED or ERROR
 * with only FILENAME attached. AudioCacheUpdater also uses write and foregroundNotification.
 */
package com.garlevel.alossi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory (the format is described in AudioCacheLoader) and answers SAVED or ERROR with
 * FILENAME. It is started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the saver and the updater, on the channel that AudioCacheService
	 * creates.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fn = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
		AudioCacheMap m = AudioCacheService.getCache(fn);
		String result = "SAVED";
		try {
			if (m == null) {
				// Throwing here sends a missing map to the same ERROR reply as a failed write.
				throw new IOException("No cache registered under " + fn);
			}
			write(this, fn, m);
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.garlevel.alossi.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.garlevel.alossi.extra.FILENAME", fn);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * The map is written to a temporary file, which then replaces fn.
	 */
	static void write(Context context, String fn, AudioCacheMap m) throws IOException {
		// The temp file is created in the same directory as the target, so the rename below stays
		// within one directory.
		File tmp = File.createTempFile("cache", ".tmp", context.getFilesDir());
		// The entries are copied first, so the count written matches the number of records that
		// follow, even if the service changes the map during the write.
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(m.items.entrySet());
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> e : entries) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.flagged);
				out.writeInt(item.progress);
				out.writeUTF(item.state.name());
			}
		} catch (IOException | RuntimeException e) {
			// A failed write removes the partial temp file and rethrows, so fn keeps its earlier
			// contents.
			tmp.delete();
			throw e;
		}
		// If the rename fails, the temp file is removed and fn keeps its earlier contents.
		if (!tmp.renameTo(context.getFileStreamPath(fn))) {
			tmp.delete();
			throw new IOException("Unable to write " + fn);
		}
	}
}
