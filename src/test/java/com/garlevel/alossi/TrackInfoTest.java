/*
 * Opens the audio screens under Robolectric, picks Track info from a row's context menu and reads
 * the dialog's TextViews, with StandInServer answering the stream and status page on real threads.
 * Because the fetch runs off the main looper, waitFor polls a condition and idles the main looper
 * between polls, and infoDialog waits on the screen's showingTrackInfo flag before taking the
 * latest dialog. Servers and the listening connection a test opens are kept in fields so tearDown
 * closes whichever were set, leaving port 8765 free for the next test. Tests start servers
 * directly, so one already bound to 8765 fails them with BindException.
 */
package com.garlevel.alossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The track info dialog of the audio screens: a live stream's status page from the stand-in
 * server, a tagged asset's tags, and the rules of the status page fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog texts join their lines with the platform separator, as the dialog's own
     * texts do.
     */
    private static final String NL = System.lineSeparator();
    private StandInServer server;
    /**
     * Kept open through the test so the server counts one listener and has a song title on air.
     */
    private HttpURLConnection listener;
    private ServerSocket silentServer;

    @Before
    public void bindAudioService() {
        AppStart.hostAudioService();
    }

    @After
    public void tearDown() throws Exception {
        if (listener != null) {
            listener.disconnect();
        }
        if (server != null) {
            server.stop();
        }
        if (silentServer != null) {
            silentServer.close();
        }
    }

    @Test
    public void liveStreamShowsItsStatusAndSong() throws Exception {
        server = new StandInServer(8765).start();
        // Someone listens to the stream, so the server has a song on air.
        listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
        // The stream handler counts the listener and sets the song title before its first write,
        // so reading any byte proves both are in place before the status page is asked.
        assertTrue(listener.getInputStream().read(new byte[16]) > 0);

        Audio450201 activity = open(Audio450201.class);
        askTrackInfo(activity, "Stand-in Radio");
        Dialog dialog = infoDialog(() -> activity.showingTrackInfo);

        String title = text(dialog, R.id.title_text);
        // The title text is the stream name, two line separators, then the song on air.
        assertTrue(title, title.startsWith("Stand-in Radio" + NL + NL));
        // The song is not fixed, since the stream loops through the folder's sorted files in real
        // time; any of their names passes.
        assertTrue(title, songs().contains(title.substring(("Stand-in Radio" + NL + NL).length())));
        // Each number traces to the status line: one open connection gives listeners 1, one
        // address gives 1 unique and peak 1, and 32 and 128 are the server's constants.
        assertEquals("Stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream from the stand-in server.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void taggedAssetShowsArtistAlbumAndYearUntaggedOnlyTitleAndDescription() throws Exception {
        server = new StandInServer(8765).start();
        // One info dialog a screen: under Robolectric, showDialog prepares a managed dialog only
        // when it creates it.
        Audio450201 first = open(Audio450201.class);
        // Tags must be registered before the info is asked, since the retriever reads them when
        // the dialog is filled.
        tag(first, "Audio450201/playlist_875086_391844_450201/bells.mp3");
        askTrackInfo(first, "Bells");
        Dialog tagged = infoDialog(() -> first.showingTrackInfo);
        assertEquals("Bells", text(tagged, R.id.title_text));
        assertEquals("The Stand-ins", text(tagged, R.id.artist_text));
        assertEquals("Test Tones", text(tagged, R.id.album_text));
        assertEquals("1999", text(tagged, R.id.year_text));
        // A bundled file has no status page, so that view stays hidden.
        assertEquals(View.GONE, tagged.findViewById(R.id.shoutcast_text).getVisibility());

        Audio455121 second = open(Audio455121.class);
        askTrackInfo(second, "Welcome");
        Dialog plain = infoDialog(() -> second.showingTrackInfo);
        assertEquals("Welcome", text(plain, R.id.title_text));
        assertEquals("A spoken welcome.", text(plain, R.id.description_text));
        // Without tags every tag view and the status view are hidden.
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, plain.findViewById(id).getVisibility());
        }
    }

    @Test
    public void failedStatusPageShowsPlainInfoAndIsNotAskedAgain() throws Exception {
        // The server runs only while the screen opens; stopping it before asking makes the status
        // page fetch fail.
        server = new StandInServer(8765).start();
        Audio455121 activity = open(Audio455121.class);
        server.stop();
        server = null;
        askTrackInfo(activity, "Stand-in Radio");
        Dialog dialog = infoDialog(() -> activity.showingTrackInfo);

        assertEquals("Stand-in Radio", text(dialog, R.id.title_text));
        assertEquals("A live stream from the stand-in server.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The screen remembers the stream whose page failed.
        assertEquals("http://localhost:8765/stream", activity.lastFailedStreamUri);

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
        // With the server back, a new fetch would succeed, so a null activeTask shows the
        // remembered failure skipped the fetch and the plain dialog is shown after idle.
        server = new StandInServer(8765).start();
        askTrackInfo(activity, "Stand-in Radio");
        assertNull("the stream is not asked again", activity.activeTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusPageIsReadFromTheStreamServersRoot() throws Exception {
        // The body's first six comma fields are numbers and the rest is the song title, commas
        // kept: 3,1,5,32,4,128 then "Song, with a comma".
        AudioResult result = StreamInfoTask.parse("<html><body>3,1,5,32,4,128,Song, with a comma</body></html>");
        assertEquals(Arrays.asList(3, 1, 5, 32, 4, 128, "Song, with a comma"), Arrays.asList(result.currentListeners,
                result.streamStatus, result.peakListeners, result.maxListeners, result.listenerTotal, result.bitrate,
                result.getStreamTitle()));
        // Four fields are too few, so parsing gives null.
        assertNull(StreamInfoTask.parse("<html><body>3,1,5,32</body></html>"));

        // A short page is reported as unreadable (-3), with the stream's uri, then as no info.
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        List<String> asked = new ArrayList<>();
        page.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = "<html><body>3,1,5,32</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        // The task is given the stream's URI but asks /7.html at the server's root, as the
        // recorded paths show.
        String uri = "http://localhost:" + page.getAddress().getPort() + "/stream";
        List<Object> reports = new ArrayList<>();
        // Both callbacks report into one list, so their order is checked: the raw code arrives
        // first, then the result.
        StreamInfoTask task = new StreamInfoTask(new AudioCallbacks.Callback() {
            @Override
            public void onResult(AudioResult result) {
                reports.add(result);
            }

            @Override
            public void onRawResponse(String uri, int code) {
                reports.add(uri + " " + code);
            }
        });
        task.execute(uri);
        // waitFor idles the main looper, which delivers the callbacks the task posts there.
        waitFor(() -> reports.size() == 2);
        page.stop(0);
        assertEquals(Arrays.asList("/7.html"), asked);
        assertEquals(uri + " -3", reports.get(0));
        // assertSame: empty() gives one shared instance, and it is what the task reports when the
        // page cannot be read.
        assertSame(AudioResult.empty(), reports.get(1));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // A server that takes the request and does not answer yet.
        silentServer = new ServerSocket(8765);
        List<Socket> accepted = new ArrayList<>();
        Thread acceptor = new Thread(() -> {
            try {
                accepted.add(silentServer.accept());
            } catch (Exception e) {
                // closed
            }
        });
        acceptor.start();
        Audio450201 activity = open(Audio450201.class);
        askTrackInfo(activity, "Stand-in Radio");
        // Taken before cancelling, since the screen clears pendingTask, as asserted below.
        TrackInfoTask task = activity.pendingTask;
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Cancelling the progress dialog is what cancels the task.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        assertFalse(progress.isShowing());

        // Closing the accepted sockets ends the blocked read, so the task can reach FINISHED; the
        // join waits at most five seconds for the accept.
        acceptor.join(5000);
        silentServer.close();
        for (Socket socket : accepted) {
            socket.close();
        }
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // After a cancel no info dialog follows; the latest dialog is still the progress one.
        assertFalse(activity.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Opens a screen; its playlist manager does the work that the screen starts it for.
     */
    private static <T extends Activity> T open(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        AppStart.runStartedIntentServices();
        return activity;
    }

    /**
     * Long-presses the track's row and picks "Track info" from its context menu.
     */
    private static void askTrackInfo(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An exact 800 by 2000 layout makes the RecyclerView create child views for the rows that
        // fit, and only those rows are searched, so the title must be among them.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the text of their title view.
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                row.createContextMenu(menu);
                for (int j = 0; j < menu.size(); j++) {
                    MenuItem item = menu.getItem(j);
                    if (item.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                        activity.onContextItemSelected(item);
                        // Returns without idling; callers wait for the dialog with infoDialog or
                        // idle themselves.
                        return;
                    }
                }
            }
        }
        fail("no Track info for " + title);
    }

    /**
     * Gives the bundled file tags; the retriever reads an asset at its offset in the app's package.
     */
    private static void tag(Activity activity, String asset) throws IOException {
        // Maps any file descriptor to "asset@" plus its offset, so a retriever given the asset's
        // descriptor looks up the same key built on the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource("asset@" + activity.getAssets().openFd(asset).getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static Dialog infoDialog(BooleanSupplier showing) throws InterruptedException {
        waitFor(showing);
        // waitFor returns silently on timeout, so the flag is checked once more to fail with a
        // message.
        assertTrue("info dialog", showing.getAsBoolean());
        return ShadowDialog.getLatestDialog();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 polls of 10 ms, about ten seconds; the condition is checked before each
        // sleep, so a true condition returns at once.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Reading text also asserts the view is shown, so a hidden view fails here rather than
        // giving empty text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /**
     * The songs of the stand-in server: its folder's audio files.
     */
    private static List<String> songs() {
        List<String> songs = new ArrayList<>();
        for (String name : new File("stubs/standin/files").list((dir, name) -> name.matches(".*\\.(mp3|wav|ogg)"))) {
            // Drops only the last extension, as the server does for its song title: "bells.mp3"
            // gives "bells".
            songs.add(name.replaceFirst("\\.[^.]*$", ""));
        }
        return songs;
    }
}
