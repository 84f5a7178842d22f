/*
 * Tests AudioService through the Audio450201 screen, driven by clicks, a seek and menu items, and
 * through play, pause and repeat-mode intents sent straight to the service. setUp registers the
 * service's binder through AppStart.hostAudioService and records every player broadcast in events
 * as its state, as ACTION:message for an error, or else as the bare action, so tests can check
 * order. The main looper advances only through idle, so elapsed playback, blinking, track ends and
 * retries follow the Durations each test passes. deliver must follow every screen action that
 * starts the service, since nothing else routes those intents to it.
 */
package com.garlevel.alossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playback: a screen driven as a user drives it, then AudioService's rules. Robolectric starts no
 * service by itself, so the tests hand the started intents to the service and register its binder
 * for bindService; the shadow MediaPlayer is given media info for the sources it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.garlevel.alossi.extra.";
    /**
     * Track uris only serve as keys for the shadow player's media info; a name such as a becomes
     * URI + "a.mp3".
     */
    private static final String URI = "http://localhost:8765/files/";

    private Application app;
    private AudioService service;
    /**
     * Cleared by some tests just before an action, so that the entries which follow come only from
     * it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = AppStart.hostAudioService();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.garlevel.alossi.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is stored without its common prefix, e.g. TRACK_CHANGED.
                final String action = intent.getAction().substring("com.garlevel.alossi.broadcast.".length());
                final String state = intent.getStringExtra(EXTRA + "STATE");
                final String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // A STATE extra wins over an error message, which wins over the bare action name.
                events.add(state != null ? state : message != null ? action + ":" + message : action);
            }
        }, filter);
    }

    /** Hands every intent started for AudioService to it, then runs the main looper. */
    private List<Intent> deliver() {
        // Intents for other components are returned, so a test can check which other services the
        // player started.
        final List<Intent> others = new ArrayList<>();
        idle(Duration.ZERO);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // An intent without a component is never handed to the service and goes to others.
            if (intent.getComponent() != null && AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // The start id is always 1; these tests never check it.
                service.onStartCommand(intent, 0, 1);
            } else {
                others.add(intent);
            }
            // Idling after each start lets its broadcasts and posted work reach the screen before
            // the next intent.
            idle(Duration.ZERO);
        }
        return others;
    }

    private void idle(Duration duration) {
        // idleFor moves the shadow clock forward by duration and runs everything that falls due;
        // Duration.ZERO runs only what is already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(duration);
    }

    /** The host's part: each source of the playlist gets a duration for the shadow player. */
    private static void giveMediaInfo(Context context, Playlist playlist, int duration) throws IOException {
        for (int i = 0; i < playlist.size(); i++) {
            final AudioItem item = playlist.getItem(i);
            // Remote items are keyed by their uri string; an asset item is keyed by the descriptor
            // opened from playlist.folder + "/" + uri, so the key matches a player given that
            // asset's file descriptor.
            DataSource source = DataSource.toDataSource(item.uri);
            if (item.isAsset()) {
                try (AssetFileDescriptor afd = context.getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    source = DataSource.toDataSource(afd);
                }
            }
            // Each source plays for duration ms and has no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(duration, 0));
        }
    }

    private static Playlist playlist(String id, String... names) {
        final String[] files = new String[names.length];
        final String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = URI + names[i] + ".mp3";
            types[i] = "audio";
        }
        // Every track gets the URI pattern, the type audio and a null entry in the third array.
        return new Playlist.Expander(id, id).expand(files, names, new String[names.length], types).build();
    }

    private void play(int track) {
        // Cleared so that a later deliver does not replay earlier starts.
        shadowOf(app).clearStartedServices();
        // TRACK_INDEX picks the track; -1 has its own meaning, tested in
        // minusOneResumesOrPlaysTheCurrentOrFirstTrack.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", track), 0, 1);
        idle(Duration.ZERO);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void screenPlaysPausesSkipsSeeksAndStops() throws IOException {
        final ActivityController<Audio450201> controller = Robolectric.buildActivity(Audio450201.class).setup();
        final Audio450201 activity = controller.get();
        final View root = activity.getWindow().getDecorView();
        deliver();
        final Playlist playlist = service.getPlaylist();
        assertNotNull("the bound screen hands its playlist over", playlist);
        giveMediaInfo(activity, playlist, 90000);

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Tapping the first row only starts the service; the deliver after it routes that play
        // intent.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        deliver();
        // Preparing must come before Playing, and both must appear.
        assertTrue(events.indexOf("Preparing") >= 0 && events.indexOf("Playing") > events.indexOf("Preparing"));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(View.VISIBLE, root.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.play).getVisibility());
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertEquals(service.getNowPlayingText(), text(root, R.id.track_title));
        // The notification's contentIntent is unwrapped to the Intent it would launch.
        final Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("the notification reopens the screen", Audio450201.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        // 3500 ms of shadow time shows as "0:03" because TimeFormatter drops partial seconds.
        idle(Duration.ofMillis(3500));
        assertEquals("0:03", text(root, R.id.time_current));

        root.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        final View time = root.findViewById(R.id.time_current);
        // While paused the position blinks: hidden after 500 ms, shown again after 1000 ms.
        idle(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        root.findViewById(R.id.play).performClick();
        deliver();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Resuming keeps the paused place rather than restarting the track.
        assertEquals("a resumed track keeps its place", "0:03", text(root, R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());

        root.findViewById(R.id.next).performClick();
        deliver();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(service.getNowPlayingText(), text(root, R.id.track_title));
        root.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        final SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        // A change with fromUser true seeks the service to 30000 ms, shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        deliver();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(root, R.id.time_current));

        // Stop resets the position to 0:00 and the title to the no_track string.
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(root, R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(root, R.id.track_title));
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        // The screen is torn down so it unbinds before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void modesSwitchWithToastsAndStayAfterReopening() {
        final ActivityController<Audio450201> controller = Robolectric.buildActivity(Audio450201.class).setup();
        final Audio450201 activity = controller.get();
        deliver();
        // Each indicator tap shows a toast naming the new mode; the repeat tap lands on ONE_TRACK.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        controller.pause().stop().destroy();

        // A service that has ended holds no playlist: the reopened screen hands it a new one.
        service.setPlaylist(null);
        Robolectric.buildActivity(Audio450201.class).setup();
        deliver();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws IOException {
        final Intent launch = new Intent(app, Audio450201.class).putExtra("AutoPlayTrack", 2);
        final Audio450201 activity = Robolectric.buildActivity(Audio450201.class, launch).setup().get();
        // Idling first lets the bound screen hand its playlist over, so getPlaylist is not null
        // for giveMediaInfo.
        idle(Duration.ZERO);
        giveMediaInfo(activity, service.getPlaylist(), 60000);
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getNowPlayingText(), text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() throws IOException {
        final Playlist playlist = playlist("repeat", "a", "b", "c");
        // Each track lasts 1000 ms, so idling 1100 ms always passes its end.
        giveMediaInfo(app, playlist, 1000);
        service.setPlaylist(playlist);

        play(0);
        // With the default repeat mode, OFF, the end of track 0 starts track 1.
        idle(Duration.ofMillis(1100));
        assertEquals("OFF moves on to the next track", 1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        play(2);
        idle(Duration.ofMillis(1100));
        assertEquals("OFF stops after the last track", AudioService.PlayerState.Stopped, service.getState());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // Cleared after play so a Preparing event can only come from the repeat.
        events.clear();
        idle(Duration.ofMillis(1100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue("ONE_TRACK plays the track again", events.contains("Preparing") && service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(Duration.ofMillis(1100));
        assertEquals("ALL_TRACKS wraps", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void minusOneResumesOrPlaysTheCurrentOrFirstTrack() throws IOException {
        final Playlist playlist = playlist("first", "a", "b");
        giveMediaInfo(app, playlist, 60000);
        service.setPlaylist(playlist);

        // With no current track, -1 starts track 0.
        play(-1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Once a current index is set, -1 plays that track.
        playlist.setCurrentIndex(1);
        play(-1);
        assertEquals("the current track plays", playlist.getItem(1), service.getCurrentItem());

        // After 5 s of play and a pause, -1 must only resume: a single Playing event and a
        // position of 5000 ms, shown as "0:05".
        idle(Duration.ofSeconds(5));
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        idle(Duration.ZERO);
        events.clear();
        play(-1);
        assertEquals("a paused track resumes without preparing again", "[Playing]", events.toString());
        assertEquals("0:05", TimeFormatter.format(service.getPosition()));
    }

    @Test
    public void aFailingSourceGivesError() throws IOException {
        final Playlist playlist = playlist("fail", "good", "broken", "other");
        giveMediaInfo(app, playlist, 60000);
        // setDataSource throws this IOException for broken.mp3, so playing track 1 fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URI + "broken.mp3"), new IOException("no such file"));
        service.setPlaylist(playlist);

        play(1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("ERROR:" + app.getString(R.string.unable_to_play, "broken"), events.get(events.size() - 1));
        // The failed track leaves the service Stopped, with its name in the error text and a
        // position of -1.
        assertEquals(-1, service.getPosition());

        final MediaInfo dropping = new MediaInfo(60000, 0);
        // At 1000 ms of playback the shadow player raises an error with what 1 and extra 0, which
        // the service retries.
        dropping.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI + "good.mp3"), dropping);
        play(0);
        idle(Duration.ofSeconds(10));
        // retryCount holds 2 once the service gives up and broadcasts the error.
        assertEquals("a stream is retried before it fails", 2, service.retryCount);
        assertEquals("ERROR:" + app.getString(R.string.unable_to_play, "good"), events.get(events.size() - 1));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI + "other.mp3"), dropping);
        events.clear();
        play(2);
        idle(Duration.ofSeconds(10));
        // Three Preparing events, the first attempt plus two retries, show that other.mp3 started
        // its count from zero.
        assertEquals("each track gets its own retries", 3, Collections.frequency(events, "Preparing"));
    }

    @Test
    public void deferredPlayLoadsItsPlaylistFirst() throws IOException {
        // The playlist id is the screen's class name, as the load intent's manager expects.
        final Playlist saved = playlist("com.garlevel.alossi.Audio450201", "a", "b");
        new Playlist.Loader(saved).write(app, "Audio450201_playlist.json");
        giveMediaInfo(app, saved, 60000);
        final Intent load = Audio450201_PlaylistManager.createLoadIntent(app, "Audio450201_playlist.json");
        // The play intent carries the playlist id, the manager's action prefix, a title to show
        // and a PendingIntent that loads the playlist.
        final Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio450201_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Track b")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // Started through the app, so deliver routes it to the service like any other start.
        app.startService(play);

        final List<Intent> started = deliver();
        // The only other intent started is the load, sent by the PendingIntent.
        assertEquals("the load intent is fired", 1, started.size());
        assertEquals(load.getAction(), started.get(0).getAction());
        // Until the playlist arrives the service stays Stopped but already shows the given title.
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Track b", service.getNowPlayingText());

        // The manager handles the load on this thread; after the idle the loaded playlist has
        // reached the service, and track 1 plays.
        Robolectric.buildIntentService(Audio450201_PlaylistManager.class, started.get(0)).create().handleIntent();
        idle(Duration.ZERO);
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
