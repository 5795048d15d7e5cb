/*
 * Lists one playlist of audio tracks above a control bar and drives playback through AudioService,
 * which is bound in onStart and released in onStop. The playlist is either built from resource
 * arrays or requested from Audio553797_PlaylistManager. The manager's local broadcasts swap the
 * playlist in and hand it to the service unless the service holds a different playlist. Service
 * broadcasts about state, position and title repaint the controls. Row context menus lead to
 * track-info fetches, shown through a waiting dialog and then a detail dialog, and to ringtone
 * setting behind write-settings and storage permissions. Shuffle and repeat modes live in shared
 * preferences and are reread on each query.
 */
package com.Pelbero.sansinternet;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for control-bar clicks and for the adapter's row taps and row
 * context menus, so onClick, onItemClicked and onCreateItemContextMenu handle every control.
 * refreshList hands this activity to PlaylistAdapter for those roles.
 */
public class Audio553797 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    // context menu groups; the first three double as permission request codes
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    /**
     * Each context menu item stores one of these values as its group id and the playlist row as
     * its item id. onContextItemSelected therefore reads the action from getGroupId and the row
     * from getItemId: group 6 on item 3 fetches info for row 3.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_SAVE = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_STREAM = 15;
    private static final int CONTEXT_PAUSE_AFTER_START = 16;
    private static final int CONTEXT_STOP_AT_END = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog. They are numbered apart from the
     * context groups and permission request codes, so the value 2 here does not clash with
     * CONTEXT_NOTIFICATION.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3, which
     * onRequestPermissionsResult reads as ringtone kinds. onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    int toolbarColor;
    /**
     * Static, so every instance of this activity shares one helper for isParentReachable.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    private static boolean enabled = true;
    /**
     * -1 means not looked up yet. onCreate fills it once from AppNames, and share text falls back
     * to the app name resolved through it.
     */
    int appNameResId = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The action and playlist row waiting on a permission; -1 in both means nothing waits. They
     * are stored before any prompt so the choice survives the trip through the settings screen or
     * the permission dialog. Every refusal, cancel or completion sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * One toast reused by showToast, so each new message changes the text of the same toast
     * instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Icon and text color for active controls. This default holds until applyThemeColors takes a
     * color from the supplied toolbar text color or from the toolbar theme.
     */
    private int normalColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators while their mode is off. It equals normalColor
     * unless a toolbar theme yields a secondary color.
     */
    private int inactiveColor = normalColor;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks that
     * bindService has been called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService once binding completes and reconciles its playlist with this
     * screen's. Binding starts in onStart, and again in playTrack when the service is unbound.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service object itself, so later calls such as getPlaylist and
            // setPlaylist act on it directly.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Controls are redrawn before the playlist reconciliation below. A matching playlist
            // already counts as current here because isPlayingCurrentPlaylist compares with
            // isSamePlaylist, not by identity.
            refreshControls();

            // A paused service on this playlist blinks the time label.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                if (statusBlinker != null)
                {
                    statusBlinker.start();
                }
            }

            // if we have a playlist, either adopt the matching one the audio service
            // already has or hand ours to the service
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.getCount() != 0)
                {
                    // found a non empty playlist
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // found a matching playlist, switch reference to the one
                        // the audio service already has
                        playlist = currentPlaylist;

                        // ensure service plays back from the correct track
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // also update list adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                    // else the current playlist doesn't match so we'll retain our own reference
                }
                else
                {
                    // the audio service has no playlist so assign it the one we are using
                    audioService.setPlaylist(playlist);

                    // ensure service plays back from the correct track
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An AutoPlayTrack index from the launching intent wins over refreshPending, and
                // each is consumed once. An intent carrying 3 plays row 3 here and leaves
                // autoPlayIndex at -1, so refreshList will not start it a second time. Unlike
                // refreshList, this path plays whatever state the service is in.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the modes stored in preferences, because getShuffleMode and
            // getRepeatMode read preferences before anything else.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes, so the next playTrack sees the service as unbound and calls
            // bindService again.
            serviceBound = false;
        }
    };

    /**
     * True while the track info dialog should be on screen. It is saved in the bundle, it tells
     * onCreate that the activity is restarting, and it gates onPrepareDialog from filling the
     * dialog's fields.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog. It is captured in
     * onSaveInstanceState and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null means a fetch is pending. onPrepareDialog
     * for the waiting dialog reads it, and it travels through the bundle as a Parcelable.
     */
    AudioItem gettingTrackItem;

    /**
     * The running metadata fetch, kept so that cancelling the waiting dialog or destroying the
     * activity can cancel it.
     */
    MetadataLoadTask metadataTask;
    /**
     * An address compared by hasNewHtml: a live item whose uri equals it skips the stream fetch.
     * Volatile makes a write from any thread visible to the UI thread at once.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        String name = "Audio";
        name = name.toLowerCase();
        name = name + "_event";
        return name;
    }

    /**
     * True when Playlist.isExpandable says the resource arrays need expansion. In that case the
     * playlist comes from Audio553797_PlaylistManager, is saved in onStop, and is reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts, if the service is free, at the next moment both a playlist and the
     * service are present. onServiceConnected and refreshList consume it.
     */
    private boolean refreshPending;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh toolbar item, or null when the menu drops it because refreshNeeded is false. It
     * holds a ProgressBar action view while an expansion runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed.
     * onCreateOptionsMenu applies it, and it is saved in the bundle so a recreated menu still
     * shows the spinner.
     */
    private boolean progressWhenReady;
    private Playlist playlist;
    /**
     * Whether the refresh item stays in the options menu. onCreate sets it whenever the playlist
     * is expandable.
     */
    private boolean refreshNeeded;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The text last given to setTrackTitle, kept even when the title view is missing. This lets it
     * be saved in the bundle and compared with the no_track string before being replaced.
     */
    private String statusText;

    /**
     * Before Android 6.0 (API 23, VERSION_CODES.M) there is no runtime check for writing system
     * settings, so the answer is true. From 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Reports whether the device has a phone radio: PHONE_TYPE_NONE means none, so a tablet
     * without one gets false. A missing TelephonyManager counts as having telephony, which keeps
     * the ringtone option. Both the context menu and setAsRingtone use this to limit the ringtone
     * kind.
     */
    private boolean hasTelephony()
    {
        boolean has = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            int phoneType = manager.getPhoneType();
            has = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
            has = true;
        }
        return has;
    }

    /**
     * One listener serves both buttons and tells them apart by the which code. Dismissing with
     * back goes to cancelListener instead, so callers clear their state in both listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First stage of the ringtone flow when writing system settings is not yet allowed. It stores
     * the pending action and row, then asks the user. OK opens the system screen for this app and
     * resumes in onActivityResult; Cancel, any other button or a dismissal clears the pending
     * pair.
     */
    private void requestSettingsPermission(int permissionType, int track)
    {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent panelIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI names this app, so the settings screen opens on
                                // this app's write-settings switch.
                                panelIntent.setData(Uri.parse("package:com.Pelbero.sansinternet"));
                                startActivityForResult(panelIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Second stage of the ringtone flow. It stores the pending action and row, then either acts at
     * once when WRITE_EXTERNAL_STORAGE is already granted, or asks for it, showing an explanation
     * first when Android says one is due. The request code is the action itself: 1 for ringtone, 2
     * for notification, 3 for alarm.
     */
    private void requestStoragePermission(int permissionType, int track)
    {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio553797.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
        else
        {
            // Already granted, so the action runs at once. A type outside 1 to 3 matches no case
            // and only clears the pending pair.
            switch (permissionType)
            {
                case CONTEXT_RINGTONE:
                {
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_NOTIFICATION:
                {
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_ALARM:
                {
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid and
     * holds an item, and the item is not a live stream; for the ringtone kind only, it also checks
     * that the device has telephony. The first failing check shows a toast and stops. On success
     * SetRingtoneService is started with the item, the playlist folder and the ringtone kind, and
     * its answer comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int track, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                // A row that isValidIndex rejects gives a null item and the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(track))
                {
                    item = playlist.getItem(track);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone kind is refused.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The extra keys must match the ones SetRingtoneService reads.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager kind to its localized label for the toasts. Any other kind throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameRes;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    /**
     * The request code is the context group that started the storage request, so it selects the
     * ringtone kind, while the row comes from pendingPermissionTrack. An empty or denied result
     * does nothing, and codes other than 1 to 3 go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, whether handled here or not, so a stale action cannot run
        // later.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Runs on return from the write-settings screen. The grant is read again through
     * canWriteSettings instead of from resultCode. If it is granted and an action and row are
     * still pending, the flow moves on to the storage step; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the cache service once bound. It sets the service's current file name, then asks it
     * to load Audio553797_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Audio553797_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // serviceHolder is dropped together with the connection.
            serviceHolder = null;
        }
    };

    private AudioCacheApi serviceHolder;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean blinkVisible = false;
    /**
     * Each tick applies blinkVisible to the current-time label and then flips it, so the label
     * alternates between hidden and shown. The first tick hides it while blinkVisible is false,
     * and the next shows it. It runs while this playlist is paused, and stopTimeBlink ends it with
     * the label visible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * from metadata callbacks run where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Switches for the context menu entries. onCreateItemContextMenu adds an entry, and
     * onContextItemSelected acts on it, only while its switch is on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar with its icon; when false, it is removed
     * from the options menu.
     */
    private boolean shareOptionEnabled = true;

    private int displayRotation = -1;

    /**
     * Reads the service position in milliseconds and moves the seek bar and time label. It reposts
     * itself after 1000 ms while the service reports playing, so updates stop on their own once
     * playback pauses or stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int msec = audioService.getPosition();
                    if (msec != -1)
                    {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    }
                    else
                    {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void applyThemeColors(int toolbarTextColor)
    {
        // -1 means no text color was supplied, so the normal color comes from the toolbar theme
        // when one is defined. The inactive color starts equal to the normal color and is replaced
        // only when a toolbar theme resolves one.
        if (toolbarTextColor == -1)
        {
            int itemThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (itemThemeRes != 0)
            {
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeTextColor(this, itemThemeRes));
            }
        }
        else
        {
            normalColor = toolbarTextColor;
        }
        inactiveColor = normalColor;

        // The inactive color is derived from the toolbar theme's text color together with the
        // chosen normal color.
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            int themeColor = ThemeUtils.getThemeTextColor(this, themeRes);
            inactiveColor = ThemeUtils.getSecondaryForegroundColor(themeColor, normalColor);
        }

        // Playback buttons, title and times use the normal color. Shuffle and repeat start in the
        // inactive color until updateShuffleIndicator and updateRepeatIndicator recolor them for
        // the active modes.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio553797_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A swatch of -1 means none was found, so the control bar keeps its layout background. The
     * text color is passed on to applyThemeColors, where -1 likewise means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null)
            {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * audio_main must contain the music_controls stub, the recycler and the content ad layout that
     * onCreate looks up; the recycler is used without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order. It inflates the control bar and wires its buttons, sets
     * up the list, restores saved state and reads the auto-play index. It then obtains the
     * playlist, either built on the spot or requested from the playlist manager, and finally tints
     * the inflated icons. Service binding and broadcast receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        boolean restarting = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553797_activity_title);

        // The stub is replaced by the music_controls layout. With setInflatedId(View.NO_ID), the
        // inflated view keeps whatever id its layout root has, which onToolbarSwatchReady later
        // looks up.
        ViewStub vsMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (vsMusicControls != null)
        {
            vsMusicControls.setLayoutResource(R.layout.music_controls);
            vsMusicControls.setInflatedId(View.NO_ID);
            View view = vsMusicControls.inflate();
            if (view == null)
            {
                vsMusicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and looked up again later if still null. Every control
        // routes to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler's own size does not depend on its adapter contents, which lets it skip
        // relayout when rows change.
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppNames.getNameResId(this);
        }

        // Restores what onSaveInstanceState wrote, under the same keys. restarting becomes true if
        // the track info dialog was showing or a fetch was pending; this later changes the age
        // limit used to load the playlist.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restarting = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
            {
                restarting = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                // The restored status text is shown at once, before the service connects.
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play. A non-negative row is played when the service connects or
            // when the playlist arrives, whichever finds both present first.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the playlist manager is idle, the playlist is obtained now. If it is already loading
        // or expanding, its broadcast will deliver the result to the receiver registered in
        // onStart.
        if (!Audio553797_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553797_track_types, R.array.Audio553797_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // An expandable playlist is normally loaded with a maximum age of one day,
                // 86,400,000 ms; age 0 is used instead when restarting or showing track info.
                long ageMilliseconds = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restarting)
                {
                    ageMilliseconds = 0;
                }
                else
                {
                    ageMilliseconds = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(ageMilliseconds);
            }
            else
            {
                // A playlist that needs no expansion is built directly from the resource arrays.
                // The sourcePath and ownerClassName must stay the same as in expandPlaylist, or
                // isSamePlaylist() against the service's playlist fails.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.sourcePath = "Audio553797/playlist_996751_503402_553797";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio553797_track_files,
                        R.array.Audio553797_track_titles,
                        R.array.Audio553797_track_descriptions,
                        R.array.Audio553797_track_types);
                resourceExpander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // refreshList creates the adapter on this first call and scrolls to the saved list
                // position.
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // With no saved bundle the flags are computed fresh; with one, the restored values
            // stay.
            if (bundle == null)
            {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio553797_track_types, R.array.Audio553797_track_files);
                playlistExpandable = refreshNeeded;
            }

            // The menu does not exist yet, so updateRefreshMenu only records that the spinner is
            // due.
            if (Audio553797_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAd);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // now that theme colors have been setup, apply those colors to button icons
        applyThemeColors(-1);
    }

    /**
     * Builds share text from an item. It takes the title, then whichever of artist, album and year
     * are non-empty, in brackets and comma separated, then the uri when shouldShareUri allows.
     * Title "Song", artist "A" and year "1999" give "Song (A, 1999)". An untitled item uses its
     * uri alone. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String status = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    boolean holdingBracket = false;
                    title += " (";
                    if (hasArtist)
                    {
                        holdingBracket = true;
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        holdingBracket = true;
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        holdingBracket = true;
                        title += year;
                    }
                    if (holdingBracket)
                    {
                        title += ")";
                    }
                }
                status += title;

                if (item.shouldShareUri())
                {
                    if (status.length() > 0)
                    {
                        status += " ";
                    }
                    status += item.uri;
                }
            }
            else
            {
                // Without a title the uri stands in; the text stays empty when the uri is missing
                // too.
                String link = item.uri;
                if (link != null && link.length() > 0)
                {
                    status = item.uri;
                }
            }
        }
        status = getString(R.string.listening_to, status);
        return status;
    }

    /**
     * Managed dialogs: the framework creates each id here once and reuses it until removeDialog,
     * calling onPrepareDialog before every show. Removing a dialog when it closes makes the next
     * showDialog rebuild and re-prepare it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Closing the track info dialog by button or by cancel clears the flag, so a later
                // recreation does not reopen it; dropping the dialog makes the next lookup prepare it afresh.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                        removeDialog(DIALOG_TRACK_INFO);
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                        removeDialog(DIALOG_TRACK_INFO);
                    }
                };
                builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            }

            case DIALOG_WAITING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch and removes the dialog, so the next request
                // builds a fresh one and starts a new fetch in onPrepareDialog. With no task
                // running, this listener changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_WAITING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The track info dialog is filled from the trackInfo fields each time it is shown. Preparing
     * the waiting dialog starts the fetch that later fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Fields are filled only while showingTrackInfo is set, which showTrackInfo does
                // before calling showDialog.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            // A null or empty title shows the track_has_no_title text.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Each optional section shows its heading, divider line and text together
                        // when its value is non-empty, and hides all three otherwise. This applies
                        // to artist here and to album, year, stream details and description below,
                        // so a track with only an artist shows one section.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; before layout the view has no height to scroll
                                // into.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }

            case DIALOG_WAITING_TRACK_INFO:
            {
                // Preparing the waiting dialog starts the fetch that fits the item: shoutcast data
                // for live items, asset metadata for bundled items, and file metadata otherwise.
                // Every path ends in the track info dialog.
                final AudioItem item = gettingTrackItem;
                if (item != null)
                {
                    boolean isLive = item.type.isLiveStream();

                    if (isLive)
                    {
                        String uri = item.uri;
                        // A null uri, or one equal to lastBadHtml, skips the stream fetch and
                        // shows the dialog at once without stream details.
                        if (hasNewHtml(uri))
                        {
                            gettingTrackItem = item;
                            ShoutcastFetchTask localTask = new ShoutcastFetchTask(new Audio553797_StreamInfoCallback(this, item));
                            metadataTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, LoadedTrack.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = item;
                        // Tag metadata goes to a callback holding this activity and the item.
                        // Asset items are read through an AssetFileDescriptor, other items by uri.
                        DialogCallback metadataHandler = new Audio553797_TagInfoCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetMetadataTask localTask = new AssetMetadataTask(metadataHandler);
                            metadataTask = localTask;
                            try
                            {
                                String sourceLink = item.uri;
                                // The asset path is the playlist folder, a slash, then the item
                                // uri when a folder is set: folder "music" with uri "a.mp3" opens
                                // "music/a.mp3".
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    sourceLink = audioFolder + "/" + sourceLink;
                                }
                                // openFd can throw IOException, handled below.
                                AssetFileDescriptor afd = getAssets().openFd(sourceLink);
                                localTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                metadataTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                {
                                    // On failure the fetch state is cleared and untagged info is
                                    // posted, so it runs after this preparation finishes.
                                    handler.post(new Audio553797_ShowUntaggedTrackInfo(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask localTask = new FileMetadataTask(metadataHandler);
                            metadataTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item there is nothing to fetch, so the waiting dialog is
                    // removed on a later message rather than inside its own preparation.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_WAITING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * that a file exists at the path the cache service gives for that name. The background sync
     * task calls it.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Entry point for the metadata callbacks. The task and the pending item are cleared at once,
     * then the dialog work is posted to the UI thread, where the waiting dialog is replaced by the
     * track info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack data)
    {
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WAITING_TRACK_INFO);
                    // With stream data, the title gets the current song after a blank line:
                    // "Radio" and "Tune" give "Radio", two line separators, then "Tune". The
                    // details list online status, current and unique listeners, peak, maximum and
                    // bitrate. Null or empty() data leaves just the item title.
                    if (data != null && data != LoadedTrack.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + data.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online.
                        trackInfoShoutcast = getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, data.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, data.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so their sections hide, and the
                    // description starts scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the fields
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Package-private setters that each clear one piece of fetch state; showTrackInfo clears the
     * task and the item together.
     */
    void clearTrackInfoTask()
    {
        metadataTask = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem()
    {
        gettingTrackItem = null;
    }

    /**
     * Shows pause only when playback is active and the service is on this playlist, otherwise
     * play. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Despite its name, this is true whenever the bound service holds a playlist that
     * isSamePlaylist matches, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Redraws the control bar from the service. When the service is on this playlist, it enables
     * seeking, sets range, title, position and total time, starts progressUpdater while playing,
     * and installs the seek listener. Otherwise it disables the seek bar, shows 0:00 for both
     * times and the no_track title, stops the blink and redraws the rows.
     */
    private void refreshControls()
    {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none is shown or
                    // it reads no_track, so an error message or restored status stays.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // progressUpdater keeps itself going from here while playback continues.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // Only user drags seek. Progress set by code arrives with fromUser
                                // false, so progressUpdater's own moves do not send seeks back to
                                // the service.
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // service is not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Rows are redrawn to match the reset controls.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends the blink and forces the time label visible, whatever phase the blink stopped in. It
     * does nothing until the label has been looked up.
     */
    private void stopTimeBlink()
    {
        if (statusBlinker != null && currentTimeView != null)
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Pelbero.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Pelbero.sansinternet.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to AudioService broadcasts. All of them are ignored while the service holds a
     * different playlist, so playback started elsewhere leaves this control bar alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.Pelbero.sansinternet.broadcast.STATE_CHANGED".equals(action))
            {
                // The state travels as an enum name string.
                String state = intent.getStringExtra("com.Pelbero.sansinternet.extra.STATE");
                intent.getIntExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send
                // exact State names.
                AudioService.State stateEnum = AudioService.State.valueOf(state);
                switch (stateEnum)
                {
                    // Preparing shows the new title, the pause button and a zero time, and ends
                    // any blink.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playing does a full refresh, which also restarts progressUpdater.
                    case Playing:
                    {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    // Paused swaps to the play button and blinks the time. progressUpdater stops
                    // on its own once the service reports not playing.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null)
                        {
                            statusBlinker.start();
                        }
                        break;
                    }

                    // Stopped resets the position to zero and blanks the title, unless the title
                    // already reads no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after any state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Pelbero.sansinternet.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position in milliseconds, 0 when the extra is missing.
                    int position = intent.getIntExtra("com.Pelbero.sansinternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.Pelbero.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.Pelbero.sansinternet.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one is blanked while the service is
                // stopped and a title other than no_track is showing, so a stopped service clears
                // the title rather than naming a track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.Pelbero.sansinternet.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Pelbero.sansinternet.broadcast.ERROR".equals(action))
            {
                // Error text replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.Pelbero.sansinternet.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Share is pinned or removed according to shareOptionEnabled. Refresh is kept only when
     * refreshNeeded, and a spinner asked for before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAd);
    }

    /**
     * Cancels any running fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the submenu entries that match the stored modes. SEQUENTIAL checks shuffle off and
     * any other mode checks shuffle on; repeat maps OFF, ONE_TRACK and ALL_TRACKS to off, single
     * and all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId = R.id.shuffle_mode_on;
                MenuItem active = null;
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                    {
                        modeId = R.id.shuffle_mode_off;
                        break;
                    }

                    case SHUFFLE:
                    default:
                        break;
                }
                active = shuffleSubMenu.findItem(modeId);
                if (active != null)
                {
                    active.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                MenuItem active = null;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                }
                active = repeatSubMenu.findItem(modeId);
                if (active != null)
                {
                    active.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle on tints the icon with the normal color. Sequential, or any other mode, resets the
     * shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, shuffling when the
     * mode is SHUFFLE. It then updates the indicator, stores the mode name under PLAYLIST_MODE,
     * and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled only when there is no local playlist or
                // hasSameOrder reports a different order, so a service playlist already matching
                // the local shuffle keeps that order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on this thread.
                edit.commit();
            }
        }

        // now do the toast
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, updates the indicator, stores the
     * name under REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        // now do the toast
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon in the inactive color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the normal color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * itemHandled set to false passes the item on to the base class, whose result is returned;
     * true returns at once. Shuffle items apply their mode and still pass on, and repeat items
     * pass on when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = true;
        int id = item.getItemId();

        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.refresh)
        {
            // The list position and current track are saved before re-expansion replaces the
            // playlist.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                itemHandled = false;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                itemHandled = false;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                itemHandled = false;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                // The stop action name comes from the service, and the explicit intent targets its
                // class, so startService delivers the action to the running service.
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.share)
        {
            // Share text comes from the service's now-playing text and shareable uri when the
            // service has a track. Otherwise it comes from this playlist's current item, and it
            // falls back to the app name when still empty.
            String shareText = "";
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0)
                {
                    if (!nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                }
                // now tack on the URL this is playing
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (currentItem.shouldShareUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
            }
            else if (playlist != null)
            {
                int position = playlist.getCurrentIndex();
                if (position != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
            }
            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
        }
        else
        {
            itemHandled = false;
        }
        if (!itemHandled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys must match the reads in onCreate. The scroll offset is taken from the live dialog view
     * only while the dialog shows; otherwise none is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, registers the three local receivers and redraws the controls.
     * Each receiver is created only when its field is null, and onStop unregisters and nulls them,
     * so start and stop stay paired.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio playback service
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives does not bind again. BIND_AUTO_CREATE creates the service if it is not
            // running.
            serviceBinding = true;
            Intent intent = new Intent("com.Pelbero.sansinternet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelbero.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelbero.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelbero.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelbero.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelbero.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service yet, this shows the idle state; onServiceConnected redraws once bound.
        refreshControls();
    }

    /**
     * Row to start automatically, -1 for none; onCreate sets it from the launch intent.
     */
    private int autoPlayIndex = -1;

    /**
     * Selects the row in this playlist. When the adapter has an item there and the service exists,
     * it hands the playlist to the service and sends a play intent carrying the row. Without a
     * bound connection it binds again with the same intent and onServiceConnected redraws;
     * otherwise the controls redraw now.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Pelbero.sansinternet.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up afresh on the next setTrackTitle.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache sync, unbinds, unregisters the receivers, and drops cached views, which are looked up
     * again when needed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio553797_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a bind still in flight as well as a completed one.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current row,
     * or row 0 without a playlist. Prev and next go through the service when it is on this
     * playlist; otherwise they move only the local selection. Shuffle toggles, and repeat cycles
     * through its three modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    intent.putExtra("com.Pelbero.sansinternet.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // SEQUENTIAL turns shuffle on; any other mode turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * A named preference file holding the shuffle and repeat modes. List position and track go to
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Pelbero.sansinternet.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when it is absent; valueOf throws if a stored
     * name matches no mode. The playlist, service and SEQUENTIAL fallbacks are reached only if
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode state = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultState = Playlist.ShuffleMode.SEQUENTIAL.name();
            String stateText = prefs.getString("PLAYLIST_MODE", defaultState);
            state = Playlist.ShuffleMode.valueOf(stateText);
        }
        if (state == null)
        {
            if (playlist != null)
            {
                state = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                state = audioService.getShuffleMode();
            }
            else
            {
                state = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return state;
    }

    /**
     * Follows the same pattern as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultState = Playlist.RepeatMode.OFF.name();
            String repeatText = prefs.getString("REPEAT_MODE", defaultState);
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current row. refreshList scrolls back to the stored row.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The context group picks the action and the item id is the row. An item id of -1 and unknown
     * groups go to the base class. Every listed group returns true, even when its checks skip the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        if (item.getItemId() == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        Intent intent = null;
        int position = item.getItemId();
        boolean refreshGrid = false;
        AudioItem trackItem = null;
        switch (group)
        {
            case CONTEXT_RINGTONE:
            {
                if (ringtoneMenuEnabled)
                {
                    // Storage permission is requested only once writing settings is allowed.
                    // Otherwise the settings step goes first and resumes into the storage step on
                    // return.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(CONTEXT_RINGTONE, position);
                    }
                    else
                    {
                        requestSettingsPermission(CONTEXT_RINGTONE, position);
                    }
                }
                break;
            }

            case CONTEXT_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(CONTEXT_NOTIFICATION, position);
                    }
                    else
                    {
                        requestSettingsPermission(CONTEXT_NOTIFICATION, position);
                    }
                }
                break;
            }

            case CONTEXT_ALARM:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(CONTEXT_ALARM, position);
                    }
                    else
                    {
                        requestSettingsPermission(CONTEXT_ALARM, position);
                    }
                }
                break;
            }

            case CONTEXT_SHARE:
            {
                if (shareMenuEnabled)
                {
                    // Shares the describeItem text for the row, falling back to the app name.
                    if (playlist != null)
                    {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            String shareText = describeItem(trackItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            case CONTEXT_TRACK_INFO:
            {
                if (playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // Storing the item and showing the waiting dialog starts the fetch,
                        // because onPrepareDialog reads gettingTrackItem.
                        gettingTrackItem = trackItem;
                        showDialog(DIALOG_WAITING_TRACK_INFO);
                    }
                }
                break;
            }

            case CONTEXT_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded.
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the play
                        // intent and the load intent inside it do not replace each other or
                        // earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.Pelbero.sansinternet.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Pelbero.sansinternet.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent also carries the playlist id, the manager's action
                        // prefix, the title and a pending load intent for the saved playlist file.
                        playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio553797_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.Pelbero.sansinternet.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio553797_PlaylistManager.createLoadIntent(this, "Audio553797_playlist.json");
                        playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound, the download starts directly.
                            // Otherwise an explicit DOWNLOAD intent passes the uri, the autoplay
                            // flag and the play intent to it.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.Pelbero.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY", true);
                                intent.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            handled = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case CONTEXT_SAVE:
            {
                if (playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    // Saves a remote, non-live item to the cache without autoplay.
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.Pelbero.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null)
                {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            // Both play entries start the row through playTrack.
            case CONTEXT_PLAY:
            case CONTEXT_PLAY_STREAM:
            {
                playTrack(position);
                handled = true;
                break;
            }

            case CONTEXT_PAUSE_AFTER_START:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause, stop and reset act on the service only when it holds this playlist
                    // and the chosen row is its current track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case CONTEXT_STOP_AT_END:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case CONTEXT_RESET:
            {
                if (audioService != null && playlist != null)
                {
                    // For the service's current row, playback seeks to 0 and the saved progress is
                    // cleared. Any other row only has its saved progress cleared. Rows redraw when
                    // something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refreshGrid = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            refreshGrid = true;
                        }
                    }

                    if (refreshGrid)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_DELETE:
            {
                if (playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.Pelbero.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        if (handled)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Negative positions, which include RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClicked(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu, with the row as each entry's item id. Invalid rows get no entries.
     * Track info appears only when the row has an item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The list position is stored on every pause, so refreshList can return to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // save the current position
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens. EXPANDED
     * re-expands, SAVED loads the saved file accepting up to a day of age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistManagerStatus status = Audio553797_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // hands the new playlist to the audio service, keeping the track the service is on selected
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a playlist. When the service has no playlist, the new
        // one is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepareSync();
                // If the service already holds this screen's playlist object, no index matching is
                // needed. Otherwise the service must hold the same playlist, or the hand-off is
                // abandoned.
                if (!currentPlaylist.isSameInstance(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's current row is kept when its item matches the service's
                    // current item. Otherwise the current item is found in the new playlist by
                    // item, then by uri. If the service was on row 4 and that track is row 2 in
                    // the new list, row 2 becomes current; no match leaves the new playlist's row
                    // unchanged.
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes on the service's player state.
                newPlaylist.playerState = audioService.getState();
            }

            // retryCount is reset to 0 on every hand-off, matching what playTrack and
            // onServiceConnected do.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, sync it with the service and redraw. NOT_LOADED starts an expansion, and ERROR
     * stops the spinner for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean restart = true;

            final String action = intent.getAction();
            if ("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // restart stays true only with a service that has no playlist or the same one as
                // this screen. It makes the new playlist be handed to the service again below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    restart = false;
                }

                // The modes are read from preferences and override whatever the loaded playlist
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist chosenPlaylist = Audio553797_PlaylistManager.getLoadedPlaylist();
                if (chosenPlaylist != null)
                {
                    playlist = chosenPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back at once.
                    savePlaylist();

                    // audioService is non-null here, because restart can only stay true with a
                    // service.
                    if (restart)
                    {
                        audioService.setPlaylist(playlist);

                        // ensure service plays back from the correct track
                        audioService.retryCount = 0;
                    }

                    // Controls are redrawn, and the time blinks if the service is paused on this
                    // playlist.
                    refreshControls();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        if (statusBlinker != null)
                        {
                            statusBlinker.start();
                        }
                    }
                }
            }
            else if ("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // the expansion process takes care of saving the result
                expandPlaylist();
            }
            else if ("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same restart rule as for LOADED.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    restart = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist chosenPlaylist = Audio553797_PlaylistManager.getLoadedPlaylist();
                if (chosenPlaylist != null)
                {
                    playlist = chosenPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has a visible effect; loading and saving errors change
                // nothing here.
                String stateString = intent.getStringExtra("com.Pelbero.sansinternet.PlaylistManager.extra.STATUS");
                if (stateString != null)
                {
                    // valueOf throws on an unknown status name, so the manager must send exact
                    // PlaylistManagerStatus names.
                    PlaylistManagerStatus state = PlaylistManagerStatus.valueOf(stateString);
                    switch (state)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio553797_playlist.json; the answer arrives as a broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMilliseconds)
    {
        String playlistFileName = "Audio553797_playlist.json";
        Intent intent = new Intent(
                "com.Pelbero.sansinternet.Audio553797.PlaylistManager.action.LOAD",
                null,
                this,
                Audio553797_PlaylistManager.class);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", playlistFileName);
        // A cached playlist older than this age is not accepted; 0 accepts a playlist of any age.
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

    /**
     * Registers an empty playlist with the manager, carrying the shared source path, the owner
     * class and the stored modes. It then starts expansion of the resource arrays, with saving to
     * Audio553797_playlist.json afterwards, and shows the spinner meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.Pelbero.sansinternet.Audio553797.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio553797_PlaylistManager.class);

        String playlistId = "Audio553797/playlist_996751_503402_553797";

        // The source path and owner class match the direct build in onCreate, so isSamePlaylist
        // can match the results.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.sourcePath = playlistId;
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = expander.build();

        Audio553797_PlaylistManager.setLoadedPlaylist(emptyPlaylist);

        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553797_track_files);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553797_track_titles);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553797_track_descriptions);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553797_track_types);

        String playlistFileName = "Audio553797_playlist.json";
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Asks the manager to save this screen's playlist to Audio553797_playlist.json.
     */
    private void savePlaylist()
    {
        String playlistFileName = "Audio553797_playlist.json";
        Intent intent = new Intent(
                "com.Pelbero.sansinternet.Audio553797.PlaylistManager.action.SAVE",
                null,
                this,
                Audio553797_PlaylistManager.class);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", playlistFileName);
        // The playlist is handed through the manager's static slot before the service is started.
        Audio553797_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then scrolls to the saved list
     * position. With both a playlist and the service present, it then consumes any pending
     * auto-play or refresh.
     */
    private void refreshList()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio553797));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only while the service is stopped, or when it is paused on a
                // different playlist. The auto-play index is used up either way.
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (refreshPending)
            {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing is pending, so it returns and refreshPending is left as it is.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Removes the spinner and clears the deferred-spinner flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Shows a spinner in the refresh item, or defers it until onCreateOptionsMenu when the item is
     * missing.
     */
    private void updateRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(new ProgressBar(this));
            progressWhenReady = false;
        }
        else
        {
            // menu not created yet, apply once it is
            progressWhenReady = true;
        }
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * with playback. It returns whether anything changed, so onPostExecute can redraw the rows.
     * activity must be set before execute.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Audio553797 activity;

        @Override
        protected void onCancelled()
        {

        }

        /**
         * Needs both a playlist and a cache service. With the audio service present it also
         * updates playback statuses; otherwise it checks files only.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            String url = "";
            int count = 0;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean cachedFilesUsable = NetworkChecker.canUseCachedFiles();
                boolean downloadAllowed = NetworkChecker.canDownload();
                if (activity.audioService != null)
                {
                    AudioItem nowPlayingTrack = null;
                    boolean playlistsMatch = false;
                    boolean tracksMatch = false;

                    // Rows are matched against the service's current item only when the service
                    // holds this playlist; otherwise they are matched against an empty item.
                    playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playlistsMatch)
                    {
                        nowPlayingTrack = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        nowPlayingTrack = AudioItem.empty();
                    }

                    count = activity.playlist.getCount();
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked between rows, so a cancel from onStop stops the
                        // loop at the next row.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem sourceItem = activity.playlist.getItem(i);
                        if (sourceItem == null)
                        {
                            continue;
                        }
                        url = sourceItem.uri;
                        tracksMatch = sourceItem.matches(nowPlayingTrack);
                        if (activity.cacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded)
                            {
                                // A cached entry whose file is missing, or whose cached files
                                // can't be used, is marked not cached.
                                if (!(cachedFilesUsable && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemCached(url, false);
                                    dataChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // A downloaded entry is marked cached when its file is present, and
                                // goes back to NONE otherwise.
                                if (cachedFilesUsable && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemCached(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued rows start downloading when downloads are allowed, and only
                            // for remote, non-live items.
                            if (downloadAllowed && status == CacheItem.Status.QUEUED)
                            {
                                if (sourceItem.isRemote() && !sourceItem.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(sourceItem.uri);
                                }
                            }
                            else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                            {
                                // A row marked playing or streaming that is not the service's
                                // current track on this playlist is set to STOPPED.
                                if (!playlistsMatch || !tracksMatch)
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves it alone.
                        if (playlistsMatch && tracksMatch)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    dataChanged = true;
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    dataChanged = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; no downloads start and
                    // no playback status is set.
                    count = activity.playlist.getCount();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem sourceItem = activity.playlist.getItem(i);
                        if (sourceItem == null)
                        {
                            continue;
                        }
                        url = sourceItem.uri;
                        if (activity.cacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded)
                            {
                                if (cachedFilesUsable && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemCached(url, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cachedFilesUsable && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemCached(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            // Reached only for rows whose state was changed.
                            dataChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean dataChanged = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && dataChanged.booleanValue())
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
