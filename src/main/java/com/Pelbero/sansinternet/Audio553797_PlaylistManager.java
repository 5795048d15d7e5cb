/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one intent at
 * a time, and reports each outcome as a local broadcast. Each step records a PlaylistManagerStatus
 * both in the volatile field and in shared preferences, so the static getStatus and is… helpers
 * can follow progress from other components. A successful load or expand stores its result in the
 * static loadedPlaylist, and later EXPAND and SAVE intents work on that, so a load has to come
 * first. CANCEL is acted on in onStartCommand on the main thread, which sets flags and cancels the
 * active loader or expander; the worker checks these after each step.
 */
package com.Pelbero.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553797_PlaylistManager extends IntentService {
   private static final String ACTION_PREFIX = "com.Pelbero.sansinternet.Audio553797.PlaylistManager.";
   private static final String PREFS_KEY_STATUS = "STATUS";
   /**
    * Static, so it is not tied to one service instance: a later EXPAND or SAVE intent can use a
    * playlist that an earlier LOAD stored here.
    */
   private static Playlist loadedPlaylist;
   /**
    * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
    * the main thread.
    */
   private volatile PlaylistManagerStatus status;
   /**
    * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches read it after
    * their work.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;
   /**
    * Replaced on every load and every save, so onStartCommand and onDestroy cancel whichever
    * loader is current.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;

   public Audio553797_PlaylistManager() {
      super("Audio553797_PlaylistManager");
      this.status = PlaylistManagerStatus.UNKNOWN;
   }

   /**
    * A maximum age of 0 turns off the staleness check in loadPlaylist; an intent built without
    * this extra gets one day from onHandleIntent instead.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.Pelbero.sansinternet.Audio553797.PlaylistManager.action.LOAD", null, context, Audio553797_PlaylistManager.class);
      intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the playlist only on a fresh load; it returns null on a stale, failed, cancelled or
    * missing file or an I/O error, and the status it sets tells these cases apart.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistLoader = new Playlist.PlaylistLoader();
      if(this.playlistLoader != null) {
         PlaylistManagerStatus failureStatus;
         try {
            // The time is taken before open, so the time spent opening the file is not counted in
            // the age.
            long now = System.currentTimeMillis();
            this.playlistLoader.open(this, fileName);
            if(!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
               // A positive maximum age rejects playlists saved too long ago or in the future
               long age = now - this.playlistLoader.lastModified;
               // Example: with a one-day limit of 86 400 000 ms, a file saved 25 hours ago has an
               // age of 90 000 000 ms and is STALE; a negative age means a timestamp later than
               // now and is also STALE.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistManagerStatus.STALE);
                  return null;
               }

               playlist = this.playlistLoader.load(this);
               this.setStatus(PlaylistManagerStatus.FRESH);
               // AudioService gets the playlist before onHandleIntent stores it and broadcasts
               // PLAYLIST_LOADED.
               AudioService.playlistLoaded(playlist);
            } else if(this.playlistLoader.isFailed()) {
               this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
            // A cancelled load returns null and leaves the status unchanged (LOADING) for the
            // caller to interpret.
            return playlist;
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to stay first
            // for a missing file to get its own NOT_FOUND status.
            failureStatus = PlaylistManagerStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistManagerStatus.ERROR_LOADING;
         }
         // Reached only when an exception escaped, because the try block returns on every other
         // path.
         this.setStatus(failureStatus);
      }

      return playlist;
   }

   /**
    * Reads the persisted status instead of the field, so callers need no service instance; it
    * returns UNKNOWN if no status has been stored yet.
    */
   static PlaylistManagerStatus getStatus(ContextWrapper wrapper) {
      // The file name has to match the one setStatus writes.
      SharedPreferences prefs = wrapper.getSharedPreferences("com.Pelbero.sansinternet.Audio553797.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
      if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
         status = PlaylistManagerStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
      }

      return status;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * Lets other code replace the playlist that a later SAVE or EXPAND intent will use.
    */
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name skips the try block and ends in ERROR_SAVING
    * with an error broadcast; an IOException ends the same way.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistManagerStatus.SAVING);

         Intent savedIntent;
         try {
            // Storing the loader in the field exposes it to onDestroy, which leaves it running
            // while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(this.playlistLoader == null) {
               return;
            }

            this.playlistLoader.save(this, fileName);
            this.setStatus(PlaylistManagerStatus.SAVED);
            savedIntent = new Intent();
            savedIntent.setAction("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", fileName);
            // The broadcaster is set in onCreate, which the service lifecycle runs before any
            // intent reaches onHandleIntent.
            this.broadcaster.sendBroadcast(savedIntent);
            // The early return skips the error status and broadcast below.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit() writes synchronously on the worker thread, so getStatus called elsewhere sees the
    * new value once this returns.
    */
   private void setStatus(PlaylistManagerStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.Pelbero.sansinternet.Audio553797.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(PREFS_KEY_STATUS, newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra carries whatever status the caller set just before; the file name and
    * playlist id are added only when they are not null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(errorIntent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(getStatus(wrapper) == PlaylistManagerStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True while the persisted status is LOADING or EXPANDING.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistManagerStatus currentStatus = getStatus(wrapper);
      boolean result;
      if(currentStatus != PlaylistManagerStatus.LOADING && currentStatus != PlaylistManagerStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistManagerStatus currentStatus = getStatus(wrapper);
      boolean result;
      if(currentStatus != PlaylistManagerStatus.SAVING && currentStatus != PlaylistManagerStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The loader is not cancelled while saving, so a save in progress goes on after the service
      // is destroyed.
      if(this.status != PlaylistManagerStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
         this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Runs on the IntentService worker thread, one queued intent at a time.
      if (intent != null) {
         String action = intent.getAction();
         String fileName;
         Intent resultIntent;
         Resources res;
         if ("com.Pelbero.sansinternet.Audio553797.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the load starts, so isLoadingOrExpanding reports true for
            // the whole load.
            setStatus(PlaylistManagerStatus.LOADING);
            fileName = intent.getStringExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day; createLoadIntent passes 0 instead, which
            // turns the check off.
            long maxAgeMillis = intent.getLongExtra("com.Pelbero.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Any cancellation overrides the status loadPlaylist set and is reported as
               // CANCELLED_LOADING, even if a playlist was loaded.
               if (cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
                  return;
               }

               // The STATUS extra passes on the STALE, NOT_FOUND or ERROR_LOADING status that
               // loadPlaylist set, so receivers can tell why nothing was loaded.
               if (playlist == null) {

                  resultIntent = new Intent();
                  resultIntent.setAction("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  resultIntent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.STATUS", status.name());
                  resultIntent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", fileName);
                  broadcaster.sendBroadcast(resultIntent);
                  return;
               }

               if (playlist != null) {

                  resultIntent = new Intent();
                  resultIntent.setAction("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast, so a receiver calling getLoadedPlaylist gets this
                  // playlist.
                  loadedPlaylist = playlist;
                  resultIntent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME", fileName);
                  resultIntent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcaster.sendBroadcast(resultIntent);
               }
               return;
            }


            // Reached when the LOAD intent has a null or empty file name.
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
         } else if ("com.Pelbero.sansinternet.Audio553797.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            // EXPAND works on whatever the last load or expand left in the static field; with
            // none, it fails at the final else.
            Playlist playlist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (playlist != null) {
               playlistId = playlist.id;
               int filesResId = intent.getIntExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.Pelbero.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.Pelbero.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.Pelbero.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               fileName = intent.getStringExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A null file name passes this test, because "".equals(null) is false; with the
               // flag set, savePlaylist then rejects the null name and reports ERROR_SAVING.
               if (!"".equals(fileName) && intent.getBooleanExtra("com.Pelbero.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               // A cancel that came before the expander was built stops here, before any resources
               // are read.
               if (cancelled) {
                  setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               } else if (playlist != null) {
                  res = this.getResources();
                  if (res != null) {
                     playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (playlistExpander != null) {
                        // Resources.getStringArray throws Resources.NotFoundException for an id
                        // that names no array, such as the default 0 when an extra is missing.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        playlistExpander.ownerClassName = playlist.ownerClassName;
                        playlistExpander.position = playlist.position;
                        this.playlistExpander.repeatMode = playlist.repeatMode;
                        this.playlistExpander.shuffleMode = playlist.shuffleMode;
                        this.playlistExpander.tracks = playlist.tracks;
                        expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancel during the build wins over the result, which is then dropped.
               if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if (expandedPlaylist != null) {
                  this.setStatus(PlaylistManagerStatus.EXPANDED);
                  // The order is: AudioService first, then the broadcast, then the optional save;
                  // the save moves the status from EXPANDED to SAVING and then to SAVED or
                  // ERROR_SAVING.
                  AudioService.playlistExpanded(expandedPlaylist);
                  if (expandedPlaylist != null) {
                     resultIntent = new Intent();
                     resultIntent.setAction("com.Pelbero.sansinternet.Audio553797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
                     // uses it.
                     loadedPlaylist = expandedPlaylist;
                     resultIntent.putExtra("com.Pelbero.sansinternet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     broadcaster.sendBroadcast(resultIntent);
                  }

                  if (saveAfterExpanding) {
                     savePlaylist(expandedPlaylist, fileName);
                  }
               } else {
                  setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }

               return;
            } else {
               // No playlist has been loaded, so the error broadcast carries neither a file name
               // nor a playlist id.
               setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
         } else if ("com.Pelbero.sansinternet.Audio553797.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself, but only when its arguments are valid.
            setStatus(PlaylistManagerStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.Pelbero.sansinternet.PlaylistManager.extra.FILENAME"));
            return;
         } else if ("com.Pelbero.sansinternet.Audio553797.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.Pelbero.sansinternet.Audio553797.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
               this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }

            if(this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            // Stopping the service also triggers onDestroy, which repeats the cancellation unless
            // a save is running.
            this.stopSelf();
         }
      }

      // The superclass queues every intent, CANCEL included, for onHandleIntent, which does
      // nothing for CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }


}
