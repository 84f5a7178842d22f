/*
 * Keeps one MediaPlayer per started track: startTrack releases the old player, builds and
 * asynchronously prepares a new one, and onPrepared starts it, while onCompletion and onError
 * advance, retry or stop. Every state change goes through setState, which mirrors it into the held
 * playlist, broadcasts it and moves the service in or out of the foreground. A PLAY naming a
 * playlist the service lacks is deferred: requestPlaylist fires the load intent and waits for the
 * manager's broadcast, then takes the object onPlaylistLoaded stored in the shared static field.
 * The service stops itself only on STOP or when playback runs past the playlist's end.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of the playlist it holds with the framework's MediaPlayer: an asset under the
 * playlist's folder, a file, or a remote uri (streaming). The audio screens bind to it and drive
 * it with intents (START to bind, PLAY, PAUSE, STOP, PREVIOUS, NEXT); it reports through local
 * broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR).
 * The held playlist's current index and playerState follow playback, since a screen may adopt
 * that very object.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.garlevel.alossi.audio.action.";
    private static final String EXTRA_PREFIX = "com.garlevel.alossi.extra.";
    private static final String BROADCAST_PREFIX = "com.garlevel.alossi.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    // A failing stream is prepared again this many times before ERROR is sent.
    private static final int MAX_RETRIES = 2;

    // The last playlist a manager loaded; a deferred PLAY takes it on the manager's broadcast.
    private static volatile Playlist loadedPlaylist;

    /** Re-prepares of the current track so far; each newly started track begins again at 0. */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private boolean autoPlay;
    private String nowPlayingText = "";
    // A deferred PLAY waiting for its playlist to be loaded.
    private String pendingPlaylistId;
    /**
     * Set by a deferred PLAY and passed to play() once its playlist arrives, where -1 lets play()
     * pick the track.
     */
    private int pendingTrack = -1;
    /**
     * At most one is registered at a time; a newer deferred PLAY replaces it, and onDestroy
     * unregisters any that is left.
     */
    private BroadcastReceiver loadReceiver;

    /** Called on a manager's worker thread after a fresh load, before PLAYLIST_LOADED. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called on a manager's worker thread with the playlist as it was before expanding. The
     * service keeps playing the object it holds; the screen hands the expanded one over.
     */
    public static void onPlaylistExpanded(Playlist original) {
        // Compared by identity: clearing the pre-expansion object keeps a waiting deferred PLAY
        // from adopting it, since the receiver ignores a null loadedPlaylist.
        if (loadedPlaylist == original) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O on, where the foreground notification needs this one;
        // older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final int track = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Deferred only when the intent names a playlist other than the held one, compared by
            // id; a PLAY with no id, or with the held playlist's id, plays at once and drops any
            // waiting deferred PLAY by clearing its id.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, track);
            } else {
                pendingPlaylistId = null;
                play(track);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // The new current index is started only when previous() or next(MANUAL) returns true;
            // on false, playback is left as it is.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a service killed with its process is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released first; stopForeground(true) also removes a notification that a
        // pause left showing.
        releasePlayer();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    public String getStopAction() { return ACTION_PREFIX + "STOP"; }

    public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    public Playlist getPlaylist() { return playlist; }

    /**
     * Adopting a playlist stamps it with the current state at once, because setState only writes
     * into the playlist held when a change happens.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** false: nothing starts by itself; a deferred PLAY waiting for its playlist is dropped. */
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public PlayerState getState() { return state; }

    public boolean isPlaying() { return state == PlayerState.Playing; }

    public boolean isPaused() { return state == PlayerState.Paused; }

    public boolean isStopped() { return state == PlayerState.Stopped; }

    public boolean isPrepared() { return prepared; }

    public boolean isStreaming() { return streaming; }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getNowPlayingText() { return nowPlayingText; }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Milliseconds; -1 when nothing is prepared. */
    public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /** Milliseconds; -1 when unknown, as for a live stream. */
    public int getDuration() {
        // Any value of 0 or below becomes -1, so callers test a single sentinel for an unknown
        // length.
        final int duration = prepared ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int millis) {
        // Ignored until onPrepared has run, because the player cannot seek earlier; the broadcast
        // carries the requested position, not the one the player reaches.
        if (prepared) {
            player.seekTo(millis);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }

    // -1 resumes a paused track or plays the current one, else the first in play order.
    private void play(int track) {
        if (playlist == null) {
            return;
        }
        // With a valid current index that track is used; otherwise, e.g. before anything has
        // played, getNextIndex(MANUAL) chooses where play order starts.
        if (track == -1) {
            track = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex()
                    : playlist.getNextIndex(Playlist.AdvanceMode.MANUAL);
        }
        // Resuming needs the Paused state, the track at the current index and an item that
        // areSame() matches with currentItem; if the playlist changed under the index, the track
        // is started anew instead of resuming stale audio.
        if (state == PlayerState.Paused && playlist.isCurrentIndex(track) && AudioItem.areSame(playlist.getItem(track), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            startTrack(track);
        }
    }

    private void startTrack(int track) {
        final AudioItem item = playlist.getItem(track);
        // An index with no item leaves everything, including the old player, untouched.
        if (item == null) {
            return;
        }
        // Zeroed for every start, so onError saves and restores its count around its own call.
        retryCount = 0;
        // The previous player is released before the new one exists, so only one MediaPlayer is
        // held, and prepared stays false until the new onPrepared.
        releasePlayer();
        playlist.setCurrentIndex(track);
        currentItem = item;
        final String uri = item.uri;
        // Only http: and https: uris count as streams, and only streams are retried by onError.
        streaming = uri.startsWith("http:") || uri.startsWith("https:");
        // A null or empty title falls back to the uri itself, e.g. "a.mp3"; this text also titles
        // the notification and the error message.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : uri;
        setState(PlayerState.Preparing);
        sendNowPlayingText();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Asset items open from the app's assets unless the uri is an absolute path, which
            // goes to setDataSource as a file; folder "music" and uri "a.mp3" open "music/a.mp3",
            // and a null or empty folder opens "a.mp3".
            if (item.isAsset() && !uri.startsWith("/")) {
                final String folder = playlist.folder;
                final AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? uri : folder + "/" + uri);
                // setDataSource(AssetFileDescriptor) exists from API 24; before it, descriptor,
                // start offset and length go separately because the asset sits inside the package
                // file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                afd.close();
            } else {
                player.setDataSource(uri);
            }
            // The result arrives through onPrepared or onError, and the state stays Preparing
            // until then.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures such as a missing asset or an unusable uri go straight to fail, with
            // no retries.
            fail();
        }
    }

    private void pause() {
        // A pause in any other state, such as Preparing, is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Cleared before the broadcast so screens blank their text; stopSelf then ends the
        // service.
        nowPlayingText = "";
        setState(PlayerState.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    // Stops and reports that the current track cannot play.
    private void fail() {
        // Unlike stop, nowPlayingText is kept for the message and the service does not stop
        // itself.
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText)));
    }

    private void releasePlayer() {
        // Cleared first so getPosition and getDuration never query a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before start so position and duration read from the player as soon as
        // Playing is broadcast.
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    // At a track's end the playlist's repeat and shuffle modes choose the next track; with
    // RepeatMode OFF playback stops after the last one.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only streams are retried: the first error finds retryCount 0 and restarts, leaving 1;
        // the second restarts, leaving 2; the third finds 2, no longer below MAX_RETRIES, and
        // fails.
        if (streaming && retryCount < MAX_RETRIES && playlist != null) {
            final int retries = retryCount + 1;
            startTrack(playlist.getCurrentIndex());
            // startTrack zeroed retryCount, so the incremented value saved before the call is put
            // back here.
            retryCount = retries;
        } else {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // A deferred PLAY for a playlist the service does not hold: its load intent is fired, and the
    // track plays once the manager has loaded it (onPlaylistLoaded, then PLAYLIST_LOADED).
    private void requestPlaylist(Intent intent, String playlistId, int track) {
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        final String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        // Without both extras the PLAY is dropped silently and nothing waits.
        if (loadIntent == null || prefix == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrack = track;
        // A deferred PLAY switches autoPlay on; a setAutoPlay(false) before the load finishes
        // makes the receiver drop it.
        autoPlay = true;
        final String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null) {
            nowPlayingText = title;
            sendNowPlayingText();
        }
        // Only the newest deferred PLAY waits; the older receiver is removed so two loads cannot
        // both start playback.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                final Playlist loaded = loadedPlaylist;
                // loadedPlaylist is shared by every manager's loads, so a broadcast is acted on
                // only when the stored playlist has the awaited id; any other leaves the receiver
                // waiting.
                if (loaded == null || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
                    return;
                }
                // Unregistered and cleared whether or not it plays, so it acts at most once.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                pendingPlaylistId = null;
                if (autoPlay) {
                    setPlaylist(loaded);
                    play(pendingTrack);
                }
            }
        };
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        // The filter carries the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is fired, so a load that finishes at once is not missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail();
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
        // Playing enters the foreground with a freshly built notification each time; Paused leaves
        // the foreground but keeps the notification showing; Stopped removes it.
        if (newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlayerState.Paused) {
            stopForeground(false);
        } else if (newState == PlayerState.Stopped) {
            stopForeground(true);
        }
    }

    private void sendNowPlayingText() {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    // Its tap reopens the screen whose class name is the playlist's id.
    private Notification buildNotification() {
        final Intent intent = new Intent();
        // Without a playlist id the intent names no activity.
        if (playlist != null && playlist.id != null) {
            intent.setClassName(this, playlist.id);
        }
        intent.putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent and
        // replace its extras; FLAG_IMMUTABLE keeps whoever receives it from changing it.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
