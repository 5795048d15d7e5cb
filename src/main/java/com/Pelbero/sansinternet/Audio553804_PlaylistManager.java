/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records its status through setStatus,
 * which writes it both to a field and to shared preferences, so the static query methods can read
 * the last status without a service instance. The static currentPlaylist is set after a successful
 * load or expand and is the base for the next expand and the source for a save. Cancel requests
 * are caught in onStartCommand on the main thread and reach the running work through volatile
 * fields.
 */
package com.Pelbero.sansinternet;

import static com.Pelbero.sansinternet.PlaylistManagerStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553804_PlaylistManager extends IntentService
{
	/**
	 * Read by broadcastError, so each caller sets a status before broadcasting an error.
	 */
	private volatile PlaylistManagerStatus status;
	/**
	 * Static, so it outlives a single service instance; expand and save both read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set on the main thread by a cancel request and checked on the worker thread after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;

	public Audio553804_PlaylistManager()
	{
		super("Audio553804_PlaylistManager");
		// Held only in memory until the first setStatus call persists it.
		status = UNKNOWN;
	}

	/**
	 * Builds a load request whose maximum age is maxAgeMillis_onServerReboot (0), so the stored
	 * playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553804_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis_onServerReboot);

		return intent;
	}

	/**
	 * Returns the playlist only when it is accepted as fresh; otherwise it returns null and the
	 * status says why (STALE, NOT_FOUND or ERROR_LOADING). A cancelled loader leaves the status at
	 * LOADING for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null)
		{

			try
			{
				long nowMillis = System.currentTimeMillis();

				playlistLoader.open(this, filename);

				if(!(playlistLoader.isCancelled()) && !(playlistLoader.isFailed()))
				{
					// With the one-day default, a file modified two hours ago gives age 7,200,000,
					// which is at most 86,400,000, so it is FRESH; a lastModified in the future
					// gives a negative age and is STALE unless maxAgeMillis is non-positive.
					long age = nowMillis - playlistLoader.lastModified;

					// A non-positive maximum age accepts the stored playlist whatever its age.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						// The status becomes FRESH and AudioService is told before onHandleIntent
						// sends the loaded broadcast.
						playlist = playlistLoader.load(this);
						setStatus(FRESH);
						AudioService.playlistLoaded(playlist);
					}

					else
					{
						setStatus(STALE);
					}
				}

				else if(playlistLoader.isFailed())
				{
					setStatus(ERROR_LOADING);
				}
			}

			catch (FileNotFoundException e)
			{
				setStatus(NOT_FOUND);
			}

			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call; it yields UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus retval = UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(sharedPrefs != null)
		{
      if(sharedPrefs.contains("STATUS"))
			{
				// The stored name has to match a PlaylistManagerStatus constant, because valueOf
				// throws for any other name.
				retval = PlaylistManagerStatus.valueOf(sharedPrefs.getString("STATUS", UNKNOWN.name()));
			}
		}

		return retval;
	}

	/**
	 * The returned prefix is what every ACTION_ constant below begins with.
	 */
	public static String getActionPrefix()
	{
		return ("com.Pelbero.sansinternet.Audio553804.PlaylistManager.");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * On success the status becomes SAVED and a saved broadcast carries the filename. A null
	 * playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if(playlistLoader != null)
			{
				try
				{
          playlistLoader.save(Audio553804_PlaylistManager.this, filename);

					setStatus(SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);

					// Returning here skips the error reporting at the end.
					return;
				}

				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			else
			{
				return;
			}
		}

		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistManagerStatus newStatus)
	{
		status = newStatus;

		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(sharedPrefs != null)
		{
			Editor editor = sharedPrefs.edit();

			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name sent is whatever setStatus stored last, so it must be set first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == EXPANDING);
	}

	/**
	 * Like the neighbouring checks, this reads the persisted status rather than the status field,
	 * so it works from any context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = getStatus(contextWrapper);

		return((status == LOADING) || (status == EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = getStatus(contextWrapper);

		return((status == SAVING) || (status == EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must be created before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is running the loader is not cancelled, so the save can finish; a running
		// or pending expander is always cancelled.
		if(status != SAVING)
		{
			if((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
			{
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}

		if((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent does nothing.
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day; createLoadIntent always sets it
				// to 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis_default);

				if((filename != null) && !("".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// The load counts as cancelled if the cancel flag is set or if either the
					// loader or the expander reports cancellation.
					if(!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled()))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}

						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, e.g. STALE or
							// NOT_FOUND.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}

					else
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

				else
				{
					// A null or empty filename is reported as a loading error without touching
					// storage.
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);

				Playlist playlist = null;
				// Taken once into a local, so the rest of the expansion uses one base even if
				// currentPlaylist changes meanwhile.
				Playlist basePlaylist = currentPlaylist;

				if(basePlaylist != null)
				{
					String playlistId = basePlaylist.id;

					// A resource id that is missing from the intent reads as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename with the flag
					// set still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before the build starts skips building.
					if(cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}

					else if(basePlaylist != null)
					{
						Resources resources = getResources();

						if(resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

							if(playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The new playlist keeps the base's owner, position, repeat and
								// shuffle modes and tracks, and addTracks then receives the four
								// resource arrays.
								playlistExpander.ownerClassName = basePlaylist.ownerClassName;
								playlistExpander.position = basePlaylist.position;
								playlistExpander.repeatMode = basePlaylist.repeatMode;
								playlistExpander.shuffleMode = basePlaylist.shuffleMode;
								playlistExpander.tracks = basePlaylist.tracks;

								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrived during the build discards the result.
					if(playlistExpander != null)
					{
						if(playlistExpander.isCancelled())
						{
							setStatus(CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}

					if(playlist != null)
					{
						// As with loading, the status and AudioService are updated before the
						// broadcast, and currentPlaylist then becomes the expanded playlist.
						setStatus(EXPANDED);
						AudioService.playlistExpanded(playlist);

						if(playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// The save runs after the expanded broadcast and uses the expanded
						// playlist, not the base.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}

					else
					{
						setStatus(ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}

				else
				{
					// Expanding needs a current playlist, so with none there is no playlist id to
					// report.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if(ACTION_SAVE.equals(action))
			{
				setStatus(SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests act at once instead of waiting behind the running intent.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// The worker thread reads this flag through the volatile field.
			cancelled = true;

			if(playlistLoader != null)
			{
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}

			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			// The cancel intent is still passed to super below and queued, and onHandleIntent
			// ignores it when it arrives.
			stopSelf();
		}

		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * In the shown code this preferences file holds only the "STATUS" key.
	 */
	private static final String PREFS_NAME = "com.Pelbero.sansinternet.Audio553804.PlaylistManager";

	private static final String ACTION_LOAD = "com.Pelbero.sansinternet.Audio553804.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.Pelbero.sansinternet.Audio553804.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.Pelbero.sansinternet.Audio553804.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.Pelbero.sansinternet.Audio553804.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.Pelbero.sansinternet.Audio553804.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.Pelbero.sansinternet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Pelbero.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Pelbero.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Pelbero.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.Pelbero.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Pelbero.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Pelbero.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.Pelbero.sansinternet.PlaylistManager.extra.STATUS";

	private static final long MILLISECONDS_PER_SECOND = 1000L;
	private static final long SECONDS_PER_MINUTE = 60L;
	private static final long MINUTES_PER_HOUR = 60L;
	private static final long HOURS_PER_DAY = 24L;
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final long MILLISECONDS_PER_DAY = (MILLISECONDS_PER_SECOND * SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY);
	private static final long maxAgeMillis_default = MILLISECONDS_PER_DAY;
	/**
	 * Zero disables the age check in loadPlaylist, because that check accepts any age when
	 * maxAgeMillis is non-positive.
	 */
	private static final long maxAgeMillis_onServerReboot = 0L;
}
