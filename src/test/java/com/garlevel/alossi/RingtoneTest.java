/*
 * Drives the audio screens' context menus under Robolectric and checks what SetRingtoneService
 * copied, registered and broadcast. setUp records the action suffix of every broadcast the service
 * sends into results. pick long-presses a row and selects an entry, and runStartedService then
 * takes the queued service intent and runs onHandleIntent on the test thread, so each menu action
 * must be picked before the service is run. Tests that fetch remote tracks get a StandInServer on
 * port 8765 through serve, and each stops only a server it started itself.
 */
package com.garlevel.alossi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * Ringtone, notification and alarm sounds and share from an audio screen's menus. The
 * service that the screen starts is run here as the system would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Ends with a dot: the action "...SetRingtoneService.RINGTONE_SET" minus this prefix's length
     * gives "RINGTONE_SET", and the extra keys at the missing-sound intent are built the same way.
     */
    private static final String SERVICE = "com.garlevel.alossi.SetRingtoneService.";
    /**
     * Asset folder of Audio450201's bundled tracks, used both to read the expected bytes and as
     * the AUDIO_FOLDER extra.
     */
    private static final String FOLDER = "Audio450201/playlist_875086_391844_450201";

    private Application app;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test; within a
     * test it is cleared between rounds.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage and the granted write permission let the flow reach the copy;
        // aDeniedStoragePermissionSetsNothing revokes the permission to reach the other branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screens bind AudioService; the host hands them its binder.
        AppStart.hostAudioService();
        // Both outcomes are caught, so an assertion of exactly one RINGTONE_SET also fails when an
        // ERROR arrives instead or as well.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    /**
     * LocalBroadcastManager and the menu handling post to the main looper, so results fills and
     * started work appears only after this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The index in the screen's track-file array is taken as the row's adapter position; a missing
     * file fails with the file name as message.
     */
    private static int track(Activity screen, String file) {
        int position = Arrays.asList(screen.getResources().getStringArray(R.array.Audio450201_track_files)).indexOf(file);
        assertTrue(file, position >= 0);
        return position;
    }

    /** Long-presses the track's row and picks the context menu entry with that title. */
    private static void pick(Activity screen, int position, int titleId) {
        // Scrolling and idling let the RecyclerView lay out and bind the row; an unbound position
        // gives a null holder and fails the assertNotNull below.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, row);
        // Collects the entries the row adds in its context-menu callback without showing a menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their displayed title, so the screen's item ids do not matter
            // to the test.
            if (item.getTitle().toString().equals(screen.getString(titleId))) {
                // Called directly, as the framework would on a tap; the idle after it runs what
                // the screen posted, such as a service start, a toast or a dialog.
                screen.onContextItemSelected(item);
                idle();
                return;
            }
        }
        fail("no " + screen.getString(titleId));
    }

    /** Runs the SetRingtoneService that the screen started; false when it started none. */
    private boolean runStartedService() {
        // Drains the started-service queue; intents for other services are consumed and dropped,
        // and the loop stops at the first SetRingtoneService intent.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                // Runs the handler synchronously on the test thread instead of on a worker thread,
                // so the copy and its broadcast are finished when the call returns.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                // Delivers the broadcast the service sent into results.
                idle();
                return true;
            }
        }
        return false;
    }

    @Test
    public void eachSoundIsSetFromABundledTrack() throws Exception {
        Audio450201 screen = Robolectric.buildActivity(Audio450201.class).setup().get();
        int position = track(screen, "good_morning.mp3");
        byte[] sound;
        // Expected bytes come from the same asset the screen bundles, so the copy must match it
        // byte for byte.
        try (InputStream in = app.getAssets().open(FOLDER + "/good_morning.mp3")) {
            sound = in.readAllBytes();
        }
        // These four arrays run in parallel: round i picks entry i and expects the default of type
        // i to be a copy in folder i with flag column i set.
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            pick(screen, position, entries[i]);
            assertTrue(runStartedService());
            // Exactly one success per round; clearing lets the next round check its own broadcast.
            assertEquals(Arrays.asList("RINGTONE_SET"), results);
            results.clear();

            // The default of that type is the copy in the public folder, registered as that kind.
            Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(chosen);
            // Projection order fixes the indexes read below: 0 is the file path, 1 the title, 2
            // the kind flag.
            try (Cursor row = app.getContentResolver().query(chosen,
                    new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
                // Only the prefix is checked, so any suffix the service adds to the copy's name
                // passes.
                assertTrue(copy.getName().startsWith("good_morning"));
                assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
                // The registered title is the track's display title, not the file name
                // good_morning.
                assertEquals("Good Morning", row.getString(1));
                assertEquals(1, row.getInt(2));
            }
        }
    }

    /** Starts the stand-in server, or gives null when one is already serving. */
    private static StandInServer serve() throws java.io.IOException {
        try {
            return new StandInServer(8765).start();
        } catch (BindException alreadyServed) {
            return null;
        }
    }

    @Test
    public void theOtherScreenSetsEachSoundFromItsBundledTrack() throws Exception {
        StandInServer server = serve();
        try {
            // The screen's playlist manager loads and expands its list (welcome.mp3 first).
            Audio455121 screen = Robolectric.buildActivity(Audio455121.class).setup().get();
            // Runs the playlist manager the screen started, so row 0 holds welcome.mp3 when pick
            // is called with position 0.
            AppStart.runStartedIntentServices();
            byte[] sound;
            try (InputStream in = app.getAssets().open("Audio455121/playlist_875086_391844_455121/welcome.mp3")) {
                sound = in.readAllBytes();
            }
            int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
            int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
            for (int i = 0; i < 3; i++) {
                pick(screen, 0, entries[i]);
                assertTrue(runStartedService());
                // The default is read back through the content resolver, so the test checks the
                // stored bytes rather than a file path.
                try (InputStream in = app.getContentResolver().openInputStream(
                        RingtoneManager.getActualDefaultRingtoneUri(app, types[i]))) {
                    assertArrayEquals(sound, in.readAllBytes());
                }
            }
            // results is not cleared in this loop, so the three rounds leave three successes in
            // order.
            assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    @Test
    public void aRemoteTrackIsFetchedAndAFailedCopySendsError() throws Exception {
        StandInServer server = serve();
        try {
            Audio450201 screen = Robolectric.buildActivity(Audio450201.class).setup().get();
            // This row's file is a URL, so the service fetches the bytes from the server instead
            // of reading an asset.
            pick(screen, track(screen, "http://localhost:8765/files/remote_two.mp3"), R.string.audio_context_menu_notification_sound);
            assertTrue(runStartedService());
            assertEquals(Arrays.asList("RINGTONE_SET"), results);
            try (InputStream in = app.getContentResolver().openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))) {
                // The relative path assumes the tests run with the project root as working
                // directory.
                assertArrayEquals(Files.readAllBytes(new File("stubs/standin/files/remote_two.mp3").toPath()), in.readAllBytes());
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }

        // A sound that can't be read: ERROR, and the alarm stays unset.
        results.clear();
        // Built by hand with the same extra keys, skipping the screen; the ERROR broadcast is
        // expected instead of RINGTONE_SET.
        Intent missing = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.AUDIO))
                .putExtra(SERVICE + "AUDIO_FOLDER", FOLDER)
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Robolectric.buildService(SetRingtoneService.class, missing).create().get().onHandleIntent(missing);
        idle();
        assertEquals(Arrays.asList("ERROR"), results);
        // Only the notification sound was set earlier in this test, so a null alarm default shows
        // the failed copy registered nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefusedWithAToast() {
        Audio450201 screen = Robolectric.buildActivity(Audio450201.class).setup().get();
        // The stream row is refused before any service is started, so no server is needed; the
        // toast formats the ringtone label into the refusal text.
        pick(screen, track(screen, "http://localhost:8765/stream"), R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(runStartedService());
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogLeadsToTheSettingsScreen() {
        // Marks the write-settings app op as errored for this app's uid and package, so the screen
        // asks for the permission instead of setting the sound.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio450201 screen = Robolectric.buildActivity(Audio450201.class).setup().get();
        pick(screen, track(screen, "good_morning.mp3"), R.string.audio_context_menu_ringtone);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
        // Confirming sends the user to the system screen; idle runs the click's posted work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        // The system's manage-write-settings action, with this app's package as data so the
        // settings screen opens on it.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.garlevel.alossi", settings.intent.getDataString());
        // Nothing is set while the user is away in settings.
        assertFalse(runStartedService());
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        // Overrides the grant made in setUp for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio450201 screen = Robolectric.buildActivity(Audio450201.class).setup().get();
        pick(screen, track(screen, "good_morning.mp3"), R.string.audio_context_menu_alarm_sound);
        // The screen asks for storage access first; the test answers with a denial as the system
        // would.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(runStartedService());
        // Denial must leave the alarm default unset as well as start no service.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio450201 screen = Robolectric.buildActivity(Audio450201.class).setup().get();
        String remote = "http://localhost:8765/files/remote_two.mp3";
        pick(screen, track(screen, remote), R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The share text is listening_to formatted with the track title, a space and its URL.
        assertEquals(screen.getString(R.string.listening_to, "Remote Track Two " + remote), send.getStringExtra(Intent.EXTRA_TEXT));

        // With no current track the options menu shares the app's name.
        Audio455121 other = Robolectric.buildActivity(Audio455121.class).setup().get();
        // A fresh screen has no current track; true means the screen handled the share item.
        assertTrue(shadowOf(other).clickMenuItem(R.id.share));
        send = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(other.getString(R.string.listening_to, other.getString(R.string.app_name)),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
