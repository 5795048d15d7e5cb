/*
 * Tests the Audio553973 screen through the actions a user takes, against a new AudioService: the
 * control bar, row taps and the seek bar, shuffle and repeat across a relaunch, sharing, the
 * track-info dialog and setting a tone as a ringtone, notification or alarm sound. start registers
 * every asset in FOLDER with the shadow player and tag reader, then launch creates the service and
 * starts the screen with it. tap and menu follow each action with deliver, so the service acts on
 * it at once, while contextMenu opens a row's menu and picks an item by its title. assertSoundSet
 * reads the intents deliver did not hand to the playback service.
 */
package com.Pelbero.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio553973's jobs, each through the screen as its launcher entry starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio553973Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Audio553973 screen;
    private AudioService service;

    @Before
    public void start() throws Exception {
        // The host's player and tag reader know the bundled tones (1.5 s; each file's name is its album tag).
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        for (String name : app.getAssets().list(FOLDER)) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // 1500 ms long with no preparation delay, so a track plays as soon as its request is
            // delivered.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1500, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sans Internet");
            // The album tag is the file name, so the info dialog's album line shows which file was
            // read.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, name);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
            // The key is a string built from the offset, so closing the descriptor after
            // registering leaves lookups working.
            afd.close();
        }
        launch();
    }

    private void launch() throws Exception {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Also called mid-test to relaunch, each time with the new service just created.
        controller = LaunchScreen.start("Audio553973", service);
        screen = (Audio553973) controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        // No controller is kept for the service, so it is destroyed by calling onDestroy directly.
        service.onDestroy();
    }

    /** Hands what the screen started to the playback service; returns the other started intents. */
    private List<Intent> deliver() {
        return LaunchScreen.deliver(service);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // getChildAt counts laid-out children, so position equals the adapter position only while
        // the list is scrolled to the top.
        return ((ListView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses a row; returns the titles its context menu offers. */
    private List<String> longPress(int position) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is read as the latest alert dialog, and each title is its list item's
        // toString.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(items.getItemAtPosition(i).toString());
        return titles;
    }

    private void contextMenu(int position, String title) {
        int item = longPress(position).indexOf(title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        // A bare RoboMenuItem carrying only the id goes straight to onOptionsItemSelected, with no
        // inflated menu.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        deliver();
    }

    @Test
    public void listsTracksAndPlaysFromTheControlBar() {
        assertEquals("Low Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("High Tone", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());

        // Play with no row chosen starts the first row.
        tap(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Low Tone", text(R.id.track_title));
        // 1500 ms is shown as 0:01, so the label drops the part below a whole second.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // With no preparation delay, one second of clock puts the position at about 1000 ms, which
        // also reads 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.next);
        assertEquals("Middle Tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Low Tone", service.getCurrentItem().title);
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stopping clears the title to the empty string.
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowTapPlaysThatRowAndTheSeekBarSeeks() {
        row(2).performClick();
        deliver();
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag would call it, with fromUser true and 1200 ms; the
        // label then shows 1.2 s as 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuLastIntoANewStart() throws Exception {
        // Each repeat tap steps off, one track, all tracks, off; the toasts mark the first and
        // third steps.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The screen is destroyed and launch builds a new screen and a new service, so the checked
        // options and the service's shuffle mode must come from state kept outside both instances.
        controller.pause().stop().destroy();
        launch();
        Menu options = shadowOf(screen).getOptionsMenu();
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void sharesFromTheMenuAndARowsContextMenu() {
        // Before any row is played, sharing names the first row.
        menu(R.id.share);
        assertEquals("Listening to Low Tone", sharedText());
        row(1).performClick();
        deliver();
        menu(R.id.share);
        assertEquals("Listening to Middle Tone", sharedText());
        // Sharing from row 2's menu names that row even while Middle Tone is the current track.
        contextMenu(2, "Share");
        assertEquals("Listening to High Tone", sharedText());
    }

    private String sharedText() {
        // getNextStartedActivity takes the oldest unread started intent, so each call reads the
        // next share in order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void trackInfoShowsEachRowsOwnTags() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        // Background tasks wait in the paused executor until runAll, so the tag read runs at a
        // known point before the looper shows its dialog.
        ShadowPausedAsyncTask.overrideExecutor(background);
        String[][] rows = {{"Middle Tone", "middle_tone.mp3"}, {"High Tone", "high_tone.mp3"}};
        for (int i = 0; i < rows.length; i++) {
            // i = 0 opens row 1, Middle Tone, whose album tag is middle_tone.mp3; i = 1 opens row
            // 2, High Tone.
            contextMenu(i + 1, "Track info");
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(rows[i][0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Sans Internet", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            assertEquals(rows[i][1], ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
            assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
            // The dialog is closed before the next row's menu is opened, so only one info dialog
            // is up at a time.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void setsASoundThroughTheWriteSettingsAndStoragePermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write settings refused, choosing a sound first asks for that permission in a
        // dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(2, "Set as alarm sound");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        // Accepting opens the system write-settings screen for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the app op now allowed, the returned result moves the screen on to ask for storage
        // permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is reported to the screen directly, after which it starts the set-sound
        // request for row 2.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundSet("High Tone", RingtoneManager.TYPE_ALARM);

        // Both permissions are now held, so row 0's choice goes straight to the request without
        // any dialog.
        contextMenu(0, "Set as ringtone");
        assertSoundSet("Low Tone", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void offersNoRingtoneWithoutAPhoneAndNeedsExternalStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no phone, row 1's menu leaves out Set as ringtone, which row 0 offers in the
        // previous test.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(List.of("Track info", "Set as notification sound", "Set as alarm sound", "Share"), longPress(1));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(1, "Set as notification sound");
        // Unmounted external storage stops the request with a toast.
        assertEquals("Cannot set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        // Nothing else was started, so deliver returns an empty list.
        assertEquals(List.of(), deliver());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, which decides whether the
        // screen asks for that permission.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void assertSoundSet(String title, int type) {
        List<Intent> started = deliver();
        // Exactly one intent must remain after the playback service takes its own.
        assertEquals(1, started.size());
        Intent set = started.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra("com.Pelbero.sansinternet.SetRingtoneService.AUDIO_ITEM")).title);
        // getIntExtra returns the default 0 when the extra is missing, so a missing type fails the
        // comparison.
        assertEquals(type, set.getIntExtra("com.Pelbero.sansinternet.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /**
     * Asset folder of the bundled tones; start registers each file in it.
     */
    static final String FOLDER = "Audio553973/playlist_996751_503402_553973";
}
