/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks the job from the intent
 * action; the load, expand and save paths all go through setStatus, which keeps the status in a
 * volatile field and also commits it to shared preferences under "STATUS", so the static query
 * methods can read it without a service instance. The static currentPlaylist links the jobs: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so a playlist must be loaded
 * or set before either can succeed. CANCEL is acted on in onStartCommand on the main thread, which
 * sets flags that the worker checks after loading or expanding.
 */
package com.garlevel.alossi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread and reports the results as local broadcasts.
 */
public class Audio455121_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; volatile because onDestroy and onStartCommand read it on
     * the main thread while the worker writes it, and sendError copies its name into the error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current read or write, replaced on every load and save so the main thread can
     * mark it cancelled mid-job.
     */
    private volatile Playlist.Loader loader;
    /**
     * Set only by a CANCEL intent; nothing shown clears it, so it stays true for the rest of this
     * instance and later LOAD and EXPAND jobs report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every result broadcast goes through it, so only receivers inside this
     * app get them.
     */
    private LocalBroadcastManager broadcaster;

    public Audio455121_PlaylistManager() {
        super("Audio455121_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist
     * file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio455121_PlaylistManager.class);
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist skip the age check, which runs only for positive
        // values; without this extra onHandleIntent would default to one day.
        intent.putExtra("com.garlevel.alossi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if the file is
     * older than maxAgeMillis (when positive) or cannot be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before reading so a CANCEL or onDestroy on the main thread can mark
        // this loader cancelled while read runs.
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Taken before the read, so the file's age is measured from when the job started,
                // not when reading ended.
                long timeNow = System.currentTimeMillis();
                loader.read(this, filename);
                // Returns null without changing the status, so the caller still sees LOADING
                // unless it finds a cancel flag.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Finish without loading anything if cancelled or in error
                    // state.
                    return playlist;
                }
                long lastModifiedMillis = loader.timestamp;
                if (maxAgeMillis > 0) {
                    // With maxAgeMillis 86400000 and a file modified 1000 ms before timeNow, the
                    // age is 1000 and the load proceeds; a timestamp later than timeNow gives a
                    // negative age and is also treated as STALE.
                    long ageMillis = timeNow - lastModifiedMillis;
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it as
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; the
                // status field is set here and persisted by the setStatus call after the catch
                // blocks.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                status = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            setStatus(status);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the persisted status from the preferences file named after the action prefix
        // without its trailing dot, the same file setStatus writes; with no stored key it returns
        // UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is not a
        // constant name.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // Get the shared preferences.
        SharedPreferences sp = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            String statusKey = "STATUS";
            if (sp.contains(statusKey)) {
                playlistStatus = PlaylistStatus.valueOf(sp.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * One prefix is shared by the action names, the broadcast names and the preferences file name.
     */
    public static String getActionPrefix() {
        return "com.garlevel.alossi.Audio455121.PlaylistManager.";
    }

    /**
     * Lets callers choose the playlist that later EXPAND and SAVE jobs work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio455121_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast, as does an IOException from write.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before the write so onDestroy leaves this loader running instead of marking it
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent successIntent = new Intent();
                successIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(successIntent);
                // Returning here means the error path below runs only on bad input or a failed
                // write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * The field is set first, then the value is committed synchronously, so a getStatus call made
     * right after this returns sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Get the shared preferences.
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status before calling; filename and
     * playlist id extras are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.garlevel.alossi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the last persisted status, not whether a job is running now; a status
     * stays stored after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // The broadcaster must exist before the first intent reaches onHandleIntent, which relies
        // on it.
        super.onCreate();
        /**
         * Using LocalBroadcastManager, broadcast to any receiver class within
         * this application, including receivers that have not been declared in
         * the Manifest, FOR EXAMPLE, via dynamically registered receivers.
         */
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless saving; always cancel a pending or running
        // expander.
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
        // Runs on the worker thread, one queued intent at a time in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0,
                // which disables the age check.
                long maxAgeMillis = intent.getLongExtra("com.garlevel.alossi.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag wins even if a playlist was loaded, so currentPlaylist stays
                // unchanged and only an error broadcast is sent.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }

                // Broadcast message
                if (playlist != null) {
                    if (playlist != null) {
                        Intent message = new Intent();
                        message.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        message.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", filename);
                        message.putExtra("com.garlevel.alossi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(message);
                    }
                } else {
                    Intent message = new Intent();
                    message.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without an exception.
                    message.putExtra("com.garlevel.alossi.PlaylistManager.extra.STATUS", status.name());
                    message.putExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(message);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a loaded or set current playlist; without one the job ends with
                // ERROR_EXPANDING and no ids in the broadcast.
                Playlist sourcePlaylist = Audio455121_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                // Each resource id defaults to 0, and getStringArray on an id that does not exist
                // throws Resources.NotFoundException, so all four extras must be supplied.
                int filesResId = intent.getIntExtra("com.garlevel.alossi.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.garlevel.alossi.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.garlevel.alossi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.garlevel.alossi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                // If this field is non-blank, save the expanded playlist
                String filename = intent.getStringExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // is called and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garlevel.alossi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    // Get resources
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so onStartCommand or onDestroy can
                        // cancel it while expand runs; the source playlist's metadata is copied
                        // onto it.
                        expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            // Expand playlist.
                            String[] fileArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            expander.annotation = sourcePlaylist.annotation;
                            expander.creator = sourcePlaylist.creator;
                            expander.info = sourcePlaylist.info;
                            expander.image = sourcePlaylist.image;
                            // The four string arrays go to expand, and build produces the playlist
                            // that replaces currentPlaylist below.
                            expandedPlaylist = expander.expand(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // The expander can be cancelled from onStartCommand or onDestroy while expand
                // runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    // Broadcast message
                    if (expandedPlaylist != null) {
                        Intent message = new Intent();
                        message.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        message.putExtra("com.garlevel.alossi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(message);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.garlevel.alossi.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio455121_PlaylistManager.currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
        // effect at once instead of waiting behind the running job.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The job already on the worker thread keeps going until it next checks the flags;
                // the CANCEL intent is still passed to super and later reaches onHandleIntent,
                // which ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
