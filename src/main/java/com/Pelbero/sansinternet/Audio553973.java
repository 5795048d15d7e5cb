/*
 * Runs an audio-player screen that lists a playlist in a RecyclerView and forwards user actions to
 * a bound AudioService by sending it action intents. The playlist is either built at once from
 * string-array resources or, when Playlist.isExpandable says so, loaded or expanded in the
 * background by Audio553973_PlaylistManager; PlaylistManagerReceiver turns that manager's
 * broadcasts into a new playlist, which is synced to the service and the adapter.
 * AudioServiceReceiver keeps the seek bar, times, title and play/pause buttons in step with
 * service broadcasts. Shuffle and repeat modes live in shared preferences and are copied onto both
 * this screen's playlist and the service's. The service binding and the three local receivers are
 * set up in onStart and removed in onStop, so service-dependent code checks audioService for null.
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
import android.content.res.AssetManager;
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
 * Implements the adapter's click and context-menu callbacks, so the PlaylistAdapter created in
 * refreshPlaylistAdapter can report taps and long-presses to this activity by row position.
 */
public class Audio553973 extends AndromoActivity implements android.view.View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the right is now granted, the sound assignment parked in
     * pendingRequestCode and pendingTrackIndex moves on to the storage-permission step. Otherwise
     * the parked request is dropped, so a later result cannot replay it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both parked values must be set, because -1 marks an empty slot. A result that
                // arrives after the request was cancelled therefore does nothing.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop reach the service
     * as start intents whose action strings come from the service itself. Prev and next go to the
     * service only while it plays this playlist; otherwise they just move this playlist's current
     * index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int buttonId = v.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before play, so the TRACK_INDEX extra refers
                // to the same item order the user sees. The index defaults to 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                // The service's retry counter is set to 0 before each user-started play, as the
                // other play paths in this class also do.
                audioService.retryCount = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.Pelbero.sansinternet.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (buttonId == R.id.prev) {
            // Without a matching playlist in the service, the step only changes which row is
            // current here. Nothing plays until Play is pressed.
            if (isPlayingCurrentPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Toggles shuffle. Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and
            // each switch shows a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
            // toast for each step. For example, a tap while in ONE_TRACK sets ALL_TRACKS and shows
            // repeating_all_songs.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context items are added with the action as the menu group and the row position as the item
     * id (see onCreateItemContextMenu). So groupId picks the branch and getItemId gives the track
     * index. An id of -1 goes straight to the superclass. Every known group sets done, so only
     * unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1)
            return super.onContextItemSelected(item);

        boolean result = true;
        boolean done = false;

        int groupId = item.getGroupId();
        switch (groupId) {
            // Records the item and shows the wait dialog. The lookup itself starts in
            // onPrepareDialog for DIALOG_WAIT_FOR_TRACK_INFO, which reads trackInfoItem.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }

                done = true;
                break;

            // A sound choice goes straight to the storage-permission step when the app may already
            // write system settings. Otherwise it first asks for that right and parks the request
            // for onActivityResult. The notification and alarm branches below follow the same
            // pattern.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, menuItemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, menuItemIndex);
                }

                done = true;
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, menuItemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, menuItemIndex);
                }

                done = true;
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_ALARM, menuItemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, menuItemIndex);
                }

                done = true;
                break;

            // Builds a plain-text ACTION_SEND from the item's label. A missing playlist or an
            // unreadable position shows a toast instead and sends nothing.
            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String details = formatTrackLabel(audioItem);
                            if (details.length() == 0)
                                details = getString(R.string.listening_to, AppNames.getName(this, appNameResId));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, details);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }

                done = true;
                break;

            // Cache-and-play applies only to remote, non-live items. A PLAY intent for
            // AudioService is built with the track index, playlist id, manager prefix, an optional
            // title and a pending LOAD intent for the saved playlist file. It is wrapped in a
            // PendingIntent and handed to the download request as its autoplay intent.
            case CONTEXT_MENU_CACHE_AND_PLAY_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh code from RequestCodes.next().
                        // PendingIntents that differ only in their extras are matched by request
                        // code, so the fresh code keeps this one from matching an earlier one for
                        // the same action.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.Pelbero.sansinternet.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Pelbero.sansinternet.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio553973_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.Pelbero.sansinternet.extra.TITLE", title);

                        Intent loadIntent = Audio553973_PlaylistManager.createLoadIntent(this, DEFAULT_SAVE_FILENAME);
                        playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        // A null PendingIntent ends this branch with a toast. The break leaves the
                        // switch with done already true, so super is not called.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            done = true;
                            break;
                        }

                        // With the cache service bound, it is called directly. Otherwise the same
                        // download is requested through a DOWNLOAD start intent carrying the uri,
                        // AUTOPLAY true and the pending play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.Pelbero.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY", true);
                            intent.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                done = true;
                break;

            // Plain caching uses the same remote, non-live filter, but asks for no autoplay.
            case CONTEXT_MENU_CACHE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.Pelbero.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                done = true;
                break;

            // Cancelling a download calls cancelDownload for the item's uri and needs the bound
            // cache service. While it is unbound, this item does nothing.
            case CONTEXT_MENU_REMOVE_CACHED_TRACK:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        audioCacheService.cancelDownload(uri);
                    }
                }

                done = true;
                break;

            // Play and resume share one path: playTrack sets the current index and sends PLAY with
            // that index.
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_RESUME_TRACK:
                playTrack(menuItemIndex);

                getEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;

            // Pause acts only when the chosen row is the current track of the playlist the service
            // is playing. Autoplay is turned off before the PAUSE intent goes out; stop below
            // works the same way.
            case CONTEXT_MENU_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                done = true;
                break;

            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                done = true;
                break;

            // For the playing track, restart seeks the service to 0 and, when the cache service is
            // bound, resets the cached progress for that uri. For any other row only the cached
            // progress is reset, and only while the cache service is bound. The list redraws only
            // when something changed.
            case CONTEXT_MENU_RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                done = true;
                break;

            // Deletion goes directly to the bound cache service or, while it is unbound, through a
            // DELETE start intent carrying the uri.
            case CONTEXT_MENU_DELETE_CACHED_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(uri);
                        } else {
                            Intent intent = new Intent("com.Pelbero.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", uri);
                            startService(intent);
                        }
                    }
                }

                done = true;
                break;

            default:
                break;
        }

        if (!done)
            result = super.onContextItemSelected(item);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here because onStart registers the three receivers with this manager, and onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553973_activity_title);

        // The controls stub is inflated with NO_ID, which keeps the inflated layout's own id.
        // onToolbarSwatchReady looks the controls up again by R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields, which updatePlayPauseVisibility reuses;
        // that method also looks them up if the fields are still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId stays -1 until it is first resolved. The share paths use it for the
        // app-name fallback text.
        if (appNameResId == -1)
            appNameResId = AppNames.getNameResId(this);

        boolean lookupInFlight = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_EXTRA);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_EXTRA);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_GETTING_TRACK_EXTRA);
            // A saved trackInfoItem means a lookup was running when state was saved. It is treated
            // as still in flight, so the playlist file is loaded without the one-day age limit.
            lookupInFlight = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_EXTRA, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_EXTRA);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_EXTRA);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST_EXTRA);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names a row to play once both the playlist and the service
            // are ready. The value -1 means none.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        boolean limitPlaylistAge = false;

        // If the manager is already loading or expanding, no new request is sent, because
        // PlaylistManagerReceiver will deliver the result. Otherwise an expandable playlist is
        // loaded from its saved file, and a fixed one is built here.
        if (!Audio553973_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553973_track_types, R.array.Audio553973_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // On a fresh open the saved playlist file is reused only if it is younger than a
                // day. While a track-info dialog is being restored, max age 0 is sent instead.
                limitPlaylistAge = !showingTrackInfo && !lookupInFlight;
                loadPlaylistFile(limitPlaylistAge ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable path: the playlist is built from the four parallel string arrays
                // with the stored shuffle and repeat modes. It is bound to the adapter at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.sourcePath = "Audio553973/playlist_996751_503402_553973";

                expander = expander.fromResources(this, R.array.Audio553973_track_files, R.array.Audio553973_track_titles, R.array.Audio553973_track_descriptions, R.array.Audio553973_track_types);

                expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is worked out again.
            // On a recreation, the values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553973_track_types, R.array.Audio553973_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running shows the refresh spinner. startRefreshAnimation
            // queues it if the menu item does not exist yet.
            if (Audio553973_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 makes applyThemeColors take its colours from the toolbar theme.
        // onToolbarSwatchReady repaints with the swatch colour later.
        applyThemeColors(-1);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Track-info dialog. Its confirm and cancel handlers both clear showingTrackInfo,
                // so onPrepareDialog and onSaveInstanceState stop treating it as open, and drop the
                // dialog, so the next lookup builds and prepares it afresh.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface iface) {
                            showingTrackInfo = false;
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    });

                dialog = builder.create();
                break;

            case DIALOG_WAIT_FOR_TRACK_INFO:
                // Indeterminate progress dialog shown while a metadata task runs. Cancelling it
                // stops the task and forgets the item, so onSaveInstanceState does not save a
                // lookup as in flight. It also discards the dialog, so the next lookup creates it
                // again.
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            Audio553973.this.trackInfoItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                dialog = dlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) may interrupt the lookup task's background thread. Clearing the fields drops
     * this activity's references to the task, the pending item and the service.
     */
    @Override
    protected void onDestroy() {
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        boolean done = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is empty or equals
                // no_track, followed by a space and the item's uri when the item allows sharing
                // it. Without a service track it uses the current playlist item's label. Failing
                // both, it uses the app name.
                String details = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        details = getString(R.string.listening_to, trackTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (details.length() > 0)
                            details += " ";
                        details += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        details = formatTrackLabel(audioItem);
                    }
                }
                if (details.length() == 0)
                    details = getString(R.string.listening_to, AppNames.getName(this, appNameResId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, details);
                startActivity(sendIntent);

                done = true;
                break;

            // This item always shows the no_current_track toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                done = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            // Refresh first saves the list position, so refreshPlaylistAdapter can scroll back to
            // it when the rebuilt playlist arrives. Then it asks the manager to expand the
            // playlist again.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;

            default:
                break;
        }

        if (!done) {
            if (!super.onOptionsItemSelected(item))
                result = false;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // While showingTrackInfo is false the dialog is treated as dismissed, so a stale
                // instance is left unfilled.
                if (!showingTrackInfo)
                    break;
                if (trackInfoView == null)
                    break;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied through a posted runnable. This
                        // defers it until the ScrollView has been laid out, since before layout it
                        // has no content height to scroll over.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio553973.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;

            case DIALOG_WAIT_FOR_TRACK_INFO:
                // The item is captured in a final local, so the code below keeps using the same
                // item even if trackInfoItem is cleared meanwhile.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // For a live stream, status is fetched only when its uri differs from
                    // lastBadHtml. A matching uri goes straight to showTrackInfo with
                    // LoadedTrack.empty(), which shows the title and description only.
                    if (audioItem.type.isLiveStream()) {
                        boolean refreshMetadata = hasChangedHtml(audioItem.uri);
                        if (refreshMetadata) {
                            this.trackInfoItem = audioItem;
                            ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(new Audio553973_StreamInfoCallback(this, audioItem));
                            trackTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, LoadedTrack.empty());
                        }
                    } else {
                        this.trackInfoItem = audioItem;

                        // Asset items are opened relative to the playlist folder; for example,
                        // folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                        // folder leaves the uri as it is.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(new Audio553973_TagInfoCallback(this, audioItem));
                            trackTask = assetTask;
                            try {
                                String playerAssetPath = audioItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    playerAssetPath = folder + "/" + playerAssetPath;

                                AssetManager assets = getAssets();
                                AssetFileDescriptor descriptor = assets.openFd(playerAssetPath);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null)
                                    mainHandler.post(new Audio553973_ShowUntaggedTrackInfo(this, audioItem));
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(new Audio553973_TagInfoCallback(this, audioItem));
                            trackTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped screen, the manager's last status decides the action: an EXPANDED
        // status expands again, and a SAVED one reloads the file if it is younger than 24 hours.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistManagerStatus status = Audio553973_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable(TRACK_INFO_GETTING_TRACK_EXTRA, trackInfoItem);
        savedInstanceState.putString(LAST_BAD_HTML_EXTRA, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_EXTRA, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_EXTRA, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_EXTRA, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_EXTRA, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_EXTRA, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_EXTRA, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_EXTRA, startProgressWhenActionReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_EXTRA, needRefreshAction);
        savedInstanceState.putBoolean(EXPANDABLE_PLAYLIST_EXTRA, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_EXTRA, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent startIntent = new Intent("com.Pelbero.sansinternet.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field doubles as its registration flag: non-null means registered. onStop
        // clears the field after unregistering.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelbero.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelbero.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelbero.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelbero.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelbero.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelbero.sansinternet.Audio553973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelbero.sansinternet.Audio553973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelbero.sansinternet.Audio553973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelbero.sansinternet.Audio553973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelbero.sansinternet.Audio553973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the controls with whatever service state is known now. onServiceConnected redraws
        // them once the binding completes.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio553973_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchBodyColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(swatchBodyColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // PlaylistAdapter.OnItemClickListener

    @Override
    public void onItemClicked(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.OnItemContextMenuListener
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553973_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Keys that onSaveInstanceState writes and onCreate reads back, plus the launching intent's
     * autoplay extra. Both sides must use the same constant.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String TRACK_INFO_GETTING_TRACK_EXTRA = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_EXTRA = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_EXTRA = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_EXTRA = "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST_EXTRA = "PlaylistIsExpandable";
    /**
     * Shared-preference keys under PREFS_NAME. Each holds the name() of the stored repeat or
     * shuffle mode.
     */
    private static final String REPEAT_MODE_PREFIX = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFIX = "PLAYLIST_MODE";
    private static final String STATUS_TEXT_EXTRA = "StatusText";
    private static final String LAST_BAD_HTML_EXTRA = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_EXTRA = "ShowingTrackInfo";

    /**
     * PREFS_NAME holds the shuffle and repeat modes. The list position and player state go to the
     * activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.Pelbero.sansinternet.AudioActivity";
    /**
     * Name of the playlist file the manager loads from and saves to.
     */
    private static final String DEFAULT_SAVE_FILENAME = "Audio553973_playlist.json";
    private static final String CACHE_FILENAME = "Audio553973_cache.dat";

    /**
     * Managed-dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Each group is one action, and the item id carries the row position.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_CACHE_TRACK = 12;
    private static final int CONTEXT_MENU_REMOVE_CACHED_TRACK = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESTART_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = 19;

    /**
     * Request codes for the storage permission. Starting at Menu.FIRST keeps them apart from -1,
     * the empty value of pendingRequestCode, and from REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = Menu.FIRST;
    private static final int REQUEST_CODE_SET_NOTIFICATION = Menu.FIRST + 1;
    private static final int REQUEST_CODE_SET_ALARM = Menu.FIRST + 2;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    private static boolean enabled = true;

    int appNameResId = -1;
    private boolean autoPlayPending;
    /**
     * Text of the info dialog's sections, saved and restored with the activity state. A null or
     * empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private int toolbarColor;
    private boolean startProgressWhenActionReady;
    private String statusText;

    /**
     * The item whose info lookup is in progress. A non-null value is also saved, so a recreated
     * screen knows a lookup was running.
     */
    AudioItem trackInfoItem;
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * A sound request parked while a permission answer is pending. The value -1 in either field
     * means nothing is parked.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * Connection for AudioService. On connect it keeps the service, redraws, reconciles the two
     * playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // A paused track of this playlist starts the time blink at once, as a Paused broadcast
            // would.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.State state = audioService.getState();
                    if (state == AudioService.State.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this playlist without
                // autoplay. If the service already holds the same playlist, this activity adopts
                // the service's instance, so both refer to one object, and the adapter switches to
                // it.
                if (audioPlaylist == null || audioPlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean match = playlist.isSamePlaylist(audioPlaylist);
                    if (match) {
                        playlist = audioPlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayPending,
                // which plays row 0. Either request is cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it keeps the service and has it load
     * CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Finishes a lookup. The task and item are cleared at once; then, on the main thread, the wait
     * dialog closes, the info fields are filled and the info dialog opens. For a stream with data,
     * the current song goes on its own line and the stream section lists status, listeners, peak,
     * max and bitrate. Album, artist and year are emptied here in every case.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadedTrack track) {
        trackTask = null;
        trackInfoItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                    String shoutcastInfo = "";
                    String trackTitle;
                    if (track != null && track != LoadedTrack.empty()) {
                        String separator = System.getProperty("line.separator");

                        // For example, item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune". An empty song title leaves the item title
                        // alone.
                        if (track.getSongTitle().length() > 0)
                            trackTitle = audioItem.title + separator + separator + track.getSongTitle();
                        else
                            trackTitle = audioItem.title;

                        // A non-zero status reads as online; zero reads as offline.
                        shoutcastInfo = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, track.peakListeners);
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, track.maxListeners);
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(audioItem.uri);
                }
            });
    }

    /** Clears the finished metadata task. */
    void clearTrackInfoTask() {
        trackTask = null;
    }

    /** The info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The item whose info was looked up is done. */
    void clearPendingTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by ", " with
     * empty parts skipped, then the uri when the item allows sharing it. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". An item without a title
     * falls back to its uri. Every result, even for a null item, is wrapped in listening_to.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                label = audioItem.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    label = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, label);
    }

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A single toast is reused by showToast, so repeated messages update one toast instance.
     */
    private Toast toast = null;
    private AudioCacheApi cacheHandle;
    private boolean cacheBound;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * serviceBound is set in the connection callback. serviceStarting covers the gap between
     * bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private PlayerType playerType = PlayerType.STREAM;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean blinkState = false;

    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Created during construction on the main thread, so posted runnables run there. The lookup
     * paths use it to post dialog work.
     */
    private final Handler mainHandler = new Handler();
    private boolean playlistExpandable;
    private int lastRotation = -1;
    private CacheSyncTask cacheSyncTask;

    /**
     * The running metadata lookup, kept so the wait dialog's cancel or onDestroy can cancel it.
     */
    MetadataLoadTask trackTask;
    /**
     * volatile makes a write to this field visible to other threads without locking.
     */
    volatile String lastBadHtml;
    private boolean configChanging;

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this playlist, so a service playing another playlist still shows play here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = false;

        if (playing && isPlayingCurrentPlaylist())
            showPause = true;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. Without a seek bar in the
     * layout nothing is updated. If the service is not playing this playlist, the controls reset
     * to disabled, 0:00 and no_track, and the list redraws.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title comes from the service only when there is no cached view, no title
                // yet, or the title still reads no_track. So while the view is cached, a title
                // other than no_track is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                // A position of -1 means unknown and is shown as 0:00. The duration below follows
                // the same rule.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int nTotalTime = audioService.getDuration();
                String text = nTotalTime != -1 ? TimeFormatter.format(nTotalTime) : "0:00";
                setTotalTimeText(text);

                // While playing, progressRunnable runs after 1000 ms and then reschedules itself
                // each second.
                boolean updateProgress = audioService.isPlaying();
                if (updateProgress)
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is attached on each redraw. A user drag seeks the service only while
            // it plays this playlist, but the time label always follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);

                        String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseVisibility(playing);

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseVisibility(false);

            setCurrentTimeText("0:00");

            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves this playlist to trackIndex. If the adapter can supply that row and the service is
     * connected, the playlist goes to the service and PLAY is sent with the index. trackTitleView
     * is dropped so the next setTrackTitle looks it up again. While unbound, the PLAY intent
     * itself is used to bind; otherwise the UI redraws at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Pelbero.sansinternet.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                int flags = Context.BIND_AUTO_CREATE;

                serviceStarting = true;
                bindService(playIntent, playerConnection, flags);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResId);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, that the device has a phone radio. The
     * first failure shows a toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        boolean externalStorageReady = Environment.MEDIA_MOUNTED.equals(state);

        if (!externalStorageReady) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
            return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    /**
     * Takes primaryColor from the swatch, or from the toolbar theme's text colour when given -1.
     * secondaryColor comes from the theme text colour and primaryColor. Play, pause, prev, next,
     * the title and the times use primary; shuffle and repeat use secondary until the icon updates
     * recolour an active mode. With -1 and no toolbar theme, primaryColor keeps its earlier value.
     */
    private void applyThemeColors(int swatchBodyColor) {
        if (swatchBodyColor == -1) {
            int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeTextColor(this, toolbarResId));
            }
        } else {
            primaryColor = swatchBodyColor;
        }

        secondaryColor = primaryColor;

        int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemeTextColor(this, toolbarResId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    /**
     * The text is stored in statusText even when no view is found, so it is saved and restored
     * with the activity state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Ticks once a second while playing. It stops rescheduling once the service is gone, the seek
     * bar has been cleared by onStop, or the service is no longer playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            else if (seekBar == null)
                return;

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                String text = TimeFormatter.format(pos);
                setCurrentTimeText(text);
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            boolean updateProgress = audioService.isPlaying();
            if (updateProgress)
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Reads the stored shuffle-mode name, defaulting to SEQUENTIAL when none was saved. valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant. The
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFIX, Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default and REPEAT_MODE_PREFIX as the key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFIX, Playlist.RepeatMode.OFF.name()));
        else
            mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL gets the shuffle icon tinted with secondaryColor, and SHUFFLE is tinted with
     * primaryColor. The default label falls into the SEQUENTIAL case, so any other mode shows as
     * off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, stores its name and toasts
     * the message. Turning shuffle on reshuffles this playlist. The service's playlist is
     * reshuffled only when its order now differs from this one, so a shared instance that was just
     * shuffled is not shuffled twice. With no local playlist, the service's is always reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))
                audioPlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFIX, mode.name());
                // commit writes synchronously, so the mode is on disk before this method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor. ONE_TRACK uses the repeat-one icon, and
     * ALL_TRACKS the plain icon, both in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and straight into this playlist's
     * field. Then it is stored and toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFIX, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Stores in the activity's private preferences the first fully visible row, using 0 when there
     * is none, such as an empty list. With a playlist, it also stores the player state name and
     * the current track index. refreshPlaylistAdapter reads listIndex back to restore the scroll.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null)
            return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
            position = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and this playlist exist and the service's playlist is the
     * same playlist according to isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Creates the adapter on first use or points the existing one at the new playlist, then
     * scrolls to the saved listIndex. Autoplay follows: the requested row, or row 0 when
     * autoPlayPending, plays if the service is stopped, or paused on a different playlist. A
     * service that is playing is left alone. The request is used up only when both the playlist
     * and the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // Passes this activity, which implements both adapter listener interfaces, together
            // with this screen's row layout.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553973);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean match = playlist.isSamePlaylist(audioPlaylist);

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!match) {
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean match = playlist.isSamePlaylist(audioPlaylist);

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!match) {
                        playTrack(0);
                    }
                }
            }

            autoPlayPending = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // When the service holds a different object than this activity's playlist, the new
                // playlist takes over the service's position. The service's index is reused if it
                // still points at the service's current item; otherwise the item is looked up by
                // equality, then by uri. An index that is not valid in the new playlist is not
                // applied. A service holding an unrelated playlist returns early and keeps its
                // own.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's current player state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path, from getItemPath,
     * exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Asks the manager to load the saved file, with the given maximum age; DAY_IN_MILLIS is
     * 86,400,000 ms. The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylistFile(long lMaxAgeMillisecs) {
        Intent intent = new Intent("com.Pelbero.sansinternet.Audio553973.PlaylistManager.action.LOAD", null, this, Audio553973_PlaylistManager.class);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", DEFAULT_SAVE_FILENAME);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", lMaxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds a playlist from the source path with the stored modes and sets it as the manager's
     * current playlist. Then it sends EXPAND with the four resource array ids and asks the manager
     * to save the file afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Pelbero.sansinternet.Audio553973.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553973_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.sourcePath = "Audio553973/playlist_996751_503402_553973";
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();

        Audio553973_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553973_track_files);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553973_track_titles);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553973_track_descriptions);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553973_track_types);

        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", DEFAULT_SAVE_FILENAME);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Stops the blink only once the time view has been looked up. It then forces the view visible,
     * since the blink may have stopped on its invisible phase.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the result is true. From API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE. A missing telephony service
     * counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null)
            capable = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return capable;
    }

    /**
     * Decides whether onPrepareDialog fetches a live stream's status.
     */
    private boolean hasChangedHtml(String uri) {
        // True when the uri is non-null and differs from lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Parks the request, explains why the right is needed and, on OK, opens the system
     * write-settings screen for this package. The answer comes back through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS. Cancel, back or any other button clears the parked request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.Pelbero.sansinternet");
                            writeSettingsIntent.setData(uri);
                            startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second permission step. With storage permission already granted, setAsSound runs at once and
     * the parked values are cleared. Otherwise the permission is requested, after a rationale
     * dialog when the system says one is needed. The parked values stay set meanwhile, so
     * onRequestPermissionsResult can read pendingTrackIndex.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needsRationale) {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode, which still holds requestCode
                                    // unless the request was cancelled, as the permission request
                                    // code.
                                    ActivityCompat.requestPermissions(Audio553973.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            ActivityCompat.requestPermissions(Audio553973.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_SET_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Empty messages are skipped. The toast is created once and then only its text changes.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Background pass that matches the cache service's records against files on disk and against
     * what the service is playing. It returns whether anything changed, and onPostExecute redraws
     * the list on the main thread when it did. It reaches the outer activity through its activity
     * field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio553973 activity;

        @Override
        protected final Object doInBackground(Object[] callParams) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachedFilesUsable = NetworkChecker.canUseCachedFiles();
                boolean allowFullDownload = NetworkChecker.canDownload();
                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentAudioItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nCount = activity.playlist.getCount();
                    for (int index = 0; index < nCount; ++index) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matched = audioItem.matches(currentAudioItem);

                            // A downloaded item whose file is missing, or not usable under the
                            // current network rules, is marked not cached. An item with status
                            // DOWNLOADED but no downloaded flag is flagged cached or reset to NONE
                            // by the same file check.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean exists = cachedFilesUsable && activity.cachedFileExists(item.fileName);

                                    if (!exists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = cachedFilesUsable && activity.cachedFileExists(item.fileName);

                                    if (exists)
                                        activity.audioCacheService.setItemCached(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);

                                    changed = true;
                                }

                                CacheItem.Status status = item.status;
                                // Queued remote, non-live items start downloading when full
                                // downloads are allowed. A PLAYING or STREAMING mark on a track
                                // the service is no longer playing becomes STOPPED.
                                if (allowFullDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!playlistMatch || !matched) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused. A stopped service leaves its mark
                            // unchanged.
                            if (playlistMatch && matched) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the file checks run. A valid
                    // downloaded file, or a status that needs no change, skips the changed flag
                    // through continue.
                    int nCount = activity.playlist.getCount();
                    for (int index = 0; index < nCount; ++index) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean validFile = false;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    validFile = cachedFilesUsable && activity.cachedFileExists(item.fileName);

                                    if (validFile)
                                        continue;

                                    activity.audioCacheService.setItemCached(uri, false);

                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    validFile = cachedFilesUsable && activity.cachedFileExists(item.fileName);

                                    if (validFile)
                                        activity.audioCacheService.setItemCached(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skips the redraw when the task was cancelled, for example by onStop.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean changed = (Boolean) resultObject;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible. It is started on pause
     * and stopped by stopTimeBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Puts a ProgressBar into the refresh item's action view. If the menu is not built yet,
     * startProgressWhenActionReady queues the spinner for onCreateOptionsMenu, and the queued flag
     * is saved with the activity state.
     */
    private void startRefreshAnimation() {
        boolean queued = true;

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            queued = false;
        }

        startProgressWhenActionReady = queued;
    }

    /**
     * Takes the ProgressBar out of the refresh item and cancels any queued start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelbero.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.Pelbero.sansinternet.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this playlist, so another
     * playlist's events leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.Pelbero.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Pelbero.sansinternet.extra.STATE");
                intent.getIntExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, which throws for an absent or unknown
                // name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing already shows pause, resets the time to 0:00 and takes the
                    // service's now-playing text as the title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseVisibility(true);

                        stopTimeBlink();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets progress and time. A real title is blanked, but the no_track
                    // text is left in place.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);

                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change also redraws the list, so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.Pelbero.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Pelbero.sansinternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.Pelbero.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.Pelbero.sansinternet.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While the service is stopped, a title
                // other than no_track is blanked instead of replaced.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                }

                setTrackTitle(trackName);
            } else if ("com.Pelbero.sansinternet.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.Pelbero.sansinternet.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.Pelbero.sansinternet.extra.ERROR_MESSAGE");
                // An error message, when present, replaces the title.
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes and sync it to the service and the adapter; LOADED also saves
     * it and redraws the player. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Pelbero.sansinternet.Audio553973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced. It is true when the
                // service exists and holds either no playlist or the same one; in that case the
                // new playlist is also handed to the service below.
                boolean playingNewPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingNewPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio553973_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio553973.this.playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (playingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.State audioServiceState = audioService.getState();
                            if (audioServiceState == AudioService.State.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Pelbero.sansinternet.Audio553973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Pelbero.sansinternet.Audio553973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingNewPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingNewPlaylist = false;

                Playlist.RepeatMode repeatMode = Audio553973.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio553973_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio553973.this.playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.Pelbero.sansinternet.Audio553973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.Pelbero.sansinternet.Audio553973.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.Pelbero.sansinternet.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The STATUS extra is parsed with valueOf, and only ERROR_EXPANDING has an
                    // effect.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the manager's current playlist to this screen's playlist first, then sends SAVE with
     * the file name DEFAULT_SAVE_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pelbero.sansinternet.Audio553973.PlaylistManager.action.SAVE", null, this, Audio553973_PlaylistManager.class);
        intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", DEFAULT_SAVE_FILENAME);
        Audio553973_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
