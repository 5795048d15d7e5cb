package com.Pelbero.sansinternet;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: adds a file for it in the
 * public Ringtones, Notifications or Alarms folder to MediaStore, copies the track (a bundled asset,
 * or a remote file it downloads) into it and sets it as that type's default. Then it broadcasts
 * RINGTONE_SET, or ERROR when a step failed.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Pelbero.sansinternet.SetRingtoneService.";
    /** The AudioItem (Parcelable) to use; never a live stream. */
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, which an asset's uri is relative to. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Without a type the track becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            InputStream in;
            if (item.isAsset()) {
                String folder = intent.getStringExtra(AUDIO_FOLDER);
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            Uri uri;
            // The stream is opened first and closed here even when adding the MediaStore row
            // throws.
            try (InputStream source = in) {
                // The row exists before any bytes are copied, so a failed copy can leave a row
                // with a partial file.
                uri = addToMediaStore(item, type);
                // The copy goes through MediaStore, which keeps the file in the public folder.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = source.read(buffer)) > 0)
                        out.write(buffer, 0, count);
                }
            }
            // Writing the system default needs the WRITE_SETTINGS grant; a refusal throws
            // SecurityException, which the catch below takes.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // A missing track, a failed download, or MediaStore or the settings turning it down.
            e.printStackTrace();
            result = new Intent(ERROR);
        }
        // LocalBroadcastManager matches categories, so receivers must list CATEGORY_DEFAULT in
        // their filters to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns the MediaStore row of the track's file, under its own name in the public folder of
     * the sound type: the row made for it before, or a new one.
     */
    private Uri addToMediaStore(AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm goes to Ringtones.
        String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file is named after the uri's last segment, so two tracks with the same file name
        // share one row and file.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        String selection;
        String[] selectionArgs;
        // From Android 10 the path column is not written; the row is found and made by relative
        // path and display name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file from the folder and name.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[]{folderName + "/", name};
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(folderName);
            // Before Android 10 the public folder may not exist yet and has to be made.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            String path = new File(dir, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{path};
        }
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        try (Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null)) {
            // A null cursor counts as no row found.
            if (cursor != null && cursor.moveToFirst())
                return ContentUris.withAppendedId(table, cursor.getLong(0));
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Only the flag for the chosen type is set, so the track shows up in that picker alone.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(table, values);
        // insert gives null when MediaStore refuses the row; that becomes the ERROR broadcast.
        if (uri == null)
            throw new IOException("MediaStore did not take " + name);
        return uri;
    }
}
