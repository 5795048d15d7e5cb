/*
 * Shows a fixed audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mirroring the service's state back into the controls from local broadcasts. When the playlist's
 * resource arrays mark it expandable, the list is loaded, expanded and saved by
 * Audio553804_PlaylistManager through started-service intents, and the results come back to
 * PlaylistManagerReceiver; otherwise it is built straight from those arrays in onCreate. onStart
 * binds the service and registers three receivers, and onStop undoes both and asks the manager to
 * save. Shuffle and repeat modes live in a shared preferences file and are pushed into both this
 * screen's playlist and the service's. A context menu on each row sets a track as a phone sound
 * behind permission steps, shares it, manages its cached download, or opens a track info dialog
 * filled by background metadata tasks.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and row
 * context-menu listener, so PlaylistAdapter calls back into onItemClicked and
 * onCreateItemContextMenu here.
 */
public class Audio553804 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * One helper for all instances; isParentReachable passes it this activity and the "material"
	 * key.
	 */
	private static AndromoActivity.ParentHelper compatHelper = new AndromoActivity.ParentHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item, kept so showRefreshProgress can swap in a spinner. It is null
	 * before onCreateOptionsMenu has run and when that method removes the item; a spinner asked
	 * for in that time is remembered in startProgressWhenReady and shown once the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and carried across restarts in the saved instance state.
	 */
	private boolean needRefreshAction;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 means the app name resource has not been looked up; onCreate fills it, and the share
	 * paths use it for the fallback text.
	 */
	int appNameResId = -1;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBindRequested turns true as soon as bindService is called, before onServiceConnected
	 * sets serviceBound, so onStart does not bind a second time while a connection is still
	 * pending. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheApi serviceConnectionHandle;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Remember the sound type (1 ringtone, 2 notification, 3 alarm) and the row while a permission
	 * dialog or the system settings screen is open. -1 in either field means no request is
	 * waiting; each cancel, denial and completed request sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Text for the track info dialog (id 2), held in fields so onPrepareDialog can fill a freshly
	 * inflated view and onSaveInstanceState can carry it across a restart. A null or empty field
	 * hides its section of the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The row item whose info is being loaded while the progress dialog (id 3) is up. It is saved
	 * in the instance state, and onCreate uses its presence to know track info was being fetched
	 * before the restart.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task; cancelling the progress dialog and onDestroy cancel it through
	 * this field, and showTrackInfo and clearTrackInfoTask drop it once the result is in.
	 */
	MetadataLoadTask metadataTask;
	/**
	 * Compared with a stream's uri by isNewBadHtml; while they match, onPrepareDialog shows the
	 * info without fetching stream metadata. Declared volatile so a write from any thread is seen
	 * by the main thread.
	 */
	volatile String lastBadHtml;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is kept and reused by showToast, so repeated taps on shuffle or repeat change the
	 * text on screen rather than queueing a new toast each time.
	 */
	private Toast toast = null;

	/**
	 * Starting tints only; applyThemeColors at the end of onCreate, and again from
	 * onToolbarSwatchReady, replaces both with colors from the toolbar theme.
	 */
	private int activeColor = Color.argb(0xDF, 0xFF, 0xFF, 0xFF);
	private int inactiveColor = Color.argb(0xDF, 0xFF, 0xFF, 0xFF);
	private int toolbarColor;

	private String statusText;

	/** Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// A tick that comes before setCurrentTimeText has found the time view does nothing,
			// and blinkVisible keeps its value until the view exists.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible)?
					View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick after blinkController.start hides the time and the next one
	 * shows it again.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread; showTrackInfo and onPrepareDialog use it to change dialogs outside the current
	 * call.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private boolean playlistExpandable;
	/**
	 * Row index from the launch intent's AutoPlayTrack extra, or -1. It is used by whichever of
	 * onServiceConnected and updatePlaylistView first runs with both a playlist and a service, and
	 * cleared there.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for playback from row 0 when no autoPlayTrack is given; onCreate sets it false, and
	 * both autoplay paths clear it after use.
	 */
	private boolean autoPlayPending;
	private boolean configurationChanging;

	/** Updates the seek bar and the current time while playing.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
				return;

			// getPosition returns -1 when there is no position; the bar is then given -1, which
			// setProgress clamps to its minimum of 0, and the time reads 0:00.
			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// The runnable reschedules itself every 1000 ms only while the service reports
			// playing, so a pause or stop ends the loop after one more tick; refreshPlayerUi
			// starts it again when playback is on.
			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};

	/**
	 * The control views are found lazily by findViewById on first use. onStop clears
	 * trackTitleView and seekBar, so they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Connection to the AudioService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			// The binder hands over the service object itself, so this screen calls AudioService
			// methods directly instead of sending intents for state queries.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			// The service may already be paused when this connection is made, so the blinking time
			// is started here instead of waiting for a STATE_CHANGED broadcast.
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.State.Paused)
				{
					if (blinkController != null)
						blinkController.start();
				}
			}

			// Check if playlist is actually playing in the service. If not, get service to play this playlist
			if (playlist != null && audioService != null)
			{
				// A service with no playlist, or an empty one, takes this screen's playlist. If it
				// already holds the same playlist, this screen adopts the service's object
				// instead, so both share one current index and order, and the adapter is pointed
				// at that object. A service holding a different playlist is left as it is.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.getCount() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A track from the launch intent takes priority over autoPlayPending. Both are
				// cleared after one use, because onStop unbinds and onStart binds again, which
				// calls this method once more.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/** Connection to the AudioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// As with the audio service, the binder carries the service object. Elsewhere
			// audioCacheService is checked for null, and most cache actions fall back to started
			// intents with DOWNLOAD or DELETE actions when it is not set.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadFile("Audio553804_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			serviceConnectionHandle = null;
		}
	};

	/**
	 * Shows exactly one of play and pause. Pause is shown only when the caller says playing and
	 * the service holds this screen's playlist, so playback of another list leaves the play button
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && isPlayingPlaylist())
			playing = true;
		else
			playing = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. onPrepareDialog treats false as a
	 * reason to skip fetching metadata for a stream.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Registered in onStart and removed in onStop for the two result actions that
	 * SetRingtoneService sends by local broadcast.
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

	/**
	 * Sets the track at index as the sound for requestCode 1 ringtone, 2 notification or 3 alarm
	 * once external storage write access is held. Without it, the same request code is sent with
	 * the permission request, so onRequestPermissionsResult maps a grant back to the sound type
	 * and takes the row from pendingTrackIndex. Any other code does nothing, and the pending pair
	 * is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestCode, which holds the requestCode stored at
								// the top of this method unless another request has replaced the
								// pending pair while the dialog was open.
								ActivityCompat.requestPermissions(Audio553804.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							// Cancel, or any other button, clears the pending pair so a later
							// permission or activity result does not act on an abandoned request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Dismissing with back or a tap outside the dialog clears the pending
							// pair the same way as the cancel button.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio553804.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);

				// requestCode is an app-defined int constant. The callback method gets the
				// result of the request.
				return;
			}
		}
		else
		{
			int ringtoneType = 0;

			// Reached only when the permission is already held; the sound is set at once and the
			// pending pair is cleared after the call.
			switch (requestCode)
			{
			case 1:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				setAsSound(index, ringtoneType);
				break;
			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setAsSound(index, ringtoneType);
				break;
			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				setAsSound(index, ringtoneType);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Hands the work to SetRingtoneService in a started intent that carries the item, the
	 * playlist's folder and the ringtone type; the outcome comes back as a local broadcast to
	 * SetRingtoneReceiver. A toast refuses the request when external storage is not mounted, when
	 * there is no playlist or no item at index, when the item is a live stream, or when a ringtone
	 * is asked for on a device without a phone radio.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				// An index of -1 or one past the end fails isValidIndex, which leads to the
				// could-not-get-item toast below.
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Pelbero.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// getSoundTypeName throws for any type other than the three RingtoneManager types;
			// every caller here passes one of those.
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The request code is the sound type chosen in setSoundWithPermission, so codes 1 to 3 map
	 * back to ringtone, notification and alarm. An empty grantResults array, as when the request
	 * is interrupted, counts as denied. The pending pair is cleared for every code, including
	 * those handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Mirrors AudioService broadcasts into the controls and the list. Every broadcast is ignored
	 * while the service holds a different playlist or none, so playback started by another screen
	 * does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.Pelbero.sansinternet.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.Pelbero.sansinternet.extra.STATE");
				intent.getIntExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to be the exact name of a State constant; a
				// missing extra or an unknown name throws.
				switch (AudioService.State.valueOf(stateName))
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title line is blanked unless it already shows the no-track text,
					// so the finished track's title does not stay on screen.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// The time starts blinking while paused; the other states call stopBlinking, which
				// also makes the time visible again.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null)
						blinkController.start();
					break;
				}

				// Rows are redrawn after every state change so their indicators pick up the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Pelbero.sansinternet.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.Pelbero.sansinternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.Pelbero.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.Pelbero.sansinternet.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string. Otherwise, when the service is stopped
				// and the title does not already read no-track, the line is blanked, in the same
				// way as the Stopped case above.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.State.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					trackTitle = "";
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.Pelbero.sansinternet.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Pelbero.sansinternet.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.Pelbero.sansinternet.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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
	 * Receives the results of LOAD, EXPAND and SAVE requests sent to Audio553804_PlaylistManager.
	 * The loaded or expanded playlist is read from the manager's static current playlist, not from
	 * the intent, then given the saved shuffle and repeat modes and handed to the service and the
	 * list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service takes the loaded playlist only if it has none or holds the same one
				boolean resetTrack = true;
				// Evaluated against the playlist held before the swap below. With the grouping a
				// || (b && !c), resetTrack stays true only when the service exists and has no
				// playlist or the same one. Example: the service plays another screen's list, so
				// resetTrack is false and setPlaylistInService returns early for it.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					resetTrack = false;

				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

				Playlist loaded = Audio553804_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// The loaded object replaces this screen's playlist, so the adapter and the
					// service are repointed below.
					playlist = loaded;

					// Set the repeat mode and shuffle mode
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					setPlaylistInService(playlist);

					updatePlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Save playlist to file
					savePlaylist();

					// This runs after setPlaylistInService, which may already have set the
					// playlist and synced the current index. The service then gets it again, and
					// retryCount is reset to 0.
					if (resetTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.State.Paused)
						{
							if (blinkController != null)
								blinkController.start();
						}
					}
				}
			}
			else if ("com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports that no playlist was loaded, a full expansion is
				// started instead; it shows the refresh spinner until PLAYLIST_EXPANDED or an
				// ERROR_EXPANDING status hides it.
				expandPlaylist();
			}
			else if ("com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The service takes the expanded playlist only if it has none or holds the same one
				boolean resetTrack = true;
				// Same steps as PLAYLIST_LOADED, but with no save here, since expandPlaylist
				// already asks the manager to save after expanding through SAVE_AFTER_EXPANDING.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					resetTrack = false;

				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

				Playlist loaded = Audio553804_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;

					// Set the repeat mode and shuffle mode
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					setPlaylistInService(playlist);

					updatePlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (resetTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs even when the manager has no current playlist, so the spinner never stays
				// up after an expansion result.
				hideRefreshProgress();
			}
			else if ("com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatus = intent.getStringExtra("com.Pelbero.sansinternet.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(errorStatus);
					switch (status)
					{
					// Only an expansion error changes the screen, because only expansion shows the
					// refresh spinner.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registers a playlist built from the expander settings (source path, automatic mode, saved
	 * shuffle and repeat, owner class) as the manager's current playlist, then starts the EXPAND
	 * service with the four resource arrays for track files, titles, descriptions and types, and
	 * the JSON file name to save into.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Pelbero.sansinternet.Audio553804.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio553804_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.sourcePath = "Audio553804/playlist_996751_503402_553804";
		expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		// The manager reads this playlist from its static current playlist, so it must be set
		// before startService sends the EXPAND intent.
		Playlist playlist = expander.build();
		Audio553804_PlaylistManager.setCurrentPlaylist(playlist);

		// Specify how to initialize playlist
		intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553804_track_files);
		intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553804_track_titles);
		intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553804_track_descriptions);
		intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553804_track_types);
		intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", "Audio553804_playlist.json");
		intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner appears now if the menu exists, or once onCreateOptionsMenu runs otherwise.
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load Audio553804_playlist.json, passing maxAgeMilliseconds through.
	 * onCreate passes 0 while track info is being shown or restored and one day otherwise;
	 * onRestart passes one day.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.Pelbero.sansinternet.Audio553804.PlaylistManager.action.LOAD",
			null, Audio553804.this, Audio553804_PlaylistManager.class);
		intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", "Audio553804_playlist.json");
		intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the track info fields and, on the handler's thread, replaces the progress dialog (id
	 * 3) with the info dialog (id 2). With metadata, the title gains the stream's song title and
	 * the shoutcast section lists status, listeners, peak, maximum and bitrate. With null, or the
	 * object LoadedTrack.empty() returns (compared by identity), only the item's title and
	 * description appear. Artist, album and year are set empty here, so those sections stay
	 * hidden.
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack info)
	{
		// metadataTask is cleared first, so cancelling the progress dialog after this point does
		// not cancel a finished task; removeDialog(3) below closes that dialog instead.
		metadataTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String lineSeparator, shoutcastText;
					if (info != null && info != LoadedTrack.empty())
					{
						lineSeparator = System.getProperty("line.separator");
						// Example: item title R and song title S give R, two line separators, then
						// S; an empty song title leaves just R.
						trackInfoTitle = ((info.getSongTitle().length() > 0)? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title);
						// A non-zero status picks the online string, zero the offline one; each
						// following line is joined by the same separator.
						shoutcastText = getString(
							info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners,
							info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners,
							info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}

					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/** Clears the finished metadata task. */
	void clearTrackInfoTask()
	{
		metadataTask = null;
	}

	/** Starts the info dialog's text at the top. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/** Clears the item whose info was pending. */
	void clearPendingTrackInfoItem()
	{
		pendingTrackInfoItem = null;
	}

	/**
	 * Brings the cache service's per-url records in line with the playlist off the main thread,
	 * then redraws the list if any record changed. All state is reached through the activity
	 * field, which must be set before execute, since both callbacks dereference it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio553804 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Only a change found by a task that was not cancelled redraws the rows.
			boolean itemsChanged = (Boolean)result;

			if (!isCancelled() && itemsChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean itemsChanged = false;

			// dataConnected decides whether files on disk count: when it is false, every
			// downloaded record is marked uncached and every DOWNLOADED status drops to NONE,
			// whether or not the file exists.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean dataConnected = NetworkChecker.canUseCachedFiles();
				boolean autoDownloadEnabled = NetworkChecker.canDownload();
				int count = 0;
				String url;
				AudioItem item = null, listItem;
				boolean playingList, isQueued, doDownload, isCurrentTrack;
				CacheItem cacheItem;
				CacheItem.Status oldStatus, newStatus;

				if (activity.audioService != null)
				{
					playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					item = (playingList)? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.getCount();

					// The loop stops early when the task is cancelled, which onStop does.
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						listItem = activity.playlist.getItem(i);
						if (listItem == null)
							continue;

						url = listItem.uri;
						isCurrentTrack = listItem.matches(item);

						if (activity.audioCacheService.isTracked(url))
						{
							cacheItem = activity.audioCacheService.getItem(url);

							// A record marked downloaded keeps the mark only if its file still
							// exists at getItemPath(fileName); otherwise it is marked uncached.
							if (cacheItem.downloaded)
							{
								boolean doRemove = true;

								if (dataConnected &&
									activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0)
								{
									File cacheFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									if (cacheFile.exists())
										doRemove = false;
								}

								if (doRemove)
								{
									activity.audioCacheService.setItemCached(url, false);
									itemsChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								boolean hasCachedFile = false;

								if (dataConnected &&
									activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0)
								{
									File cacheFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									if (cacheFile.exists())
										hasCachedFile = true;
								}

								if (!hasCachedFile)
								{
									newStatus = CacheItem.Status.NONE;
									activity.audioCacheService.setItemStatus(url, newStatus);
									itemsChanged = true;
								}
								else
								{
									activity.audioCacheService.setItemCached(url, true);
									itemsChanged = true;
								}
							}

							oldStatus = cacheItem.status;
							isQueued = (oldStatus == CacheItem.Status.QUEUED);
							doDownload = false;

							// Queued remote items that are not live streams start downloading when
							// auto download is allowed. A record left as PLAYING or STREAMING is
							// set to STOPPED unless it is the current track of this list while the
							// service plays it.
							if (autoDownloadEnabled && isQueued)
							{
								if (listItem.isRemote())
								{
									doDownload = !listItem.type.isLiveStream();
									if (doDownload)
									{
										activity.audioCacheService.downloadFile(listItem.uri);
									}
								}
							}
							else if ((oldStatus == CacheItem.Status.PLAYING ||
								oldStatus == CacheItem.Status.STREAMING) &&
								(!playingList || !isCurrentTrack))
							{
								newStatus = CacheItem.Status.STOPPED;
								activity.audioCacheService.setItemStatus(url, newStatus);
								itemsChanged = true;
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other state skips it with
						// continue and leaves the record alone. This runs even for urls the cache
						// does not track.
						if (playingList && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									newStatus = CacheItem.Status.STREAMING;
								else
									newStatus = CacheItem.Status.PLAYING;
							}
							else if (activity.audioService.isPaused())
								newStatus = CacheItem.Status.PAUSED;
							else
								continue;

							activity.audioCacheService.setItemStatus(url, newStatus);
							itemsChanged = true;
						}
					}
				}
				else
				{
					// Without a service only the file checks run, since the queued-download and
					// playing-status steps depend on the service's current track.
					count = activity.playlist.getCount();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						listItem = activity.playlist.getItem(i);
						if (listItem == null)
							continue;

						url = listItem.uri;

						if (activity.audioCacheService.isTracked(url))
						{
							cacheItem = activity.audioCacheService.getItem(url);

							if (cacheItem.downloaded)
							{
								boolean doRemove = true;

								if (dataConnected &&
									activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0)
								{
									File cacheFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									if (cacheFile.exists())
										doRemove = false;
								}

								// A downloaded record whose file is present needs no change, so
								// continue skips setting itemsChanged.
								if (doRemove)
								{
									activity.audioCacheService.setItemCached(url, false);
								}
								else
									continue;
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								boolean hasCachedFile = false;

								if (dataConnected)
								{
									if (activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0)
									{
										File cacheFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
										if (cacheFile.exists())
											hasCachedFile = true;
									}
								}

								if (!hasCachedFile)
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
								else
								{
									activity.audioCacheService.setItemCached(url, true);
								}
							}
							else
								continue;

							itemsChanged = true;
						}
					}

				}
			}
			else if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
				{
				}
			}

			return new Boolean(itemsChanged);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for the toasts in setAsSound; any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Lower-cases the fixed prefix and adds a suffix, giving audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return compatHelper.isParentReachable(this, "material");
	}

	/**
	 * Request code 50 is the one requestWriteSettingsThenSetSound uses for the system
	 * write-settings screen. If the user granted access, the remembered sound request continues
	 * through the storage permission step; if not, the pending pair is dropped. super runs for
	 * every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system screen that grants the write settings permission
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play, pause and stop are sent to the service as started intents whose action strings the
	 * service supplies, so they act only once the service is bound. Previous and next fall back to
	 * moving this playlist's current index and redrawing when the service plays another list or
	 * none.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play first makes this playlist the service's, then starts at its current index,
				// or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.Pelbero.sansinternet.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// isPlayingPlaylist is false when audioService is null, so the service is only
			// dereferenced in this branch when it is bound.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.PlaylistTrigger.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles: SEQUENTIAL turns shuffle on, and any other mode goes back to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			switch (repeatMode)
			{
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
	 * A ProgressBar set as the action view replaces the refresh icon with a spinner. Before the
	 * options menu exists the request is stored in startProgressWhenReady, and onCreateOptionsMenu
	 * replays it.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(new ProgressBar(this));
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears startProgressWhenReady, so a spinner asked for before the menu existed is not
	 * shown later.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}

	/**
	 * The file name is fixed, not tied to this class, so any code opening the same name sees the
	 * same shuffle and repeat modes.
	 */
	private SharedPreferences getActivityPreferences()
	{
		String name = "com.Pelbero.sansinternet.AudioActivity";
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * A missing TelephonyManager counts as having a radio, so only a device reporting
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default when nothing is stored; valueOf throws if the
	 * stored text names no RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null)
		{
			String repeatModeName = Playlist.RepeatMode.OFF.name();
			repeatModeName = preferences.getString("REPEAT_MODE", repeatModeName);
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default when nothing is stored; valueOf throws if
	 * the stored text names no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null)
		{
			String shuffleModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
			shuffleModeName = preferences.getString("PLAYLIST_MODE", shuffleModeName);
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL resets the
	 * shuffle drawable and tints it with inactiveColor. Both modes use the same picture, so only
	 * the tint shows which mode is on.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			int color = inactiveColor;
			switch (mode)
			{
			case SHUFFLE:
				color = activeColor;
				break;
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			default:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in inactiveColor, ALL_TRACKS the repeat icon in activeColor, and
	 * ONE_TRACK the repeat-one icon in activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		int color = inactiveColor;
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which can be a
	 * different object. The service copy is shuffled only when hasSameOrder reports that its order
	 * differs from the local one, or when there is no local playlist. The mode is then saved under
	 * PLAYLIST_MODE, which getSavedShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// Turning shuffle off only changes the mode field; neither list is put back in order
			// here.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				((playlist != null)? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a later getSavedShuffleMode on this thread reads
				// the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service gets the mode through setRepeatMode, while the local playlist's field is set
	 * directly; the mode is saved under REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Empty or null messages are ignored. The one Toast is created lazily and reused, with only
	 * its text changed.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().show();
	}

	/**
	 * Stores the pending pair, then on OK opens the system write-settings screen for this package
	 * with request code 50. onActivityResult picks that up and continues with
	 * setSoundWithPermission.
	 */
	private void requestWriteSettingsThenSetSound(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent grantWriteSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						grantWriteSettingsIntent.setData(Uri.parse("package:com.Pelbero.sansinternet"));
						startActivityForResult(grantWriteSettingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Before API level M there is no runtime grant for writing system settings, so the answer is
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Items added in onCreateItemContextMenu carry the row index as their id and the action as
	 * their group id, so position here is a playlist index. Groups 1 to 3 set sounds, going
	 * through write settings first when needed, 4 shares, 6 opens track info, and 11 to 19 drive
	 * caching and playback. handled starts true, so every listed group reports the event as
	 * consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == AdapterView.INVALID_POSITION)
			return super.onContextItemSelected(item);

		boolean handled = true;
		AudioItem audioItem;

		switch (item.getGroupId())
		{
		case 1: // Set ringtone
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(1, position);
				else
					requestWriteSettingsThenSetSound(1, position);
			}
			break;
		case 2: // Set notification sound
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(2, position);
				else
					requestWriteSettingsThenSetSound(2, position);
			}
			break;
		case 3: // Set alarm sound
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(3, position);
				else
					requestWriteSettingsThenSetSound(3, position);
			}
			break;
		case 4: // Share
			if (shareMenuEnabled)
			{
				Intent shareIntent = null;

				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String nowPlaying = buildNowPlayingText(audioItem);

						if (nowPlaying.length() == 0)
							nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameResId));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

		// For a remote item that is not a live stream, the cache service is given a PendingIntent
		// that asks AudioService to play this row of this playlist, with autoplay requested. The
		// play intent carries the playlist id, the manager's action prefix, the title and a second
		// PendingIntent that sends the manager's load intent for the saved file.
		case 11:
			if (playlist != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.isRemote())
					{
						if (!audioItem.type.isLiveStream())
						{
							// A fresh request code for each PendingIntent keeps the system from
							// returning an earlier one with the same action, whose extras would
							// name a different row.
							int requestCode = RequestCodes.next();

							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.Pelbero.sansinternet.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.Pelbero.sansinternet.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
									Audio553804_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.Pelbero.sansinternet.extra.TITLE", title);
							Intent loadIntent = Audio553804_PlaylistManager.createLoadIntent(
									Audio553804.this, "Audio553804_playlist.json");
							playIntent.putExtra("com.Pelbero.sansinternet.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio553804.this,
											RequestCodes.next(),
											loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
							if (playPendingIntent != null)
							{
								// With the cache service bound it is called directly; otherwise a
								// DOWNLOAD intent with the same uri and autoplay intent starts it.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.Pelbero.sansinternet.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
								return true;
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			}
			break;
		// Downloads a remote, non-stream item without autoplay, either through the bound cache
		// service or a DOWNLOAD intent.
		case 12:
			if (playlist != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.isRemote())
					{
						if (!audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								Intent download = new Intent("com.Pelbero.sansinternet.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								download.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.Pelbero.sansinternet.extra.AUTOPLAY", false);
								startService(download);
							}
							return true;
						}
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without one nothing happens and handled stays
		// true.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only on the row that is the current track of this playlist in the
		// service; any other row is ignored.
		case 16: // Pause
			if (audioService != null)
			{
				boolean playingList = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = playingList &&
					playlist.isCurrentIndex(position);

				if (playingList && isCurrentTrack)
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case 17: // Stop
			if (audioService != null)
			{
				boolean playingList = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = playingList &&
					playlist.isCurrentIndex(position);

				if (playingList && isCurrentTrack)
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		// For the playing row, the service seeks to 0 and the stored progress for that uri is
		// reset; for any other row, only the stored progress is reset, and only when the cache
		// service is bound. The list is redrawn so the row's progress updates.
		case 18: // Rewind to the beginning
			if (audioService != null && playlist != null)
			{
				boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = playingList &&
					playlist.isCurrentIndex(position);
				boolean finished = false;

				if (playingList && isCurrentTrack)
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					finished = true;

					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					finished = true;
				}

				if (finished)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		// Deletes the cached file for the row's uri, through the bound cache service or a DELETE
		// intent.
		case 19: // Delete cached file
			if (playlist != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteItem(audioItem.uri);
					}
					else
					{
						Intent removeIntent = new Intent("com.Pelbero.sansinternet.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
						removeIntent.putExtra("com.Pelbero.sansinternet.extra.FROM_URI", audioItem.uri);
						startService(removeIntent);
					}
					return true;
				}
			}
			break;
		// Only stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
		// matching metadata task.
		case 6: // Track info
			if (playlist != null)
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Builds the menu for one row, with the row index as each item's id so onContextItemSelected
	 * can find the track. Track info is offered only when the item exists, and the ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasPhoneRadio())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	public void onItemClicked(int position)
	{
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves this playlist's current index, then, when the adapter has an item at index and the
	 * service is bound, makes this playlist the service's and starts playback there. The same
	 * intent binds the service if it is not yet bound.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null)? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			playIntent.putExtra("com.Pelbero.sansinternet.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the cached view makes setTrackTitle look the title view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio553804_activity_title);
	}

	/**
	 * Returns the share text inside the listening_to string. Example: title T, album A and year Y
	 * give T (A, Y); title T with only artist R gives T (R). Without a title the uri is used
	 * alone, and with neither an empty string goes into listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			if (title != null && title.length() > 0)
			{
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Album comes first, then artist, then year, each joined by a comma; with no extra
				// field the title stands alone.
				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				else
					text = title;

				// When the item allows it, the uri is appended after a space.
				if (item.shouldShareUri())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio553804_activity_title);

		// The control bar is a ViewStub inflated here before the buttons are looked up, so the
		// finds below see the inflated views.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout, which
			// onToolbarSwatchReady later finds as music_controls.
			stub.setInflatedId(View.NO_ID);
			View expandedView = stub.inflate();

			if (expandedView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton;

		imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// The layout must contain R.id.recycler; several methods call recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppNames.getNameResId(this);

		// Set when track info was being shown or loaded before the restart
		boolean restoringTrackInfo;
		// Restores the track info dialog text, the status line and the refresh flags saved in
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A pending item means the progress dialog was up; restoringTrackInfo then forces a
			// max age of 0 for the playlist load below.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the intent carries no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is loading or expanding, no new request is sent; only the refresh
		// flags and the spinner are set up.
		if (!Audio553804_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio553804_track_types,
					R.array.Audio553804_track_files);
			// An expandable playlist is loaded from its saved file through the manager, and the
			// list is filled when PLAYLIST_LOADED arrives.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAgeMilliseconds;
				if (showingTrackInfo || restoringTrackInfo)
				{
					maxAgeMilliseconds = 0L;
				}
				else
				{
					// A saved playlist up to one day old is loaded instead of being rebuilt.
					maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				}
				startPlaylistLoad(maxAgeMilliseconds);
			}
			else
			{
				// A plain playlist is built synchronously from the four resource arrays and shown
				// at once, with no manager involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.sourcePath = "Audio553804/playlist_996751_503402_553804";
				expander = expander.fromResources(this, R.array.Audio553804_track_files,
						R.array.Audio553804_track_titles,
						R.array.Audio553804_track_descriptions,
						R.array.Audio553804_track_types);
				expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();

				updatePlaylistView();
			}
		}
		else
		{
			// After a restart the flags were restored above, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio553804_track_types,
						R.array.Audio553804_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio553804_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate progress while metadata loads; cancelling it cancels the
	 * running task. Dialog 2 inflates a new trackInfoView each time it is created, and both
	 * buttons remove it, so each showing starts from a new view that onPrepareDialog fills.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 3: // Progress while the track info is loading
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// The listener acts only while a task is running; after showTrackInfo has cleared
			// metadataTask, showTrackInfo closes the dialog itself.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;

						Audio553804.this.removeDialog(3);
					}
				}
			});

			dialog = progressDialog;
			break;

		case 2: // Track info
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).
					setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
							// removeDialog rather than dismiss, so the next showDialog(2) creates
							// a new dialog and view.
							removeDialog(2);
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
							removeDialog(2);
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, showing each section's heading, divider and text
	 * only when its text is non-empty; the title always shows, falling back to the no-title
	 * string. For dialog 3 it starts the metadata task that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2: // Track info
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View heading, divider;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after layout, when the scroll view has
							// content height to move within; the position is the one saved in
							// onSaveInstanceState or 0.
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;

		case 3: // Progress while the track info is loading
			// Managed dialogs are shown again after a restart, which calls this again with the
			// restored pendingTrackInfoItem, so the metadata load starts over.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// A live stream's metadata is fetched from its uri unless isNewBadHtml says to
				// skip, in which case the info shows without stream data.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						ShoutcastFetchTask task = new ShoutcastFetchTask(new Audio553804_StreamInfoCallback(this, item));
						metadataTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, LoadedTrack.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					// Asset tracks are read through an AssetFileDescriptor; other items pass their
					// uri to FileMetadataTask.
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(new Audio553804_TagInfoCallback(this, item));
						metadataTask = task;
						AssetFileDescriptor fd;

						try
						{
							String assetPath = item.uri;
							String assetFolder = playlist.folder;
							// Example: folder F and uri a.mp3 open F/a.mp3; a null or empty folder
							// opens a.mp3.
							if (assetFolder != null && !"".equals(assetFolder))
								assetPath = assetFolder + "/" + assetPath;
							fd = getAssets().openFd(assetPath);
							task.execute(fd);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the task is dropped and the info
							// shows without tag data through Audio553804_ShowUntaggedTrackInfo.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
								handler.post(new Audio553804_ShowUntaggedTrackInfo(this, item));
						}
					}
					else
					{
						FileMetadataTask task = new FileMetadataTask(new Audio553804_TagInfoCallback(this, item));
						metadataTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// No pending item, as after a restart that lost it: the progress dialog is removed
				// from a posted runnable.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Keeps the share action as an icon or removes it by shareMenuVisible, and keeps the refresh
	 * item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Holding the refresh item lets a spinner asked for earlier be shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio entries in the shuffle and repeat submenus to match the saved modes on
	 * every menu opening.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu submenu;

		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int id;
				switch (repeatMode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				menuItem = submenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the list position and then expands the playlist again. The mode items apply a
	 * mode without a toast. Share prefers the service's now-playing text and falls back to this
	 * playlist's current item, then to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		switch (item.getItemId())
		{
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;

		// Falls through to the next case on purpose; shuffleMode is already set, so the null check
		// keeps SHUFFLE.
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;

		// handled stays false here, so the item is also passed to super.
		case R.id.shuffle_mode_off:
			if (shuffleMode == null)
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			setShuffleMode(shuffleMode, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.share:
			String nowPlaying = "";

			// The now-playing text is used only when it is non-empty and not the no-track string;
			// the current item's uri is appended when it allows sharing.
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.shouldShareUri())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}
			}
			else
			{
				if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
			}

			// With nothing to share, the text names the app instead.
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameResId));

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);

			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}

		if (handled)
			return true;

		if (!super.onOptionsItemSelected(item))
			return false;
		else
			return true;
	}

	/**
	 * Stores the first fully visible row, and the playlist's player state and current index, in
	 * this activity's own preferences; updatePlaylistView reads listIndex back to scroll the list.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager == null)
			return;

		// NO_POSITION means no row is fully visible. It is stored as 0, so the list returns to the top.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		// getPreferences is private to this activity, unlike the file used for shuffle and repeat.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Saves the list position on every pause and clears configurationChanging, which
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackPosition();
		configurationChanging = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called when the activity is kept across a configuration change, so the flag marks that kind
	 * of restart.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info text, the pending item, the status line and the refresh flags for
	 * onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the open dialog only while it is shown; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reads the player type, binds the audio service and registers the three receivers with the
	 * local broadcast manager, then refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the START action and
		// PLAYER_TYPE extra go with the binding intent.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent("com.Pelbero.sansinternet.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.Pelbero.sansinternet.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop clears
		// the field after unregistering, so each start and stop pair registers it once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Pelbero.sansinternet.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Pelbero.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Pelbero.sansinternet.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Pelbero.sansinternet.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Pelbero.sansinternet.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Pelbero.sansinternet.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Pelbero.sansinternet.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		refreshPlayerUi();
	}

	/**
	 * On return from the stopped state: if the manager's last status is EXPANDED the playlist is
	 * expanded again; if SAVED, the saved file is loaded with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistManagerStatus status = Audio553804_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistManagerStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Cancels a running metadata task and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds the service and unregisters
	 * all three receivers, in that order.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// No save is sent while the manager is already saving or expanding.
			if (!Audio553804_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called only when a bind was made, through either flag, and both flags
		// are cleared.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Only the file name goes in the intent; the playlist reaches the manager through its static
	 * current playlist, which must be set before startService.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.Pelbero.sansinternet.Audio553804.PlaylistManager.action.SAVE",
			null, Audio553804.this, Audio553804_PlaylistManager.class);
		saveIntent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", "Audio553804_playlist.json");
		Audio553804_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * When the service holds another object of the same playlist, its current track is found in
	 * the new list, first by its own index when that still holds the current item, otherwise by
	 * item and then by uri. A service playing a different playlist is left untouched; a service
	 * with no playlist just receives the new one. Example: service index -1 with current item X
	 * and X at 5 in the new list makes 5 current.
	 */
	private void setPlaylistInService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareSync();
				// isSameInstance compares against the field playlist, not newPlaylist. Callers pass the
				// field, so the two are the same object.
				if (!servicePlaylist.isSameInstance(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item being
					// played; otherwise the item is searched for in the new list.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's player state before it replaces the service's
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Creates the adapter once and later only repoints it, scrolls to the saved list index, then
	 * handles a pending autoplay.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio553804));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// listIndex comes from savePlaybackPosition, and is 0 when nothing was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another list (&& binds
				// tighter than ||); autoPlayTrack is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !playingList)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending the method ends here, leaving autoPlayPending unchanged.
				if (!autoPlayPending)
					return;

				boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingList)
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState keeps the title
	 * across a restart.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * True when the service holds the same playlist as this screen, judged by isSamePlaylist, not
	 * identity, whether or not it is playing.
	 */
	private boolean isPlayingPlaylist()
	{
		if (audioService == null || playlist == null)
			return false;

		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks up the seek bar again and redraws every control from the service.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Without a service, or while it plays another list, every control is reset to its
			// idle state.
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title is shown yet or it
					// reads no-track, so an error or blank line set by a broadcast stays.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					String text = "0:00";

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						text = TimeFormatter.format(currentPosition);
					}
					else
						seekBar.setProgress(0);

					setCurrentTimeText(text);

					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1)? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// The listener is set again on every refresh, replacing the last one. A drag seeks
				// only while this playlist is in the service, but the time text follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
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
		}
	}

	/**
	 * -1 means no swatch color; the panel keeps its color and only the text colors are applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsPanel = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsPanel != null)
				controlsPanel.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(textColor);
	}

	/**
	 * -1 takes the active color from the toolbar theme's text color; any other value is used as
	 * the active color. The inactive color is derived from the theme text and the active color,
	 * and falls back to the active one when the theme has no toolbar style.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				int textColor = ThemeUtils.getThemeTextColor(this, toolbarThemeResId);
				activeColor = ThemeUtils.getForegroundColor(textColor);
			}
		}
		else
			activeColor = toolbarTextColor;
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the active one when their mode is on.
		inactiveColor = activeColor;

		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			int textColor = ThemeUtils.getThemeTextColor(this, toolbarThemeResId);
			inactiveColor = ThemeUtils.getSecondaryForegroundColor(textColor, activeColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}
}
