/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports results through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences. Other components can therefore
 * query progress through the static helpers without holding the service. The loaded or expanded
 * playlist is kept in a static field shared with the rest of the app. A CANCEL intent is
 * intercepted in onStartCommand on the main thread; it flags cancellation and stops the running
 * loader or expander, and the worker checks these flags after each long step.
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

public class Audio450201_PlaylistManager extends IntentService {
	/**
	 * The field is static so the playlist outlives the service instance, which ends once its queue
	 * is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This flag is set by a CANCEL intent and never reset on this instance. LOAD and EXPAND
	 * intents handled later by the same instance therefore report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio450201_PlaylistManager() {
		super("Audio450201_PlaylistManager");
	}

	/**
	 * A maximum age of 0 disables the age check, unlike the one-day default used when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent sLoadIntent = new Intent(Audio450201_PlaylistManager.getActionPrefix() + "action.LOAD", null,
				context, Audio450201_PlaylistManager.class);
		sLoadIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", filename);
		sLoadIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return sLoadIntent;
	}

	/**
	 * Returns null when the playlist is stale, missing or unreadable, each with its own status. It
	 * also returns null when the loader was cancelled or failed; in that case no status is set and
	 * LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist sPlaylist = null;
		
		loader = new Playlist.Loader();

		if(loader != null) {
			try {
				long sCurrentTimeMillis = System.currentTimeMillis();

				loader.read(this, filename);

				if(!loader.isCancelled() && !loader.hasFailed()) {
					// The current time is taken before reading, so read time does not add to the
					// age. For example, with a one-day limit of 86,400,000 ms, a playlist saved
					// two days earlier has an age of 172,800,000 and is STALE. A timestamp in the
					// future gives a negative age, which is also stale unless no limit is set.
					long sPlaylistAge = sCurrentTimeMillis - loader.timestamp;		// Age of the playlist in milliseconds

					// Accept the playlist only if no maximum age is given or the playlist is not older than it
					if((maxAgeMillis <= 0) || ((sPlaylistAge >= 0) && (sPlaylistAge <= maxAgeMillis))) {
						sPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the PLAYLIST_LOADED broadcast is sent from
						// onHandleIntent.
						AudioService.onPlaylistLoaded(sPlaylist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return sPlaylist;
	}

	/**
	 * Gets the last stored playlist status.
	 * @param contextWrapper The share context
	 * @return The last stored playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus sStatus = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot. It must
		// match the name used in setStatus, or reads and writes would go to different files.
		SharedPreferences sSharedPreferences = contextWrapper.getSharedPreferences(
				Audio450201_PlaylistManager.getActionPrefix().substring(0, Audio450201_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if((sSharedPreferences != null) && sSharedPreferences.contains("STATUS"))
			sStatus = PlaylistStatus.valueOf(sSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return sStatus;
	}
	/**
	 * Returns the prefix of the actions of all intents sent to or from the {@link Audio450201_PlaylistManager}.
	 * @return The prefix for all intent actions
	 */
	public static String getActionPrefix() { return "com.garlevel.alossi.Audio450201.PlaylistManager."; }

	/**
	 * Returns the current playlist
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Gets whether the service is expanding a playlist
	 * @param contextWrapper The sharing context
	 * @return True if the service is expanding a playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The status comes from the persisted value, so it reflects the last status written rather
		// than whether the service is running.
		return Audio450201_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the service is loading or expanding a playlist
	 * @param contextWrapper The sharing context
	 * @return True if the service is loading or expanding a playlist, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus sPlaylistStatus = Audio450201_PlaylistManager.getStatus(contextWrapper);

		return (sPlaylistStatus == PlaylistStatus.LOADING) || (sPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether the service is saving or expanding a playlist
	 * @param contextWrapper The sharing context
	 * @return True if the service is saving or expanding a playlist, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus sPlaylistStatus = Audio450201_PlaylistManager.getStatus(contextWrapper);

		return (sPlaylistStatus == PlaylistStatus.SAVING) || (sPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the current playlist
	 * @param playlist The playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) { Audio450201_PlaylistManager.currentPlaylist = playlist; }

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, goes straight to ERROR_SAVING. An
		// IOException during the write also falls through to that path.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);

			if(loader == null)
				return;

			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist was saved
				Intent sPlaylistSavedIntent = new Intent();

				sPlaylistSavedIntent.setAction(Audio450201_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				sPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sPlaylistSavedIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(sPlaylistSavedIntent);
				return;
			} catch(IOException ioe) { ioe.printStackTrace(); }
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sSharedPreferences = getSharedPreferences(
				Audio450201_PlaylistManager.getActionPrefix().substring(0, Audio450201_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if(sSharedPreferences != null) {
			SharedPreferences.Editor sPrefsEditor = sSharedPreferences.edit();

			if(sPrefsEditor != null) {
				sPrefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus called from another component sees the
				// new value at once; this blocking call runs on the worker thread.
				sPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent sErrorIntent = new Intent();

		sErrorIntent.setAction(Audio450201_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		sErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast reads the status field, so callers set the failure status first, as
		// every call here does.
		sErrorIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.STATUS", status.name());

		if(filename != null)
			sErrorIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", filename);

		if(playlistId != null)
			sErrorIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(sErrorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active loader is not cancelled while saving, so a write in progress is left to
		// finish.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.Loader.LoaderState.CANCELLED;
		
		if((expander != null) && (expander.isStarted() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		else {
			String sAction = intent.getAction();
			
			if((Audio450201_PlaylistManager.getActionPrefix() + "action.LOAD").equals(sAction)) {
				setStatus(PlaylistStatus.LOADING);

				String sFilename = intent.getStringExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to one day.
				long sMaxAgeMillis = intent.getLongExtra(
					"com.garlevel.alossi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if((sFilename == null) || "".equals(sFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sFilename, null);
					return;
				}
				else {
					Playlist sPlaylist = loadPlaylist(sFilename, sMaxAgeMillis);

					// If loading was cancelled, notify and return
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sFilename, null);
						return;
					}
					else if(sPlaylist != null) {
						// Broadcast that the playlist was loaded
						if(sPlaylist != null) {
							Intent sPlaylistLoadedIntent = new Intent();

							sPlaylistLoadedIntent.setAction(Audio450201_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							sPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = sPlaylist;
							sPlaylistLoadedIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", sFilename);
							sPlaylistLoadedIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.PLAYLIST_ID", sPlaylist.id);
							broadcastManager.sendBroadcast(sPlaylistLoadedIntent);
						}

						return;
					}
					else {
						// Broadcast that the playlist was not loaded, together with the status
						Intent sPlaylistNotLoadedIntent = new Intent();

						sPlaylistNotLoadedIntent.setAction(Audio450201_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						sPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader was cancelled or failed.
						sPlaylistNotLoadedIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.STATUS", status.name());
						sPlaylistNotLoadedIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", sFilename);
						broadcastManager.sendBroadcast(sPlaylistNotLoadedIntent);
	
						return;
					}
				}
			}
			else if((Audio450201_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(sAction)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sOriginalPlaylist = currentPlaylist;		// Keep a reference of the original playlist

				if(sOriginalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String sPlaylistId = sOriginalPlaylist.id;
				Playlist sPlaylist = null;

				// All four ids are required. getStringArray throws Resources.NotFoundException for
				// id 0, and nothing here catches it.
				int sFilesResId = intent.getIntExtra("com.garlevel.alossi.PlaylistManager.extra.FILES_RES_ID", 0);
				int sTitlesResId = intent.getIntExtra(
					"com.garlevel.alossi.PlaylistManager.extra.TITLES_RES_ID", 0);
				int sDescriptionsResId = intent.getIntExtra(
					"com.garlevel.alossi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int sTrackTypesResId = intent.getIntExtra(
					"com.garlevel.alossi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String sFilename = intent.getStringExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME");
				// A missing filename is null, which is not "", so a save can still be requested;
				// savePlaylist then reports ERROR_SAVING.
				boolean sSavePlaylist = !"".equals(sFilename) && intent.getBooleanExtra(
					"com.garlevel.alossi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// If expanding was cancelled, notify
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sOriginalPlaylist.id);
					sPlaylist = null;
					return;
				}
				else if(sOriginalPlaylist != null) {
					Resources sResources = getResources();

					if(sResources != null) {
						expander = new Playlist.Expander(sOriginalPlaylist.id, sOriginalPlaylist.title);

						if(expander != null) {
							String[] sFiles = sResources.getStringArray(sFilesResId);
							String[] sTitles = sResources.getStringArray(sTitlesResId);
							String[] sDescriptions = sResources.getStringArray(sDescriptionsResId);
							String[] sTrackTypes = sResources.getStringArray(sTrackTypesResId);

							// The expander only receives the id and title in its constructor, so
							// the remaining metadata is copied across here.
							expander.creator = sOriginalPlaylist.creator;
							expander.info = sOriginalPlaylist.info;
							expander.annotation = sOriginalPlaylist.annotation;
							expander.image = sOriginalPlaylist.image;
							sPlaylist = expander.expand(sFiles, sTitles, sDescriptions, sTrackTypes).build();
						}
					}
				}

				// If expanding was cancelled, notify and return
				if((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sPlaylistId);
				}
				else if(sPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist, not the expanded one built
					// above.
					AudioService.onPlaylistExpanded(sOriginalPlaylist);
					
					// Broadcast that the playlist was expanded
					if(sPlaylist != null) {
						Intent sPlaylistExpandedIntent = new Intent();

						sPlaylistExpandedIntent.setAction(Audio450201_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						sPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = sPlaylist;
						sPlaylistExpandedIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.PLAYLIST_ID", sPlaylist.id);
						broadcastManager.sendBroadcast(sPlaylistExpandedIntent);
					}

					// Saving follows the EXPANDED broadcast, so the status moves on to SAVING and
					// then to SAVED or ERROR_SAVING.
					if(sSavePlaylist)
						savePlaylist(sPlaylist, sFilename);

					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sPlaylistId);
				}
			}
			else if((Audio450201_PlaylistManager.getActionPrefix() + "action.SAVE").equals(sAction)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME"));
			}
			else if((Audio450201_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(sAction)) {
				// Cancelling is handled in onStartCommand
			}
			
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy. The CANCEL intent itself is still queued, and it
		// does nothing in onHandleIntent. stopSelf leads to onDestroy, which repeats the
		// cancellation of a running loader or expander.
		if((intent != null) && (Audio450201_PlaylistManager.getActionPrefix() + "action.CANCEL").
			equals(intent.getAction())) {
			cancelled = true;
			
			if(loader != null)
				loader.state = Playlist.Loader.LoaderState.CANCELLED;
			
			if(expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
