/*
 * Each test starts with a new LocalBroadcastManager, a StandInServer on port 8765 when that port
 * is free, the AudioService binding, and a receiver that collects the manager's broadcasts in
 * order. Screens are built with Robolectric. Their service starts only sit in the queue, and
 * runManager drains it into the manager's onHandleIntent, idling the looper so that each broadcast
 * reaches the screen and the screen's reply is queued in turn. Assertions read the collected
 * broadcasts, the static current playlist, and the titles the recycler binds after a forced
 * layout. Expander, Loader and the list adapter are also tested directly, without screens.
 */
package com.garlevel.alossi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * The playlist job through the screens and their playlist managers, then the managers' rules,
 * the Loader's file and the list's current-track mark. Robolectric runs no service by itself, so
 * the intents a screen starts are handed to its manager here.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the extras keys: STATUS, MAX_AGE_MILLISECS and the resource id names are appended
     * to it.
     */
    private static final String PM = "com.garlevel.alossi.PlaylistManager.extra.";
    /**
     * Prefix of the Audio455121 manager's intents, followed by "action." or "broadcast." and then
     * a name.
     */
    private static final String PREFIX = "com.garlevel.alossi.Audio455121.PlaylistManager.";
    /**
     * The saved playlist file in the app's private storage. The stale test writes it directly.
     */
    private static final String FILE = "Audio455121_playlist.json";

    private Application app;
    private StandInServer server;
    /**
     * The receiver appends in delivery order, so the last element is always the newest broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Screens left open by earlier tests stay registered with the static LocalBroadcastManager
        // and would answer this test's broadcasts: each test starts with a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            // On BindException the port is already in use. server is left null so that tearDown
            // stops nothing.
            server = new StandInServer(8765).start();
        } catch (BindException alreadyServed) {
            server = null;
        }
        // A screen's AudioService binding, as the host gives it.
        AppStart.hostAudioService();
        IntentFilter filter = new IntentFilter();
        // An intent matches only if every category it carries is in the filter, so adding DEFAULT
        // lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs every task posted to the main looper, which is where local broadcasts and screen
     * callbacks are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the manager every intent started for it and returns the actions handled. */
    private List<String> runManager(Audio455121_PlaylistManager manager) {
        List<String> actions = new ArrayList<>();
        idle();
        // The loop ends only when the queue is empty, so intents queued while one is handled are
        // handled too. Intents for other services are taken from the queue and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (manager.getClass().getName().equals(intent.getComponent().getClassName())) {
                // Keeps the text after the last dot, so an action ending in ".action.LOAD" is
                // recorded as LOAD.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                manager.onHandleIntent(intent);
                // Idling after each intent lets its broadcast reach the screen, and lets a reply
                // such as EXPAND after NOT_FOUND be queued before the loop looks again.
                idle();
            }
        }
        return actions;
    }

    private static List<String> titles(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // A RecyclerView creates no children until it is measured and laid out. Only the rows that
        // fit in the 800 by 2000 box are read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 800, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private String lastStatus() {
        // Reads STATUS from the newest broadcast. It throws if nothing has been received yet.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(PM + "STATUS");
    }

    @Test
    public void screenListsTheTracksOfItsArraysByTitle() {
        Activity screen = Robolectric.buildActivity(Audio450201.class).setup().get();
        idle();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio450201_track_titles)), titles(screen));
    }

    @Test
    public void expandablePlaylistIsExpandedSavedAndLoadedAgain() {
        // The manager is only created: its intents reach it through runManager, never through a
        // real service start.
        Audio455121_PlaylistManager manager = Robolectric.buildService(Audio455121_PlaylistManager.class).create().get();
        org.robolectric.android.controller.ActivityController<Audio455121> first = Robolectric.buildActivity(Audio455121.class).setup();
        // No saved file yet: LOAD fails with NOT_FOUND, the screen asks for EXPAND, which fetches
        // the remote playlist and saves the result.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager(manager));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(broadcasts.size() - 1).getAction());
        List<String> expanded = Arrays.asList("Welcome", "Remote Track One", "Remote Track Two", "Stand-in Radio");
        Playlist playlist = Audio455121_PlaylistManager.getCurrentPlaylist();
        // Item 1 comes from the remote playlist, so its URI points at the server on port 8765.
        assertEquals("http://localhost:8765/files/remote_one.mp3", playlist.getItemUri(1));
        assertEquals("Audio455121/playlist_875086_391844_455121", playlist.folder);
        // Index 3 is the entry whose type is a live stream.
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertEquals(expanded, titles(first.get()));

        // Reopened within a day, the screen loads the saved file and fetches nothing.
        first.pause().stop().destroy();
        runManager(manager);
        broadcasts.clear();
        Activity reopened = Robolectric.buildActivity(Audio455121.class).setup().get();
        List<String> actions = runManager(manager);
        assertEquals("LOAD", actions.get(0));
        // The saved file is less than a day old, so no EXPAND follows the LOAD.
        assertFalse(actions.contains("EXPAND"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        assertEquals(expanded, titles(reopened));
    }

    @Test
    public void refreshSpinsUntilTheExpandedListArrives() {
        Audio455121_PlaylistManager manager = Robolectric.buildService(Audio455121_PlaylistManager.class).create().get();
        Audio455121 screen = Robolectric.buildActivity(Audio455121.class).setup().get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        idle();
        // The first LOAD finds no file: the screen asks for EXPAND and spins until it ends.
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        idle();
        // The refresh item's action view stays expanded while the screen waits for the expanded
        // list.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("EXPAND"), runManager(manager));
        assertFalse(refresh.isActionViewExpanded());

        // Pressing refresh again queues a single EXPAND and no LOAD, as the next assert shows.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("EXPAND"), runManager(manager));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, titles(screen).size());
    }

    @Test
    public void managerReExpandsAStaleFileAndReportsAMissingOne() throws Exception {
        Audio455121_PlaylistManager manager = Robolectric.buildService(Audio455121_PlaylistManager.class).create().get();
        // 86400000 ms is one day. A file older than the maximum age is reported STALE: a timestamp
        // two days back is 172800000 ms old, which is more than 86400000.
        Intent load = Audio455121_PlaylistManager.createLoadIntent(app, FILE).putExtra(PM + "MAX_AGE_MILLISECS", 86400000L);
        manager.onHandleIntent(load);
        idle();
        // With no file saved, LOAD answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("NOT_FOUND", lastStatus());

        // A file saved two days ago is stale: the screen expands the arrays again.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A saved file with no tracks, whose timestamp is two days before now.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)
                    + ",\"id\":\"com.garlevel.alossi.Audio455121\",\"tracks\":[]}").getBytes("UTF-8"));
        }
        // The screen's own LOAD sees the old timestamp, receives STALE, and asks for EXPAND.
        Robolectric.buildActivity(Audio455121.class).setup();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager(manager));
        assertTrue(broadcasts.stream().anyMatch(b -> "STALE".equals(b.getStringExtra(PM + "STATUS"))));
        // The four expanded tracks replace the empty saved list.
        assertEquals(4, Audio455121_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelStopsTheManagersWorkAndARunningExpansion() throws Exception {
        Audio455121_PlaylistManager manager = Robolectric.buildService(Audio455121_PlaylistManager.class).create().get();
        // Set as the current playlist so that identity can prove a cancelled EXPAND leaves it in
        // place.
        Playlist skeleton = new Playlist.Expander(app).build();
        Audio455121_PlaylistManager.setCurrentPlaylist(skeleton);
        // CANCEL goes through onStartCommand and not onHandleIntent. The EXPAND handled after it
        // ends with an ERROR broadcast and status CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND")
                .putExtra(PM + "FILES_RES_ID", R.array.Audio455121_track_files)
                .putExtra(PM + "TITLES_RES_ID", R.array.Audio455121_track_titles)
                .putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio455121_track_descriptions)
                .putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio455121_track_types));
        idle();
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(PM + "STATUS"));
        // Reference equality: the same object, not an equal one.
        assertTrue(Audio455121_PlaylistManager.getCurrentPlaylist() == skeleton);

        // A cancel from another thread ends an expansion that is reading an endless source.
        Playlist.Expander expander = new Playlist.Expander("id", "title");
        // The worker reads a source from the server that never ends, so it cannot finish unless
        // cancel reaches it.
        Thread worker = new Thread(() -> expander.expand(new String[]{"http://localhost:8765/stream"},
                new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"}));
        worker.start();
        // Half a second lets the worker get into the read before the cancel.
        Thread.sleep(500);
        assertTrue(worker.isAlive());
        expander.cancel();
        // Waits up to five seconds. A worker still alive after that means the cancel did not end
        // the read.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // A cancelled expander builds no playlist.
        assertNull(expander.build());
    }

    @Test
    public void loaderWritesAndReadsThePlaylistBack() throws Exception {
        Playlist.Expander expander = new Playlist.Expander(app).addTracks(app, R.array.Audio450201_track_files,
                R.array.Audio450201_track_titles, R.array.Audio450201_track_descriptions, R.array.Audio450201_track_types);
        // The fields are set directly after addTracks, and build carries them into the playlist.
        expander.id = "list";
        expander.path = "folder";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = expander.build();
        // Changes made to the built playlist, the artist and the current index, are written by the
        // Loader and must be read back.
        saved.getItem(0).artist = "Alossi Voices";
        saved.setCurrentIndex(2);
        new Playlist.Loader(saved).write(app, "list.json");

        Playlist.Loader loader = new Playlist.Loader();
        loader.read(app, "list.json");
        // write stamps the save time, and it is checked to be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist read = loader.toPlaylist(app);
        assertTrue(read.isSameAs(saved));
        assertEquals("folder", read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Alossi Voices", read.getItem(0).artist);
        for (int i = 0; i < saved.size(); i++) {
            assertTrue(read.getItem(i).isSameAs(saved.getItem(i)));
            // Titles are compared with equals in addition to isSameAs.
            assertEquals(saved.getItem(i).title, read.getItem(i).title);
        }
        try {
            // An absent file throws FileNotFoundException instead of yielding an empty loader.
            new Playlist.Loader().read(app, "absent.json");
            throw new AssertionError("read an absent file");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void listMarksTheCurrentTrackAsNextMovesIt() {
        // Without AudioService, Next moves the screen's own playlist.
        shadowOf(app).declareActionUnbindable("com.garlevel.alossi.audio.action.START");
        Audio450201 screen = Robolectric.buildActivity(Audio450201.class).setup().get();
        idle();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        int rows = adapter.getItemCount();
        int[] marks = new int[rows];
        // rows + 1 presses, so the last press asks for a track past the end.
        for (int press = 0; press <= rows; press++) {
            screen.findViewById(R.id.next).performClick();
            // Called for the layout it forces, so that the rows are bound again with the new mark.
            titles(screen);
            for (int i = 0; i < rows; i++) {
                marks[i] = recycler.getChildAt(i).findViewById(R.id.state_icon).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            int[] expected = new int[rows];
            // Repeat is off: the mark stays on the last track.
            expected[Math.min(press, rows - 1)] = 1;
            assertArrayEquals(expected, marks);
        }
        assertEquals("Good Morning", adapter.getItem(0).title);
        // A position equal to the item count gives null instead of throwing.
        assertNull(adapter.getItem(rows));
    }
}
