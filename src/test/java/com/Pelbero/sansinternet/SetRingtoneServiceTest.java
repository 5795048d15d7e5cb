/*
 * Robolectric tests run SetRingtoneService through its IntentService lifecycle with an intent that
 * carries an AudioItem, a folder and a RingtoneManager type. They then check the local broadcasts
 * it sends and the default sound it leaves set. A receiver registered before each test records the
 * action of every RINGTONE_SET or ERROR broadcast in order, and setAs returns that shared list, so
 * within one test the list keeps growing across calls. One test covers a bundled asset, and the
 * other covers remote files fetched over HTTP from a local Station, including a repeated set and a
 * download that fails.
 */
package com.Pelbero.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The Robolectric application of the running test; the service, the broadcast manager and the
     * content queries all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, so entries appear only after setAs idles it. It is never cleared,
     * so it holds every broadcast since listen ran in this test.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void listen() {
        // The screens' filter.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter that lists categories still matches an intent whose categories are all among
        // them, so adding DEFAULT lets broadcasts that carry that category reach the receiver as
        // well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // getInstance hands back one shared manager for the application, so broadcasts sent
        // through it by the service reach this receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Without this, the receiver of a finished test would stay registered on the shared
        // manager and keep collecting later tests' broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs the service on the item as the screens start it; returns all broadcasts so far. */
    private List<String> setAs(AudioItem item, String folder, int type) {
        // The three extras carry the item, its asset folder (null for the remote items below) and
        // the RingtoneManager type to set.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs onHandleIntent on the test thread, so the service's work is done when
        // this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // The broadcast manager posts delivery to the main looper, so idling it lets the receiver
        // record this run's broadcasts before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void bundledTrackBecomesTheDefaultNotificationSound() throws Exception {
        List<String> sent = setAs(new AudioItem(FILE, "Chime", "", AudioItem.Type.ASSET), FOLDER, RingtoneManager.TYPE_NOTIFICATION);

        // Exactly one broadcast, RINGTONE_SET, and no ERROR.
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), sent);
        // The default notification sound must now be a content Uri for a MediaStore row.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The reads below use these positions: 0 is the file path, 1 the title and 2 the
        // notification flag.
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION};
        try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null);
             InputStream asset = app.getAssets().open(FOLDER + "/" + FILE)) {
            assertTrue(row.moveToFirst());
            // MediaStore names the file in the public Notifications folder.
            File copy = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
            assertEquals("Chime", row.getString(1));
            // The row is flagged as a notification sound (1 means true).
            assertEquals(1, row.getInt(2));
            // The copy holds the asset's bytes exactly.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // Only the requested type is changed; the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteTrackIsDownloadedOnceIntoOneRowAndAMissingOneFails() throws Exception {
        File media = new File("stubs/station-media");
        // Port 0 takes any free port, and base is built from the port actually bound.
        Station station = Station.start(0, media);
        String base = "http://127.0.0.1:" + station.getPort() + "/files/";
        try {
            AudioItem bell = new AudioItem(base + "remote_tone.mp3", "Bell", "", AudioItem.Type.REMOTE);
            // The folder is null because a remote item is fetched by URL.
            setAs(bell, null, RingtoneManager.TYPE_ALARM);
            Uri first = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            // Set again, the track keeps its row and file.
            setAs(bell, null, RingtoneManager.TYPE_ALARM);
            // Setting the same track again gives back the same Uri, so no second row is added.
            assertEquals(first, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            // Reading through the content resolver shows that the row points to the downloaded
            // bytes of the served file.
            try (InputStream in = app.getContentResolver().openInputStream(first)) {
                assertArrayEquals(Files.readAllBytes(new File(media, "remote_tone.mp3").toPath()), in.readAllBytes());
            }
            // gone.mp3 is not in the media folder, so Station's file handler answers 404.
            List<String> sent = setAs(new AudioItem(base + "gone.mp3", "Gone", "", AudioItem.Type.REMOTE), null, RingtoneManager.TYPE_RINGTONE);
            // The list has grown over the whole test: two RINGTONE_SET broadcasts for the bell,
            // then one ERROR.
            assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), sent);
            // The failed download leaves the ringtone default unset.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        } finally {
            // Stopped in finally so its port and threads are freed even when an assertion fails.
            station.stop();
        }
    }

    /**
     * The bundled track lives at FOLDER + "/" + FILE in the assets; the first test passes FOLDER
     * as the item's folder and FILE as its first argument.
     */
    static final String FOLDER = "Audio553973/playlist_996751_503402_553973";
    static final String FILE = "high_tone.mp3";
}
