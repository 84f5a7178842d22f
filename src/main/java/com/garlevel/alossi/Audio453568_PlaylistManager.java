/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It reports each outcome through local broadcasts and stores a status name in private
 * shared preferences, which other components read through getStatus. Loading reads a file with
 * Playlist.Loader, rejects it when it is older than a maximum age, and publishes the result in the
 * static sharedPlaylist. Expanding reads that shared playlist, builds a new one from four
 * string-array resources with Playlist.Expander, and may save it. Saving writes the shared
 * playlist, so a load or setSharedPlaylist must come before expand or save. Cancel intents are
 * acted on in onStartCommand, which flags the service and stops the running loader or expander.
 */
package com.garlevel.alossi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles all heavy background operations - loading, expanding, saving.
 */
public class Audio453568_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.garlevel.alossi.Audio453568.PlaylistManager.";
	/**
	 * Names the private preferences file in which setStatus keeps the "STATUS" key that getStatus
	 * reads back.
	 */
	private static final String PREFS_NAME = "com.garlevel.alossi.Audio453568.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.garlevel.alossi.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance. It is set by the loaded and expanded
	 * broadcasts and by setSharedPlaylist, and read by expand and save.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in flight.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelRequested;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio453568_PlaylistManager() {
		super("Audio453568_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
	 */
	static Intent loadIntent(Context caller, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, caller, Audio453568_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written. valueOf only succeeds on an enum name, which
	 * is all that setStatus stores.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a write in progress is not flagged
		// as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.Loader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist;
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename fails at once with ERROR_LOADING, and the error
			// broadcast carries no filename.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAge);
			// The loaded result is discarded if any cancel signal is present. This includes a
			// cancelled expander left over from an earlier expand in this instance. By this point
			// AudioService may already have been notified by loadPlaylist.
			if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
				
			} else {
				// The status extra lets receivers tell NOT_FOUND and STALE from ERROR_LOADING.
				// When the loader reports failure without throwing, the status is still LOADING.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Takes a snapshot, so a setSharedPlaylist call during expansion does not change the
			// source being used.
			Playlist sourcePlaylist = sharedPlaylist;
			Resources resources;
			String playlistId;
			Playlist expandedPlaylist = null;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypeResId;
			String filename;
			boolean save;
			
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			playlistId = sourcePlaylist.id;
			// Every id defaults to 0 when its extra is missing. All four must be supplied, because
			// getStringArray throws Resources.NotFoundException for an id that does not resolve.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null filename passes this test, so save can still be true. savePlaylist then
			// rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			} else {
				save = false;
			}
			
			if (!cancelRequested) {
				if (sourcePlaylist != null) {
					resources = getResources();
					if (resources != null) {
						// The expanded playlist keeps the source's id, title, annotation, creator,
						// info and image. Only its tracks come from the four arrays.
						expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypeResId);
							expander.annotation = sourcePlaylist.annotation;
							expander.creator = sourcePlaylist.creator;
							expander.info = sourcePlaylist.info;
							expander.image = sourcePlaylist.image;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			
			// Checked after expand returns, because a cancel sent from onStartCommand can stop the
			// expander part-way.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the source playlist first. broadcastPlaylistExpanded
				// then replaces sharedPlaylist with the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Writes whatever sharedPlaylist holds at this moment. A null playlist ends in
			// ERROR_SAVING.
			Playlist playlist = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		
		}		
	}
	
	/**
	 * This makes it possible for us to multi-task: The cancel intent goes straight
	 * to the service if it is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// This runs on the main thread before the intent is queued, so work already running on
			// the worker thread sees the cancellation at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.Loader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// super still enqueues the cancel intent afterwards, and onHandleIntent ignores
				// it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Load playlist file.
	 * 
	 * @return Playlist The loaded playlist object, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.Loader();
		try {
			if (loader != null) {
				// The time is captured before the read, so age is measured from the start of
				// loading. For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms
				// earlier, the age is over the limit and the result is STALE. A timestamp later
				// than then gives a negative age, which is also STALE.
				long then = System.currentTimeMillis();
				loader.read(this, filename); // Initialization, not loading
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				long age = then - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Runs before onHandleIntent checks for cancellation, so AudioService can hear
				// about a playlist whose load is then reported as cancelled.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a cancel intent or onDestroy acts on this writer.
		loader = new Playlist.Loader(playlist);
		if (loader == null) return;
		try {
			loader.write(this, filename);
			// SAVED is stored before the broadcast, so a receiver calling getStatus already sees
			// it.
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio453568_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field and the stored preference are updated together. commit writes synchronously, so
	 * getStatus on another thread sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist is published before sending, so a receiver calling getSharedPlaylist
			// gets this playlist.
			sharedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			sharedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Every error broadcast includes the current status. The filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Lets callers provide the playlist for expand or save without loading it from a file.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
}
