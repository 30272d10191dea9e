/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step writes its PlaylistStatus both
 * to a field and to a private preferences file. The static readStatus, isBusy, isExpanding and
 * isSaving helpers read that file from any component. The static currentPlaylist is the hand-off
 * point: LOAD and EXPAND set it, and EXPAND and SAVE read it. CANCEL works in onStartCommand on
 * the main thread, marking the loader and expander that the worker is using and stopping the
 * service.
 */
package com.teldeto.btsnewsongsfakelove;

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

//------------------------------------------------------------
// Loads, expands and saves the playlist in the background
// and broadcasts the results locally.
//------------------------------------------------------------

public class Audio321714_PlaylistManager extends IntentService {

  /**
   * Prefix for the preferences file name, the action and broadcast names and all extra keys;
   * senders and receivers must build the same strings.
   */
  private static final java.lang.String PACKAGE_NAME = "com.example.btsnewsongsfakelove.";
  /**
   * volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the latest file task, replaced on every load and save, so the cancel paths can reach
   * whichever one is running.
   */
  private volatile Playlist.PlaylistFileTask loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives this service instance and is shared by all of them within the process.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set only by a CANCEL in onStartCommand and never reset in this class.
   */
  private volatile boolean cancelled;

  /**
   * The enum name goes into the "STATUS" preference so that readStatus can turn it back into a
   * constant with valueOf.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    if ((preferences = getSharedPreferences(PACKAGE_NAME + "Audio321714.PlaylistManager", Context.MODE_PRIVATE)) != null && (editor = preferences.edit()) != null) {
      editor.putString("STATUS", newStatus.name());
      editor.commit(); // commit, not apply, so the status is written right away
    }
  }

  public Audio321714_PlaylistManager() {
    super(Audio321714_PlaylistManager.class.getSimpleName());
  }

  /**
   * Gives UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
   * stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context.getSharedPreferences(PACKAGE_NAME + "Audio321714.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Only EXPANDING and LOADING count as busy; SAVING does not.
   */
  static boolean isBusy(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    switch (status) {
      case EXPANDING:
      case LOADING:
        return true;
    }

    return false;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as well as SAVING.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    switch (status) {
      case EXPANDING:
      case SAVING:
        return true;
    }

    return false;
  }

  /**
   * Action strings are this prefix plus a suffix, for example getActionPrefix() + "action.LOAD".
   */
  public static String getActionPrefix() {
    return PACKAGE_NAME + "Audio321714.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns null when the file is missing, unreadable, too old, cancelled or failed. A failed
   * read sets ERROR_LOADING; on a cancel the status stays LOADING.
   */
  private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {
    Playlist playlist = null;
    // Stored in the field before loading so that a CANCEL or onDestroy can mark it cancelled
    // mid-load.
    loader = new Playlist.PlaylistFileTask();
    if (loader != null) {
      try {
        // Taken before the load, so the age is measured from when the request started.
        long now = System.currentTimeMillis();

        // this will throw the FileNotFoundException if need be
        loader.load(this, playlistFileName);
        // A failure sets ERROR_LOADING but does not return; the check below then skips creating
        // the playlist.
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (!loader.isCancelled() && !loader.hasFailed()) {

          // a positive maximum age rejects playlists that are too old
          boolean tooOld   = false;
          long    age      = now - loader.timestamp;
          // Example: a maxAgeMillis of one day (86,400,000) and a timestamp two days old give an
          // age of 172,800,000, which makes the playlist STALE. A timestamp in the future gives a
          // negative age, which is STALE too. A maxAgeMillis of 0 skips the check.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            tooOld = true;
          }

          if (tooOld) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.createPlaylist(this);

            PlaylistStatus status = PlaylistStatus.FRESH;
            setStatus(status);

            // AudioService hears about the load before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException noFile) {
        // This catch has to come before the IOException one, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static Intent createLoadIntent(Context context, String filename) {
    // pass the playlist's file name and the maximum age of the playlist
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio321714_PlaylistManager.class);
    intent.putExtra(PACKAGE_NAME + "PlaylistManager.extra.FILENAME",             filename);
    // With 0 here, loads started from this intent never come back STALE; without the extra,
    // onHandleIntent would default to one day.
    intent.putExtra(PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS",    (long)0); // 0 disables the age check
    return intent;
  }

  private void savePlaylist(Playlist playlist, String playlistFileName) {
    // A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
    // error broadcast. Success returns early with SAVED and a PLAYLIST_SAVED broadcast that
    // carries the file name.
    if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistFileTask(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, playlistFileName);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PACKAGE_NAME + "PlaylistManager.extra.FILENAME", playlistFileName);
        broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFileName, null);
  }

  private void broadcastError(String playlistFileName, String playlistId) {
    // broadcasts that something went wrong while loading, saving
    // or expanding the playlist

    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name tells receivers which stage failed; the file name and id are added
    // only when they are non-null.
    intent.putExtra(PACKAGE_NAME + "PlaylistManager.extra.STATUS", status.name());
    if (playlistFileName != null) {
      intent.putExtra(PACKAGE_NAME + "PlaylistManager.extra.FILENAME", playlistFileName);
    }
    if (playlistId != null) {
      intent.putExtra(PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because IntentService calls onCreate before any onHandleIntent, and every
    // broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // cancel the file task unless the playlist is being saved
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
        }
      }
    }

    // An expander that is pending or running is cancelled whatever the status.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ((getActionPrefix() + "action.LOAD").equals(action)) {

        // LOADING is written first, so isBusy reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String playlistFileName = intent.getStringExtra(PACKAGE_NAME + "PlaylistManager.extra.FILENAME");
        long  maxAge            = intent.getLongExtra(PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        Playlist playlist       = null;
        if (playlistFileName != null && !"".equals(playlistFileName)) {
          playlist = loadPlaylist(playlistFileName, maxAge);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
          return;
        }

        // A cancel wins even if a playlist was loaded. The cancel may come from the flag, from the
        // loader, or from an expander left by an earlier EXPAND in this same instance.
        if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFileName, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent toSend = new Intent();
            toSend.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            toSend.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = playlist;
            toSend.putExtra(PACKAGE_NAME + "PlaylistManager.extra.FILENAME", playlistFileName);
            toSend.putExtra(PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            broadcastManager.sendBroadcast(toSend);
          }
          return;
        }

        // tell listeners that no playlist was loaded from this file
        Intent toSend = new Intent();
        toSend.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        toSend.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at this point is the reason nothing was loaded, for example NOT_FOUND, STALE
        // or ERROR_LOADING.
        toSend.putExtra(PACKAGE_NAME + "PlaylistManager.extra.STATUS", status.name());
        toSend.putExtra(PACKAGE_NAME + "PlaylistManager.extra.FILENAME", playlistFileName);
        broadcastManager.sendBroadcast(toSend);

      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist       = currentPlaylist;
        Playlist expandedPlaylist       = null;
        if (playlist != null) {
          String toSendPlaylistId = null;
          toSendPlaylistId = playlist.playlistId;

          // All four ids must name string arrays; a missing extra leaves 0, which getStringArray
          // rejects with Resources.NotFoundException.
          int filesResId   = intent.getIntExtra(PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID",   0);
          int titlesResId  = intent.getIntExtra(PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID",  0);
          int descResId    = intent.getIntExtra(PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",    0);
          int typesResId   = intent.getIntExtra(PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID",   0);
          String playlistFileName = intent.getStringExtra(PACKAGE_NAME + "PlaylistManager.extra.FILENAME");

          boolean saveAfterExpanding = false;
          // A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(playlistFileName) && intent.getBooleanExtra(PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
            saveAfterExpanding = true;
          }

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toSendPlaylistId);
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expand runs, so that onStartCommand and onDestroy can
              // cancel it.
              expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
              if (expander != null) {
                String[] files        = resources.getStringArray(filesResId);
                String[] titles       = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descResId);
                String[] trackTypes   = resources.getStringArray(typesResId);

                // The expanded playlist inherits the source playlist's base URL, album, artist and
                // image.
                expander.baseUrl = playlist.baseUrl;
                expander.album = playlist.album;
                expander.artist = playlist.artist;
                expander.imageUrl = playlist.imageUrl;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // stop if the expansion was cancelled
          if ((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toSendPlaylistId);
            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // The expanded playlist replaces currentPlaylist, and AudioService is told before
            // PLAYLIST_EXPANDED goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            playlist = expandedPlaylist;

            if (expandedPlaylist != null) {
              Intent toSend = new Intent();
              toSend.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              toSend.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              toSend.putExtra(PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
              broadcastManager.sendBroadcast(toSend);
            }

            // With a save requested, the status goes from EXPANDED through SAVING to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, playlistFileName);
              return;
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, toSendPlaylistId);
          }
        } else {
          // With no current playlist to expand, the error broadcast carries neither a file name
          // nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

        setStatus(PlaylistStatus.SAVING);
        String playlistFileName = intent.getStringExtra(PACKAGE_NAME + "PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds, so a LOAD or EXPAND must have set it first.
        savePlaylist(currentPlaylist, playlistFileName);

      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
        cancelled = true;

        if (loader != null) {
          // marks the file task as cancelled
          loader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // Asks the service to stop, which leads to onDestroy; the CANCEL intent is still passed to
        // super below.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
