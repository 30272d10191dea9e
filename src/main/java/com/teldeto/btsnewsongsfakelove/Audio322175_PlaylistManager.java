/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * keeps the resulting Playlist in a static field that other components read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. Each request first writes a status such as LOADING or
 * EXPANDING to a private preferences file, so readStatus and the is... helpers can report progress
 * from any context. Each request then writes a final status and sends a local broadcast carrying
 * the filename, the playlist id or the status. A CANCEL intent is acted on in onStartCommand on
 * the main thread, where it flags the running loader or expander, and the worker checks those
 * flags after loading and after expanding. Expansion works on the cached playlist, so a successful
 * load or a setCurrentPlaylist call must come first.
 */
package com.teldeto.btsnewsongsfakelove;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a Playlist on the IntentService worker thread, away from the UI thread.
 *
 * The resulting playlist is cached in the static currentPlaylist variable. The current status is kept
 * in shared preferences (see readStatus()) and results are reported by local broadcasts.
 */
public class Audio322175_PlaylistManager extends IntentService {
	  private static final String PREFIX = "com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.";
	  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	  private static final String EXTRA_FILENAME = "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILENAME";
	  private static final String EXTRA_FILES_RES_ID = "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILES_RES_ID";
	  private static final String EXTRA_TITLES_RES_ID = "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.TITLES_RES_ID";
	  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	  private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.MAX_AGE_MILLISECS";
	  private static final String EXTRA_STATUS = "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.STATUS";
	  private static final String EXTRA_PLAYLIST_ID = "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.PLAYLIST_ID";
	  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	  private static final String PLAYLIST_STATUS_FILE_NAME = "com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager";
	  private static final String KEY_FOR_STATUS = "STATUS";

	  /**
	   * Shared by every instance and by static callers; replaced only after a successful load or
	   * expansion, or through setCurrentPlaylist.
	   */
	  private static Playlist currentPlaylist = null;
	  private LocalBroadcastManager broadcastManager = null;
	  /**
	   * These fields are volatile because onStartCommand and onDestroy write them on the main
	   * thread while onHandleIntent uses them on the worker thread; status mirrors the value in
	   * preferences so broadcasts can carry it.
	   */
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  private volatile Playlist.PlaylistFileTask loader = null;
	  private volatile Playlist.PlaylistExpander expander = null;
	  private volatile boolean cancelled = false;

	  /**
	   * Creates an intent to load the playlist from the indicated file, whatever its age.
	   * 
	   * @param filename The file to load the playlist from.
	   */
	  static Intent createLoadIntent(final Context context, final String filename) {
	    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio322175_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
	    // extra gets a 24-hour limit in onHandleIntent instead.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	  }

	  /**
	   * Reads and returns a playlist from a file, or null if it is stale, missing or cannot be read.
	   */
	  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
	    // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
	    // cancelled while the read is in progress.
	    this.loader = new Playlist.PlaylistFileTask();
	    Playlist playlist = null;

	    if (this.loader != null) {
	      PlaylistStatus plstatus = null;

	      try {
	        // The time is taken before the read, so a slow read does not add to the file's
	        // computed age.
	        final long now = System.currentTimeMillis();
	        this.loader.load(this, filename);

	        // A failed read sets ERROR_LOADING. A cancelled one returns null without setting a
	        // status, so the status is whatever the caller set, LOADING on the load path.
	        if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        if (this.loader.isCancelled() || this.loader.hasFailed()) return playlist;

	        // a max age of 0 or less accepts a file of any age
	        final long ageMillis = now - this.loader.timestamp;
	        // For example, with the default limit of 86,400,000 ms and a file stamped 90,000,000
	        // ms ago, the age exceeds the limit and STALE is set; a negative age, meaning a
	        // timestamp later than now, is treated as stale too.
	        if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
	          setStatus(PlaylistStatus.STALE);
	          return null;
	        }

	        playlist = this.loader.createPlaylist(this);
	        setStatus(PlaylistStatus.FRESH);
	        // AudioService is told about the playlist here, before onHandleIntent caches it and
	        // sends the loaded broadcast.
	        AudioService.onPlaylistLoaded(playlist);
	        return playlist;
	      }
	      catch (final FileNotFoundException e) {
	        // NOT_FOUND lets receivers of the not-loaded broadcast tell a missing file apart from
	        // a read error.
	        plstatus = PlaylistStatus.NOT_FOUND;
	      }
	      catch (final IOException e) {
	        e.printStackTrace();
	        plstatus = PlaylistStatus.ERROR_LOADING;
	      }
	      setStatus(plstatus);
	    }

	    return playlist;
	  }

	  /**
	   * Returns the cached currentPlaylist. May be null.
	   */
	  static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	  }

	  /**
	   * Returns the prefix of the action and broadcast names.
	   */
	  public static String getIntentPrefix() {
	    return PREFIX;
	  }

	  /**
	   * Returns the status read from preferences.
	   */
	  static PlaylistStatus readStatus(final ContextWrapper context) {
	    PlaylistStatus plstatus = PlaylistStatus.UNKNOWN;

	    final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_STATUS_FILE_NAME, Context.MODE_PRIVATE);
	    // contains() already guarantees the key exists, so the default name is only a fallback;
	    // the stored string is the name() written by setStatus.
	    if (preferences != null && preferences.contains(KEY_FOR_STATUS)) plstatus = PlaylistStatus.valueOf(preferences.getString(KEY_FOR_STATUS, PlaylistStatus.UNKNOWN.name()));

	    return plstatus;
	  }

	  /**
	   * Returns true if a playlist expansion is in progress.
	   */
	  static boolean isExpanding(final ContextWrapper context) {
	    return readStatus(context) == PlaylistStatus.EXPANDING;
	  }

	  /**
	   * Returns true if a playlist load or expansion is in progress.
	   */
	  static boolean isLoadingOrExpanding(final ContextWrapper context) {
	    final PlaylistStatus plstatus = readStatus(context);
	    return plstatus == PlaylistStatus.LOADING || plstatus == PlaylistStatus.EXPANDING;
	  }

	  /**
	   * Returns true if a playlist save or expansion is in progress.
	   */
	  static boolean isSavingOrExpanding(final ContextWrapper context) {
	    final PlaylistStatus plstatus = readStatus(context);
	    return plstatus == PlaylistStatus.SAVING || plstatus == PlaylistStatus.EXPANDING;
	  }

	  /**
	   * Sets the cached currentPlaylist.
	   * 
	   * @param playlist The current playlist.
	   */
	  static void setCurrentPlaylist(final Playlist playlist) {
	    currentPlaylist = playlist;
	  }

	  @Override
	  public void onCreate() {
	    super.onCreate();
	    // Obtained here, before any onHandleIntent call, because every request path ends by
	    // sending a broadcast through it.
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	  }

	  @Override
	  public void onDestroy() {
	    // A loader that is saving is left to finish; only a load in progress is marked CANCELLED,
	    // and a running or pending expansion is cancelled.
	    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) this.loader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
	    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) this.expander.cancel();
	    super.onDestroy();
	  }

	  public Audio322175_PlaylistManager() {
	    super("Audio322175_PlaylistManager");
	  }

	  /**
	   * Handles the load, expand and save actions on the worker thread.
	   */
	  @Override
	  protected void onHandleIntent(final Intent intent) {
	    if (intent != null) {
	      final String action = intent.getAction();

	      if (ACTION_LOAD.equals(action)) {
	        // LOADING is written before the filename is checked, so isLoadingOrExpanding reports
	        // true for the whole request.
	        setStatus(PlaylistStatus.LOADING);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // The default of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the intent has
	        // no max-age extra; createLoadIntent always sets 0.
	        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
	        if (filename == null || "".equals(filename)) {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	          // The filename may be null here, in which case broadcastError leaves out the
	          // filename extra.
	          broadcastError(filename, null);
	          return;
	        }

	        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

	        // Any one of the three flags discards the load result, even a successful one, and
	        // currentPlaylist keeps its previous value.
	        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          broadcastError(filename, null);
	          return;
	        }

	        if (playlist != null) {
	          if (playlist != null) {
	            final Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	            // Cached before the broadcast, so receivers that call getCurrentPlaylist see the
	            // new playlist.
	            currentPlaylist = playlist;

	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
	            this.broadcastManager.sendBroadcast(broadcastIntent);
	          }
	        }
	        else {
	          final Intent broadcastIntent = new Intent();
	          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	          // The status is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
	          broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
	          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	          this.broadcastManager.sendBroadcast(broadcastIntent);
	        }
	      }
	      else if (ACTION_EXPAND.equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);

	        // Expansion works on the cached playlist; without one, it fails at once with
	        // ERROR_EXPANDING.
	        Playlist playlist = currentPlaylist;
	        if (playlist == null) {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, null);
	          return;
	        }
	        // Captured now so that error broadcasts can name the playlist after the local variable
	        // has been set to null.
	        final String originalPlaylistId = playlist.playlistId;

	        // All four resource-id extras must be set, because the default 0 is not a valid
	        // resource id and getStringArray throws Resources.NotFoundException for it.
	        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // An empty filename never saves; a null filename still honours the flag, and
	        // savePlaylist then ends with ERROR_SAVING.
	        final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	        // A cancel arrived before expansion started, so the playlist is dropped and the
	        // expander is never created.
	        if (this.cancelled) {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, playlist.playlistId);
	          playlist = null;
	        }
	        else if (playlist != null) {
	          final Resources resources = getResources();
	          if (resources != null) {
	            // Stored in a field so that onStartCommand and onDestroy can cancel it while
	            // expand runs.
	            this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
	            if (this.expander != null) {
	              final String[] files = resources.getStringArray(filesResId);
	              final String[] titles = resources.getStringArray(titlesResId);
	              final String[] descriptions = resources.getStringArray(descriptionsResId);
	              final String[] trackTypes = resources.getStringArray(trackTypesResId);
	              // copy the original playlist's data to the expander
	              this.expander.items = playlist.items;
	              this.expander.itemOrder = playlist.itemOrder;
	              this.expander.itemIndex = playlist.itemIndex;
	              this.expander.removedItems = playlist.removedItems;
	              // Only the local variable changes here; currentPlaylist still holds the original
	              // until the success branch below.
	              playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
	            }
	            else {
	              playlist = null;
	            }
	          }
	          else {
	            playlist = null;
	          }
	        }

	        // A cancel during expand discards the result, and the error carries the id captured
	        // before expansion.
	        if (this.expander != null && this.expander.isCancelled()) {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, originalPlaylistId);
	          return;
	        }

	        if (playlist != null) {
	          setStatus(PlaylistStatus.EXPANDED);
	          AudioService.onPlaylistExpanded(playlist);

	          if (playlist != null) {
	            final Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	            // Cached before the broadcast, so receivers that call getCurrentPlaylist see the
	            // expanded playlist.
	            currentPlaylist = playlist;

	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
	            this.broadcastManager.sendBroadcast(broadcastIntent);
	          }

	          // The save runs on the same worker thread after the expanded broadcast, moving the
	          // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	          if (saveAfterExpanding) {
	            savePlaylist(playlist, filename);
	          }
	        }
	        else {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, originalPlaylistId);
	        }
	      }
	      else if (ACTION_SAVE.equals(action)) {
	        // The status is set here and again inside savePlaylist; a null currentPlaylist leads
	        // to ERROR_SAVING.
	        setStatus(PlaylistStatus.SAVING);
	        final Playlist playlist = currentPlaylist;
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        savePlaylist(playlist, filename);
	      }
	      else if (ACTION_CANCEL.equals(action)) {
	        // cancelling is handled in onStartCommand
	      }
	    }
	  }

	  @Override
	  public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    // onStartCommand runs on the main thread while the worker may be inside a load or an
	    // expansion; a queued CANCEL intent would only reach onHandleIntent after the current
	    // request ends.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	      this.cancelled = true;
	      if (this.loader != null) this.loader.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
	      if (this.expander != null) this.expander.cancel();
	      stopSelf();
	    }
	    // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	  }

	  /**
	   * Writes a playlist to a file.
	   * 
	   * @param playlist The playlist to be saved.
	   * @param filename The file to save the playlist to.
	   */
	  private void savePlaylist(final Playlist playlist, final String filename) {
	    // A null playlist, or a null or empty filename, skips the write and ends with ERROR_SAVING
	    // and an error broadcast.
	    if (playlist != null && filename != null && !"".equals(filename)) {
	      setStatus(PlaylistStatus.SAVING);
	      // Replaces the loader field, so if the service is destroyed while status is SAVING,
	      // onDestroy leaves this save running.
	      this.loader = new Playlist.PlaylistFileTask(playlist);
	      if (this.loader == null) return;

	      try {
	        this.loader.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);
	        final Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        this.broadcastManager.sendBroadcast(broadcastIntent);

	        return;
	      }
	      catch (final IOException e) {
	        // After the stack trace, control falls through to ERROR_SAVING and the error broadcast
	        // below.
	        e.printStackTrace();
	      }
	    }

	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	  }

	  /**
	   * commit() writes synchronously, so a readStatus call made right after this one sees the new
	   * value.
	   */
	  private void setStatus(final PlaylistStatus plstatus) {
	    this.status = plstatus;
	    final SharedPreferences preferences = getSharedPreferences(PLAYLIST_STATUS_FILE_NAME, Context.MODE_PRIVATE);
	    if (preferences != null) {
	      final SharedPreferences.Editor editor = preferences.edit();
	      if (editor != null) {
	        editor.putString(KEY_FOR_STATUS, plstatus.name());
	        editor.commit();
	      }
	    }
	  }

	  private void broadcastError(final String fname, final String plid) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status is always included; the filename and the playlist id are added only when they
	    // are non-null.
	    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
	    if (fname != null) broadcastIntent.putExtra(EXTRA_FILENAME, fname);
	    if (plid != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plid);
	    this.broadcastManager.sendBroadcast(broadcastIntent);
	  }
	}
