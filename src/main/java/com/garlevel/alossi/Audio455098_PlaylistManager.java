/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, taking one
 * intent at a time and reporting each outcome through local broadcasts. Progress is kept as a
 * PlaylistStatus, both in a volatile field and in shared preferences, so the static helpers can
 * report it to other components. A load reads through Playlist.Loader and keeps the result only if
 * it is fresh enough. Load and expand publish their result in the static currentPlaylist, which
 * expand and save read. A cancel request is handled on the main thread by setting flags that the
 * worker checks after its long steps.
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

public class Audio455098_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * The loader and expander fields are replaced for each load, save or expand, so the main
     * thread can cancel whichever one ran last.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by handleLoad and handleExpand after
     * their long steps.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and can be reached through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() { return "com.garlevel.alossi.Audio455098.PlaylistManager."; }
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.garlevel.alossi.Audio455098.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public Audio455098_PlaylistManager() {
        super("Audio455098_PlaylistManager");
    }

    /**
     * The prefix comes from a method call rather than another field, so the order of these static
     * initializers does not matter.
     */
    public static final String ACTION_PREFIX = getActionPrefix();
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extras use their own prefix, separate from the one for actions and broadcasts.
     */
    public static final String EXTRA_PREFIX = "com.garlevel.alossi.PlaylistManager.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because its check
     * passes on any value of 0 or below.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio455098_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast helper below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // abort an unfinished load unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isWriting() || loader.isReading())) {
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the persisted value, so it works from any component even when the service is not
     * running. It returns UNKNOWN when no status has been stored. The stored string must be a
     * PlaylistStatus name, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call also queues the cancel intent for the worker, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleExpand(intent);
            } else if(ACTION_SAVE.equals(action)) {
                handleSave(intent);
            } else if(ACTION_CANCEL.equals(action)) {
                // should not be processed here!
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in any component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes along with the broadcast so receivers can tell which kind of failure
     * happened. The filename and id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void handleLoad(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is missing the default is one day; createLoadIntent always passes 0.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        Playlist p = null;
        // Without a name there is no read at all: the status becomes ERROR_LOADING and an error is
        // broadcast.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        p = loadPlaylist(filename, maxAgeMillis);
        // Checked after loadPlaylist returns. A cancelled expander also counts here, and
        // CANCELLED_LOADING replaces whatever status loadPlaylist set.
        if ((cancelled == true) || ((loader != null) && loader.isCancelled()) 
                               || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        } 
        if (p != null) {
            if (p != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast goes out, so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = p;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING, or still
            // LOADING if the loader reported a failure without throwing.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Returns null unless the file was read and is fresh enough; the status it sets tells the
     * caller why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.Loader();
        if(loader != null) {
            try {
                // Age is measured from before read(), not from when the read ends.
                final long startTime = System.currentTimeMillis(); 
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return p;
                }
                // For example, with startTime at 10,000,000 and timestamp at 9,000,000 the age is
                // 1,000,000 ms, well under the one-day default of 86,400,000, so the playlist is
                // FRESH. A timestamp later than startTime gives a negative age, which counts as
                // STALE unless maxAgeMillis is 0 or less.
                final long timeSinceLastModified = startTime - loader.timestamp;
                if ((maxAgeMillis <= 0L) || ((timeSinceLastModified >= 0L) && (timeSinceLastModified <= maxAgeMillis))) {
                    p = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist only on a fresh load, not a stale
                    // one.
                    AudioService.onPlaylistLoaded(p);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void handleExpand(Intent intent) {
        Playlist p = null;
        String playlistId = null;
        setStatus(PlaylistStatus.EXPANDING);
        p = currentPlaylist;
        final Playlist original = p;
        if (p != null) {
            playlistId = p.id;
            // A missing extra gives 0; all four extras must name string-array resources, because
            // getStringArray throws for an id that is not found.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename does not, so savePlaylist is
            // still called and reports a save error.
            final boolean saveAfterExpanding = "".equals(filename) 
                ? false 
                : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // check for cancel
            if (cancelled) {
                // Cancelled before any expansion work starts; currentPlaylist is left unchanged.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                p = null;
                return;
            }
            if (p != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the id and title of the current playlist. Creator,
                    // annotation, info and image are copied onto it before expand and build run.
                    expander = new Playlist.Expander(p.id, p.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.creator = p.creator;
                        expander.annotation = p.annotation;
                        expander.info = p.info;
                        expander.image = p.image;
                        p = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // check for cancel
            if ((expander != null) && (expander.isCancelled() == true)) {
                // Cancellation during expand is detected only after it returns, and the built
                // result is then thrown away.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            Playlist expandedPlaylist = null;
            if (p != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion, while
                // currentPlaylist and the broadcast get the expanded one.
                AudioService.onPlaylistExpanded(original);
                expandedPlaylist = p;
                if (p != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return; // don't save a null playlist
            }
            // Saving runs in the same worker call, so the status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding && expandedPlaylist != null) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    /**
     * Saves whatever currentPlaylist holds at this moment; a null playlist or an empty filename
     * ends in ERROR_SAVING.
     */
    private void handleSave(Intent intent) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist p = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(p, filename);
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writing loader is stored in the field so cancel and onDestroy can reach it, and
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.Loader(p);
            if(loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }   
            }
        }
        // Every path that does not return after a successful write ends here: a null playlist, a
        // null or empty filename, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
