/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the extras,
 * and copySound opens the source with openSound, writes the copy and registers it through insert.
 * The MediaStore uri it returns becomes the default sound. Any exception on that path is logged
 * and makes the closing broadcast ERROR, and that broadcast goes out for every non-null intent.
 */
package com.garlevel.alossi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The sound (an asset
 * under AUDIO_FOLDER, a file, or a remote uri) is copied into the public Ringtones,
 * Notifications or Alarms folder of external storage, registered in MediaStore as that kind of
 * sound and made the default of RINGTONE_TYPE (RingtoneManager's 1, 2 or 4). The screens have
 * checked the permissions and the item before starting it. Ends with the local broadcast
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.garlevel.alossi.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends without any broadcast.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that any exception below leaves it that way; only a complete run
        // switches it to RINGTONE_SET.
        String result = PREFIX + "ERROR";
        try {
            final Uri uri = copySound(item, folder, type);
            // Needs permission to write system settings; a SecurityException here is caught like
            // any other failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Returns the MediaStore uri of the copy. From Android 10 on the public folders are written
     * through MediaStore; before it the file is written and then registered by its path.
     */
    private Uri copySound(AudioItem item, String folder, int type) throws IOException {
        final String dirName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                dirName = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                dirName = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Any type other than the three RingtoneManager constants throws, and
                // onHandleIntent turns that into ERROR.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // "tracks/bell.ogg" gives "bell.ogg"; a missing or empty last segment falls back to
        // "sound".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "sound";
        }
        // Guessed from the name's extension; a name it does not recognise, such as "sound", gets
        // audio/mpeg.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, matching the chosen type, and IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        // Opened before any MediaStore row or file is made, so a missing source fails without
        // leaving either behind.
        final InputStream in = openSound(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
                // The row is inserted first to get a uri to write to. If the copy fails with an
                // IOException, the row is deleted so no empty sound remains.
                final Uri uri = insert(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            final File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // A folder that does not exist and cannot be created ends the run.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            final File file = new File(dir, name);
            // An existing file with the same name is overwritten.
            copy(in, new FileOutputStream(file));
            // The path and size are added only after the copy, when the length is known;
            // getContentUriForPath picks the MediaStore table for that path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            return insert(resolver, MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            // copy closes only the output stream, so the input is closed here on every path.
            in.close();
        }
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
        final Uri uri = resolver.insert(table, values);
        // A null uri from insert becomes an IOException, so callers need no null check.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Asset names are relative to the playlist folder, as the screens and the player open them.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        // Checked in this order: an absolute path is read as a file, an asset from the app's
        // assets, and anything else is opened as a URL.
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        if (item.isAsset()) {
            // Folder "songs" with uri "a.mp3" opens the asset "songs/a.mp3"; a null or empty
            // folder opens the uri as it is.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
