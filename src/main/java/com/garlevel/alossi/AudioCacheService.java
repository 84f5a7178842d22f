/*
 * Keeps one in-memory audio cache map for the selected cache file and drives helper services by
 * intents: FileDownloader fetches files, AudioCacheLoader reads a map by name, AudioCacheSaver
 * writes one and AudioCacheUpdater records downloads into another file's map. The helpers' local
 * broadcasts come back through four inner receivers, which update item states and re-broadcast the
 * results under this service's own actions. Each download started by enqueueDownload is counted in
 * activeDownloads and keeps the service in the foreground. When the count falls to zero, a changed
 * map is saved and the notification is removed. The static registry keyed by file name is where a
 * map is placed before a save starts and where loadCache and mergeCache look maps up.
 * pendingSaveName and loadingFileName turn away a repeated save or load of the same name until its
 * helper replies.
 */
package com.garlevel.alossi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that holds the current AudioCacheMap, queues downloads through FileDownloader
 * and lets AudioCacheSaver store the map to disk.
 */

public class AudioCacheService extends Service implements ServiceTracker {
	/**
	 * Maps a cache file name to its map. It is created on the first registerCache call and stays
	 * null until then, so getCache checks for null. A ConcurrentHashMap takes no null values,
	 * which is why registerCache removes the entry instead of storing a null map.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Counts downloads that enqueueDownload handed to FileDownloader and that have not yet been
	 * reported ended. The receivers clamp it at zero and leave the foreground when it gets there.
	 */
	private int activeDownloads;
	/**
	 * URIs handed to FileDownloader or reported as downloading. The receivers set it back to null
	 * once the last URI is removed, so isQueued checks for null first.
	 */
	private Set<String> queuedUrls;
	/**
	 * Name of the cache file that cache belongs to. An empty name means no file has been selected,
	 * which makes selectFile merge the current entries into the first file chosen.
	 */
	private String currentFile = "";
	/**
	 * lastModified and lastSaved hold System.currentTimeMillis values. Status changes and loads
	 * move lastModified, a matching SAVED reply moves lastSaved, and hasChangedSinceSave compares
	 * the two.
	 */
	private long lastModified;
	private long lastSaved;
	/**
	 * Name of the save in flight. startSaving skips a second request for the same name. Saver
	 * replies for any other name are ignored, and SAVED, CANCELLED or ERROR for this name clears
	 * it.
	 */
	private String pendingSaveName;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private ServiceTracker.StatusCallback listener;
	/**
	 * Name to load once the pending save ends. The saver receiver loads it and clears it, and
	 * loadFile clears it when that name is loaded directly.
	 */
	private String nextFile = "";
	/**
	 * Name last passed to AudioCacheLoader by loadFile. It blocks a second loadFile call for the
	 * same name and is how the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies are matched.
	 */
	private String loadingFileName;
	
	/**
	 * Turns the delete result of a map into a DELETED broadcast or an ERROR broadcast that carries
	 * the path. It is attached to every map that loadCache or mergeCache makes current.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(key, filePath);
			}
			else {
				broadcastFileError(key, getString(R.string.unable_to_delete_file, filePath));
			}

		}
	};

	/**
	 * The map for currentFile. loadCache and mergeCache replace it, and onDestroy sets it to null.
	 * onCreate attaches statusBroadcaster to it.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);
	
	// Callback for CacheItem status changes. Also triggers a broadcast of the change and updates
	// the modification time used by hasChangedSinceSave()
	private ServiceTracker.StatusCallback statusBroadcaster = new ServiceTracker.StatusCallback() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state) {
			// Every status change counts as a modification, so a later saveCurrentCache or an
			// ONLY_IF_CHANGED save will write the map.
			lastModified = System.currentTimeMillis();
			
			Intent broadcast = new Intent();
			broadcast.setAction("com.garlevel.alossi.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory("android.intent.category.DEFAULT");
			broadcast.putExtra("com.garlevel.alossi.extra.STATUS", state.name());
			broadcast.putExtra("com.garlevel.alossi.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);
			// The optional listener gets the same change after the local broadcast has been sent.
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};
	
	/**
	 * Null or empty names are ignored. A non-null map replaces whatever was stored under the name,
	 * and a null map removes the entry. For example, registerCache("a", m) followed by
	 * registerCache("a", null) leaves no entry for "a".
	 */
	public static void registerCache(String fn, AudioCacheMap m) {
		if (fn != null) {
			if (fn.length() > 0) {
				if (cacheRegistry == null) {
					cacheRegistry = new ConcurrentHashMap<>();
					if (cacheRegistry == null) {
						return;
					}
				}
				
				if (m != null) {
					cacheRegistry.put(fn, m);
				}
				else {
					cacheRegistry.remove(fn);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is stored
	 * under the name.
	 */
	public static AudioCacheMap getCache(String fn) {
		if (fn != null) {
			if (fn.length() > 0) {
				return cacheRegistry == null ? null : cacheRegistry.get(fn);
			}
		}

		return null;
	}
	
	/**
	 * Starts a save only when something changed after the last confirmed save. It runs when the
	 * download count reaches zero and in onDestroy.
	 */
	private void saveCurrentCache() {
		if (hasChangedSinceSave()) {
			startSaving(currentFile, cache);
		}
	}
	
	/**
	 * Stores the flag "notfound_" plus the name in the private preferences "AudioCacheService".
	 * requestLoad reads that flag and will not ask the loader for the name again.
	 */
	private static void markNotFound(Context ctxt, String fn) {
		if (fn != null) {
			if (fn.length() > 0) {
				SharedPreferences prefs = ctxt.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null) {
						editor.putBoolean("notfound_" + fn, true);
						editor.apply();
					}
				}
			}
		}
	}
	
	/**
	 * The saver intent carries only the file name, so the map is registered under that name first.
	 * A request for the name already pending is dropped. A different name replaces
	 * pendingSaveName, so saver replies for the earlier name are then ignored. ContextCompat
	 * starts the saver as a foreground service on API 26 and later.
	 */
	private void startSaving(String fn, AudioCacheMap m) {
		if (fn != null) {
			if (fn.length() > 0) {
				if (m != null) {
					if (!fn.equals(pendingSaveName)) {
						Intent i = new Intent(this, AudioCacheSaver.class);
						registerCache(fn, m);
						i.putExtra("com.garlevel.alossi.extra.FILENAME", fn);
						pendingSaveName = fn;
						ContextCompat.startForegroundService(this, i);
					}
				}
			}
		}
	}
	
	/**
	 * With no map registered under fn, a new empty map becomes current at once and the loader is
	 * asked for the file. The loader's LOADED reply for the current file then calls this again
	 * with keepOldCache true. That call takes whatever map is registered under fn by then, and
	 * merges the interim map into it if it is a different object. A registered map gets this
	 * service's listeners attached, because the registry may hand back a map that carries other
	 * callbacks or none.
	 */
	private void loadCache(String fn, boolean keepOldCache) {
		AudioCacheMap m = getCache(fn);
		if (m == null) {
			cache = new AudioCacheMap(mapListener);
			cache.statusCallback = statusBroadcaster;
			registerCache(fn, cache);

			loadFile(fn);
		}
		else {
			m.deleteListener = mapListener;
			m.statusCallback = statusBroadcaster;
			if (keepOldCache && cache != null && m != cache) {
				m.merge(cache);
			}
			cache = m;
		}

		currentFile = fn;
	}
	
	/**
	 * The test is strict, so equal timestamps count as saved.
	 */
	private boolean hasChangedSinceSave() {
		return lastModified > lastSaved;
	}
	
	/**
	 * Handles a MERGE_AND_DELETE load of another file. The map loaded under key receives the
	 * current entries, becomes current and is registered under currentFile's name, so the current
	 * name now points at the combined map. The key's file in the app's private files directory is
	 * then deleted in the background. The key is flagged not found and its registry entry dropped,
	 * so it is not merged twice. Returns false and changes nothing when key is empty, equals
	 * currentFile or has no registered map.
	 */
	private boolean mergeCache(String key) {
		if (key != null) {
			if (key.length() > 0) {
				if (!key.equals(currentFile)) {
					AudioCacheMap loaded = getCache(key);
					if (loaded != null) {
						if (loaded != null) {
							loaded.deleteListener = mapListener;
							loaded.statusCallback = statusBroadcaster;

							if (loaded != cache && cache != null) {
								loaded.merge(cache);
							}
							cache = loaded;
							registerCache(currentFile, cache);
						}

						// getFileStreamPath resolves the name inside the app's private files
						// directory, which is where the merged file is expected.
						File mergedFile = getFileStreamPath(key);
						final String oldPath = mergedFile.getAbsolutePath();

						if (mergedFile.exists()) {
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onComplete(boolean success) {
									// nothing to do once the merged file is deleted
								}
							}).execute(oldPath);
						}

						markNotFound(this, key);
						
						if (key != null) {
							if (key.length() > 0) {
								if (cacheRegistry != null) {
									cacheRegistry.remove(key);
								}
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * key must not be null, since its length is read at once. Names flagged not found and the
	 * current file are skipped. The loader gets MERGE_AND_DELETE, so its LOADED reply goes to
	 * mergeCache instead of replacing the current map. loadingFileName is not touched, so this
	 * load never blocks a loadFile call.
	 */
	public final void requestLoad(String key) {
		if (key.length() > 0) {
			boolean notfound = false;
			if (key.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notfound = prefs.getBoolean("notfound_" + key, false);
				}
			}

			if (!notfound) {
				if (!key.equals(currentFile)) {
					Intent i = new Intent(this, AudioCacheLoader.class);
					i.putExtra("com.garlevel.alossi.extra.FILENAME", key);
					i.putExtra("com.garlevel.alossi.extra.MERGE_AND_DELETE", true);
					startService(i);
				}
			}
		}
	}
	
	/**
	 * Selecting the current name does nothing. If no name is set yet, the entries held so far are
	 * merged into the selected file's map. Otherwise the current map is registered and saved under
	 * its old name, and the new map is loaded without merging. Example: going from "a" to "b"
	 * registers "a", starts the saver for "a", then reuses a registered "b" map or creates an
	 * empty one and starts the loader. With cache null, the selection is simply loaded.
	 */
	public final void selectFile(String selection) {
		if (selection.length() > 0) {
			if (cache != null) {
				if (selection.equals(currentFile)) {
					return;
				}

				if (currentFile == null || currentFile.length() <= 0) {
					loadCache(selection, true);
					return;
				}

				registerCache(currentFile, cache);
				saveCache(currentFile);
			}

			loadCache(selection, false);
		}
	}
	
	/**
	 * The builder is built once on the "audio_cache" channel, which onCreate creates on API 26 and
	 * later. Later calls only change its content text and progress, and the builder is reused for
	 * every notification with the download id.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/**
	 * Saves the current map under the given name, whatever file the map was loaded from.
	 * startSaving ignores a null or empty name.
	 */
	private void saveCache(String key) {
		startSaving(key, cache);
	}
	
	/**
	 * The ArraySet is created on first use. Adding a URI that is already present changes nothing.
	 */
	private void addQueued(String uri) {
		if (queuedUrls == null) {
			queuedUrls = new android.support.v4.util.ArraySet<>();
		}
		queuedUrls.add(uri);
	}
	
	
	/**
	 * Every broadcast goes out through LocalBroadcastManager, so only receivers registered in this
	 * app's process get it. Each one carries the DEFAULT category.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.garlevel.alossi.AudioCache.broadcast.DOWNLOADED");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.garlevel.alossi.extra.FROM_URI", fromUri);
		i.putExtra("com.garlevel.alossi.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.garlevel.alossi.AudioCache.broadcast.DELETED");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.garlevel.alossi.extra.FROM_URI", fromUri);
		i.putExtra("com.garlevel.alossi.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastFileError(String fromUri, String msg) {
		Intent i = new Intent();
		i.setAction("com.garlevel.alossi.AudioCache.broadcast.ERROR");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.garlevel.alossi.extra.ERROR_MESSAGE", msg);
		i.putExtra("com.garlevel.alossi.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * A generic ERROR with an empty FILE extra and no message, used when no message is available.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.garlevel.alossi.AudioCache.broadcast.ERROR");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.garlevel.alossi.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastCancelled(String fn) {
		Intent i = new Intent();
		i.setAction("com.garlevel.alossi.AudioCache.broadcast.CANCELLED");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.garlevel.alossi.extra.FILENAME", fn);
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastLoaded(String fn) {
		Intent i = new Intent();
		i.setAction("com.garlevel.alossi.AudioCache.broadcast.LOADED");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.garlevel.alossi.extra.FILENAME", fn);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * A repeat of the name in loadingFileName is dropped. No MERGE_AND_DELETE flag is sent, so the
	 * LOADED reply replaces the map only while fn is still currentFile. Loading the name held in
	 * nextFile clears it, so the saver receiver does not load it a second time.
	 */
	final void loadFile(String fn) {
		if (fn != null) {
			if (fn.length() > 0) {
				if (!fn.equals(loadingFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.garlevel.alossi.extra.FILENAME", fn);
					loadingFileName = fn;
					startService(intent);
				
					if (fn.equals(nextFile)) {
						nextFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * A null URI or a null set both give false.
	 */
	final boolean isQueued(String uri) {
		return (queuedUrls != null) && uri != null && queuedUrls.contains(uri);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Downloads without overwrite, without autoplay and without an autoplay intent.
	 */
	public final boolean download(String uri) {
		return enqueueDownload(uri, false, false, null);
	}
	
	/**
	 * Acts only on items that the current map shows as QUEUED or DOWNLOADING. State and counts
	 * change later, when FileDownloader replies CANCELLED.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null) {
			if (uri != null) {
				if (uri.length() > 0) {
					CacheItem.CacheState state = cache.getStatus(uri);
					if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
						Intent intent = new Intent("com.garlevel.alossi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

						intent.putExtra("com.garlevel.alossi.extra.FROM_URI", uri);
						intent.putExtra("com.garlevel.alossi.extra.TIMESTAMP", System.currentTimeMillis());
						intent.putExtra("com.garlevel.alossi.extra.AUDIO_CACHE_FILENAME", currentFile);
						startService(intent);
					}
				}
			}
		}
	}
	
	/**
	 * Returns false when caching is disabled or the URI is not cached in the current map. If the
	 * file exists, it is deleted in the background and true is returned at once. The callback
	 * later resets the item to READY and not downloaded, or broadcasts an error with the path. A
	 * file that is already gone is reset at once. An item whose path is null or empty returns true
	 * without any change.
	 */
	public final boolean deleteCached(final String uri) {
		if (cache != null) {
			if (uri != null) {
				if (uri.length() > 0 && CachePreferences.isCacheEnabled()) {
					if (cache.isCached(uri)) {
						final String filePath = cache.getPath(uri);
						if (filePath != null) {
							if (filePath.length() > 0) {
								final File f = new File(filePath);
								if (f.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean success) {
											if (success) {
												cache.setDownloaded(uri, false);
												cache.setStatus(uri, CacheItem.CacheState.READY);
												broadcastDeleted(uri, filePath);
											}
											else {
												broadcastFileError(uri, getString(R.string.unable_to_delete_file, filePath));
											}
										}
									}).execute(filePath);
									return true;
								}
								else {
									cache.setDownloaded(uri, false);
									cache.setStatus(uri, CacheItem.CacheState.READY);
								}
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns "" when no map is held, as after onDestroy.
	 */
	public final String getFilePath(String uri) {
		if (cache != null) {
			return cache.getPath(uri);
		}
		return "";
	}
	
	public final boolean hasEntry(String uri) {
		if (cache != null) {
			return cache.contains(uri);
		}
		return false;
	}
	
	public final boolean isReady(String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}
	
	/**
	 * CacheItem.empty() stands in when no map is held, so callers never get null from this method.
	 */
	public final CacheItem getCacheItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		else {
			return CacheItem.empty();
		}
	}
	
	/**
	 * A URI that is already queued returns true without being counted again. Every call that
	 * starts FileDownloader counts one download in activeDownloads and enters the foreground. The
	 * receivers count it down when FileDownloader or AudioCacheUpdater reports an end, and leave
	 * the foreground at zero.
	 */
	public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isQueued(uri)) {
			return true;
		}

		if (cache != null && uri != null && uri.length() > 0) {
			if (!overwrite && cache.isCached(uri)) { // Just return current filePath and set status to READY
				String oldFilePath = cache.getPath(uri);
				final File f = new File(oldFilePath);
				// When the recorded file no longer exists, the code falls through and downloads
				// the URI again.
				if (f.exists()) {
					cache.setStatus(uri, CacheItem.CacheState.READY);

					Intent resultIntent = new Intent();
					resultIntent.setAction("com.garlevel.alossi.AudioCache.broadcast.ALREADY_IN_CACHE");
					resultIntent.addCategory("android.intent.category.DEFAULT");
					resultIntent.putExtra("com.garlevel.alossi.extra.FROM_URI", uri);
					resultIntent.putExtra("com.garlevel.alossi.extra.TO_PATH", oldFilePath);
					broadcastManager.sendBroadcast(resultIntent);
					return true;
				}
			}

			// With caching disabled, nothing is queued and the result is false.
			if (CachePreferences.isCacheEnabled()) {
				Notification n = getNotificationBuilder().setContentText("").build();
				// The count rises before startForeground. Every enqueue calls startForeground
				// again with the same id, which updates the one download notification.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, n);

				cache.setStatus(uri, CacheItem.CacheState.QUEUED);

				File baseDir = new File(cache.getDirectory());
				baseDir.mkdirs();

				// The target path comes from the map, and TO_PATH below reads it back from the
				// map.
				String newPath = cache.createPath(uri);
				cache.setPath(uri, newPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.garlevel.alossi.extra.FROM_URI", uri);
				intent.putExtra("com.garlevel.alossi.extra.TO_PATH", cache.getPath(uri));
				intent.putExtra("com.garlevel.alossi.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.garlevel.alossi.extra.AUTOPLAY", autoplay);
				// The name of the map the download was started for travels with the request.
				// FileDownloaderReceiver compares it with currentFile to tell whether the reply
				// belongs to the current map.
				intent.putExtra("com.garlevel.alossi.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.garlevel.alossi.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					intent.putExtra("com.garlevel.alossi.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				intent.putExtra("com.garlevel.alossi.extra.OVERWRITE", false);

				// text/html is passed to FileDownloader as an unacceptable MIME type.
				ArrayList<String> rejectableTypes = new ArrayList<>();
				rejectableTypes.add("text/html");
				intent.putStringArrayListExtra("com.garlevel.alossi.extra.UNACCEPTABLE_MIME_TYPES", rejectableTypes);
				startService(intent);
				// The URI is marked queued only after the downloader has been started, so the
				// isQueued check at the top skips it from then on.
				addQueued(uri);

				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel has low importance, is hidden on the lock screen, and shows no badge, lights
		// or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The shared EMPTY map is replaced with a map of this service's own before the status
		// callback is attached to it.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapListener);
		}
		cache.statusCallback = statusBroadcaster;

		// The receivers are each registered once, guarded by their null fields. pendingSaveName
		// and loadingFileName are reset when their receivers register, so no stale name blocks the
		// first save or load.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garlevel.alossi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garlevel.alossi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garlevel.alossi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garlevel.alossi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garlevel.alossi.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter savedFilter = new IntentFilter("com.garlevel.alossi.AudioCacheSaver.broadcast.SAVED");
			savedFilter.addAction("com.garlevel.alossi.AudioCacheSaver.broadcast.CANCELLED");
			savedFilter.addAction("com.garlevel.alossi.AudioCacheSaver.broadcast.ERROR");
			savedFilter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, savedFilter);
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.garlevel.alossi.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.garlevel.alossi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.garlevel.alossi.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.garlevel.alossi.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.garlevel.alossi.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.garlevel.alossi.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.garlevel.alossi.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	
	/**
	 * Returning true makes the platform call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Receivers are unregistered before cache is cleared, because their handlers use cache without
	 * a null check.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This must run while cache is still set, since startSaving skips a null map.
		saveCurrentCache();

		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}
	
	/**
	 * Commands are dispatched on the intent's action, and actions not listed fall through.
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless new
	 * start commands are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.garlevel.alossi.AudioCache.action.START")) {
			// nothing to do beyond starting the service
		}
		else if (action.equals("com.garlevel.alossi.AudioCache.action.SAVE_CACHE")) {
			String key = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
			if (key == null || key.length() == 0) {
				if (currentFile != null) {
					if (currentFile.length() > 0) {
						key = currentFile;
					}
				}
			}
			// Without ONLY_IF_CHANGED the map is always saved. With it, the map is saved only when
			// lastModified is after lastSaved.
			boolean saveIfModified = intent.getBooleanExtra("com.garlevel.alossi.extra.ONLY_IF_CHANGED", false);
			if (!saveIfModified || hasChangedSinceSave()) {
				saveCache(key);
			}
		}
		else if (action.equals("com.garlevel.alossi.AudioCache.action.LOAD_CACHE")) {
			String key = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
			if (key == null || key.length() == 0) {
				if (currentFile != null) {
					if (currentFile.length() > 0) {
						key = currentFile;
					}
				}
			}
			// The loader's LOADED reply is applied only to the current file, so another file is
			// selected first; the old map is saved under its own name.
			if (key != null && !key.equals(currentFile)) {
				selectFile(key);
			}
			// If selectFile just started the loader for key, loadingFileName already equals key
			// and this call does nothing. If selectFile reused a registered map, this starts a
			// load of the file from disk.
			loadFile(key);
		}
		else if (action.equals("com.garlevel.alossi.AudioCache.action.SET_ITEM")) {
			// not handled
		}
		else if (action.equals("com.garlevel.alossi.AudioCache.action.DOWNLOAD")) {
			enqueueDownload(intent.getStringExtra("com.garlevel.alossi.extra.FROM_URI"),
					intent.getBooleanExtra("com.garlevel.alossi.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.garlevel.alossi.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.garlevel.alossi.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.garlevel.alossi.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.garlevel.alossi.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	public final void updateProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}
	
	public final void setStatus(String key, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setStatus(key, state);
		}
	}
	
	/**
	 * Sets or clears the downloaded flag on the item.
	 */
	public final void setFlagged(String key, boolean flagged) {
		if (cache != null) {
			cache.setDownloaded(key, flagged);
		}
	}
	
	/**
	 * Handles AudioCacheLoader replies. LOADED with MERGE_AND_DELETE goes to mergeCache. A plain
	 * LOADED is applied only if its name is still currentFile, and LOADED replies for other names
	 * are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garlevel.alossi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fn = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
				if (fn != null) {
					if (fn.length() > 0) {
						if (intent.getBooleanExtra("com.garlevel.alossi.extra.MERGE_AND_DELETE", false)) {
							if (mergeCache(fn)) {
								// lastModified moves so that the merged map is saved later.
								lastModified = System.currentTimeMillis();
								broadcastLoaded(fn);
							}
						}
						else if (fn.equals(currentFile)) {
							loadCache(fn, true);
							if (fn.equals(nextFile)) {
								nextFile = "";
							}
							lastModified = System.currentTimeMillis();
							broadcastLoaded(fn);
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.garlevel.alossi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fn = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
				if (fn != null && fn.equals(loadingFileName)) {
					broadcastCancelled(fn);
					loadingFileName = "";
				}
			}
			else if ("com.garlevel.alossi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fn = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
				if (intent.getBooleanExtra("com.garlevel.alossi.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fn);
				}
				else {
					if (fn != null && fn.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.garlevel.alossi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fn = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
				if (!intent.getBooleanExtra("com.garlevel.alossi.extra.MERGE_AND_DELETE", false) && fn != null && fn.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver replies, each matched against pendingSaveName. Any end of the
	 * pending save, whether saved, cancelled or failed, clears the name and then loads nextFile if
	 * one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garlevel.alossi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savedFn = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
				if (savedFn != null && savedFn.equals(pendingSaveName)) {
					// lastSaved takes the time of this reply, so hasChangedSinceSave is false
					// until the next status change or load.
					lastSaved = System.currentTimeMillis();
					Intent copy = new Intent();
					copy.setAction("com.garlevel.alossi.AudioCache.broadcast.SAVED");

					copy.addCategory("android.intent.category.DEFAULT");
					copy.putExtra("com.garlevel.alossi.extra.FILENAME", savedFn);
					broadcastManager.sendBroadcast(copy);
					pendingSaveName = "";
					
					if (nextFile != null) {
						if (nextFile.length() > 0) {
							loadFile(nextFile);
							nextFile = "";
						}
					}
				}
			} else if ("com.garlevel.alossi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String savedFn = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
				if (savedFn != null && savedFn.equals(pendingSaveName)) {
					broadcastCancelled(savedFn);
					pendingSaveName = "";

					if (nextFile != null) {
						if (nextFile.length() > 0) {
							loadFile(nextFile);
							nextFile = "";
						}
					}
				}
			} else if ("com.garlevel.alossi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String savedFn = intent.getStringExtra("com.garlevel.alossi.extra.FILENAME");
				if (savedFn != null && savedFn.equals(pendingSaveName)) {
					broadcastError();
					pendingSaveName = "";

					if (nextFile != null) {
						if (nextFile.length() > 0) {
							loadFile(nextFile);
							nextFile = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader replies. isCurrent is true when the download was started for the map
	 * of currentFile. A reply for another file is still applied when the current map holds the
	 * URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFn = intent.getStringExtra("com.garlevel.alossi.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (cacheFn != null && cacheFn.equals(currentFile));

			if ("com.garlevel.alossi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlevel.alossi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.garlevel.alossi.extra.TO_PATH");

						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// A URI reported as downloading is tracked as queued even if this service
						// did not enqueue it.
						addQueued(fromUri);

						Intent broadcast = new Intent();
						broadcast.setAction("com.garlevel.alossi.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory("android.intent.category.DEFAULT");
						broadcast.putExtra("com.garlevel.alossi.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.garlevel.alossi.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}

			if ("com.garlevel.alossi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlevel.alossi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.garlevel.alossi.extra.TO_PATH");

						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.garlevel.alossi.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlevel.alossi.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {

								}
							}
						}

						// The decision is taken before the URI is removed from the set, because
						// isQueued would return false afterwards.
						boolean decrementDownloadCount = isCurrent || isQueued(fromUri);
						if (queuedUrls != null) {
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// At zero, the count is clamped, a changed map is saved, and
						// stopForeground(true) removes the notification.
						if (decrementDownloadCount) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					
					// The download belongs to another cache file: let AudioCacheUpdater record it there
					if (!isCurrent) {
						String toPath = intent.getStringExtra("com.garlevel.alossi.extra.TO_PATH");
						if (cacheFn != null && cacheFn.length() > 0) {
							if (toPath != null && toPath.length() > 0) {
								if (fromUri != null && fromUri.length() > 0) {
									Intent updaterIntent = new Intent("com.garlevel.alossi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										// All extras of the downloader broadcast are copied, then
										// the cache name, key and path are set explicitly.
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra("com.garlevel.alossi.extra.AUDIO_CACHE_FILENAME", cacheFn);
									updaterIntent.putExtra("com.garlevel.alossi.extra.KEY", fromUri);
									updaterIntent.putExtra("com.garlevel.alossi.extra.PATH", toPath);
									// A download that the current map took has been autoplayed above.
									if (cache.contains(fromUri)) {
										updaterIntent.putExtra("com.garlevel.alossi.extra.AUTOPLAY", false);
									}
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			} else if ("com.garlevel.alossi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlevel.alossi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						// Missing byte counts default to 0. Both values are cast to int for the
						// notification's progress bar.
						long progressBytes = intent.getLongExtra("com.garlevel.alossi.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.garlevel.alossi.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.garlevel.alossi.extra.TO_PATH");
						String subtitle = "";
						if (toPath != null) {
							subtitle = toPath;
							// The subtitle is the part after the last '/' or, failing that, the
							// last '\\'. For example, "/x/song.mp3" gives "song.mp3", and a path
							// with no separator stays whole.
							int pos = toPath.lastIndexOf('/');
							if (pos < 0) {
								pos = toPath.lastIndexOf('\\');
							}
							if (pos >= 0) {
								pos++;
								subtitle = subtitle.substring(pos);
							}
						}

						Notification n = getNotificationBuilder().setContentText(subtitle).setProgress((int) totalBytes, (int) progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			} else if ("com.garlevel.alossi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlevel.alossi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

						// Counts down the same way as a finished download, but without saving the
						// item's path or broadcasting DOWNLOADED.
						boolean decrementDownloadCount = isCurrent || isQueued(fromUri);
						if (decrementDownloadCount) {
							if (queuedUrls != null) {
								queuedUrls.remove(fromUri);
								if (queuedUrls.isEmpty()) {
									queuedUrls = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.garlevel.alossi.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlevel.alossi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

						// A non-empty message is forwarded with the URI. Otherwise the generic
						// error broadcast is sent.
						String errorMessage = intent.getStringExtra("com.garlevel.alossi.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.garlevel.alossi.AudioCache.broadcast.ERROR");
							broadcast.addCategory("android.intent.category.DEFAULT");
							broadcast.putExtra("com.garlevel.alossi.extra.ERROR_MESSAGE", errorMessage);
							broadcast.putExtra("com.garlevel.alossi.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}

						boolean decrementDownloadCount = isCurrent || isQueued(fromUri);
						if (decrementDownloadCount) {
							if (queuedUrls != null) {
								queuedUrls.remove(fromUri);
								if (queuedUrls.isEmpty()) {
									queuedUrls = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded into another cache file. A URI is
	 * counted down in at most one of the two download receivers, because whichever removes it from
	 * queuedUrls first makes isQueued false for the other.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garlevel.alossi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.garlevel.alossi.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.garlevel.alossi.extra.PATH");

					if (intent.getBooleanExtra("com.garlevel.alossi.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlevel.alossi.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}

					// A download the current map did not hold is still queued here, so this reply
					// ends it and counts it down.
					if (isQueued(key)) {
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						// The URI was already removed from the queue, so only the DOWNLOADED
						// broadcast is repeated.
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.garlevel.alossi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed updates only count down a URI that is still queued. No
				// broadcast is sent for either.
				String key = intent.getStringExtra("com.garlevel.alossi.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.garlevel.alossi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.garlevel.alossi.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
