/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, chosen by the action of each incoming intent. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, so the static helpers can ask from other components
 * whether work is in progress. Results go out as local broadcasts, and loaded or expanded
 * playlists are also handed to AudioService. The static currentPlaylist links the actions: expand
 * and save work on whatever a previous load, expand or setCurrentPlaylist stored there. Cancel
 * intents are caught in onStartCommand, which sets flags that the worker checks after each long
 * step.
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

// Utility to load, expand and save Playlist instances in a background thread.
public class Audio322187_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread through updateStatus and read by onDestroy on the main thread,
     * so it is volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced for each load or save; onStartCommand and onDestroy may set its state to CANCELLED
     * from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistFileTask playlistTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand when a cancel intent arrives; the load and expand branches check it
     * after their work.
     */
    private volatile boolean        cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * These initializers call the static getPackagePrefix declared further down, which is valid
     * because it is a method call, not a forward field read.
     */
    public static final String ACTION_LOAD =
        getPackagePrefix() + "action.LOAD";
    public static final String ACTION_SAVE =
        getPackagePrefix() + "action.SAVE";
    public static final String ACTION_EXPAND =
        getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL =
        getPackagePrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
        getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        getPackagePrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action and broadcast strings, so matching on one
     * prefix will not catch both.
     */
    public static final String EXTRA_FILENAME =
        "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
        "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RESOURCE_ID =
        "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID =
        "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
        "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
        "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file and key under which updateStatus stores the status name for readStatus to
     * read back.
     */
    private static final String SHARED_PREFS_FILENAME =
        "com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // The playlist most recently loaded or expanded.
    private static Playlist currentPlaylist;

    /**
     * The string names the worker thread; status starts as UNKNOWN in memory only, and nothing is
     * written to preferences until the first updateStatus.
     */
    public Audio322187_PlaylistManager() {
        super("Audio322187_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passing 0 as max age turns off the staleness check, because loadPlaylist compares ages only
     * when the limit is positive; an intent without this extra would get the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(
                Audio322187_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio322187_PlaylistManager.class);
        intent.putExtra(Audio322187_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio322187_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // Load the playlist and hand it to the audio service.
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Every break Start jumps past the inner return to the final return null, so cancelled,
        // failed and stale loads all yield null.
        Start:
        {
            playlistTask = new Playlist.PlaylistFileTask();
            if (playlistTask == null) {
                break Start;
            }

            Playlist playlist = null;

            try {
                // The age is measured from when the load started, not from when it finished.
                long startTime = System.currentTimeMillis();
                playlistTask.load(this, filename);

                // A failed task sets ERROR_LOADING; a cancelled one leaves the status to the
                // caller. Both fall through to the null return below.
                if (playlistTask.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistTask.isCancelled() || playlistTask.hasFailed()) {
                    break Start;
                } else {
                    // Example: startTime 1,000,000 and timestamp 400,000 give an age of 600,000
                    // ms, which is fresh under the 86,400,000 default; a negative age, meaning the
                    // data's timestamp is in the future, also counts as stale.
                    long dataTimeMillis = startTime - playlistTask.timestamp;
                    if (maxAgeMilliSecs > 0
                        && (dataTimeMillis < 0
                            || dataTimeMillis > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        break Start;
                    } else {
                        // Status is set to FRESH before AudioService is notified, so a status
                        // query made from that callback already sees FRESH.
                        playlist = playlistTask.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException f) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first or missing files would be reported as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException i) {
                i.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }

            // Still null here if either catch ran.
            return playlist;
        }

        return null;
    }

    /**
     * Uses the persisted copy rather than the field, so any component with a Context can ask
     * without the service instance; valueOf throws if the stored name no longer matches a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(
                SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusName =
                prefs.getString(PREFS_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getPackagePrefix() {
    	return "com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or null name fails at once with ERROR_SAVING and an error
     * broadcast carrying whatever filename was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
            || filename == null || filename.equals("")) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is stored before writing starts, so isSavingOrExpanding reports busy and
        // onDestroy leaves this task running.
        updateStatus(PlaylistStatus.SAVING);
        playlistTask =
            new Playlist.PlaylistFileTask(playlist);
        if (playlistTask == null) {
            return;
        }

        try {
            playlistTask.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            // On success the saved broadcast is sent and the return skips the error path below.
            Intent intent = new Intent();
            intent.setAction(
                Audio322187_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio322187_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException i) {
            i.printStackTrace();
        }

        // Reached only when save threw an IOException.
        updateStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component sees the
     * new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences(
                SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the error status first;
     * filename and id are added only when not null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(
            Audio322187_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio322187_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(Audio322187_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (id != null) {
            intent.putExtra(Audio322187_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Helper methods to determine if the manager is busy.
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read preferences, so they reflect the last status any run stored, including one
     * left behind if the process ended mid-task.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Make the best effort to stop async processing previously started.
        // Note that no attempt is made to delete a partially saved playlist.
        if (status != PlaylistStatus.SAVING) {
            // Only tasks that are pending or running are marked, so a finished task's state is
            // left as it was.
            if (playlistTask != null && (playlistTask.isPending() || playlistTask.isRunning())) {
                playlistTask.state = Playlist.PlaylistFileTask.LoaderState.CANCELLED;
            }
        }

        // Expansion is cancelled whatever the status, unlike the file task above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so at most one
        // load, expand or save runs at once.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an invalid request goes
                // briefly through LOADING before ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Maximum age of playlist data before it is considered stale.
                long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing extra and an empty string are both rejected, so loadPlaylist never
                // gets a null or empty name.
                if (filename == null || filename.equals("")) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // This check runs after loadPlaylist, so a cancel overrides whatever status it
                // set, even if a playlist was loaded and already given to AudioService.
                if (cancelled ||
                    (playlistTask != null && playlistTask.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            Audio322187_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is updated before the broadcast, so receivers that send
                        // EXPAND or SAVE at once act on this playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(Audio322187_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio322187_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra lets receivers tell apart reasons such as STALE, NOT_FOUND
                    // and ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        Audio322187_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio322187_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio322187_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared current playlist, not from anything in the
                // intent.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept here so the cancel and error broadcasts below can name the playlist.
                String playlistId = playlist.playlistId;

                // Each resource id defaults to 0, but all four are passed to getStringArray, so
                // the intent has to carry valid array ids.
                int fileResId =
                    intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);

                int titleResId =
                    intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);

                int descriptionResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);

                int trackTypeResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty filename turns saving off here; a missing one passes this test and
                // then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding =
                    !"".equals(filename) ? intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false) : false;

                Playlist expandedPlaylist = null;

                // A cancel that came in before expansion began skips the work; expandedPlaylist
                // stays null.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander =
                            new Playlist.PlaylistExpander(
                                playlist.playlistId,
                                playlist.title);

                        if (expander != null) {
                            String[] files =
                                resources.getStringArray(fileResId);

                            String[] titles =
                                resources.getStringArray(titleResId);

                            String[] descriptions =
                                resources.getStringArray(descriptionResId);

                            String[] trackTypes =
                                resources.getStringArray(trackTypeResId);

                            // Complete building the playlist.
                            expander.artist = playlist.artist;
                            expander.genre = playlist.genre;
                            expander.album = playlist.album;
                            expander.coverArt = playlist.coverArt;

                            // expand receives the four arrays and build then produces the finished
                            // playlist.
                            expandedPlaylist =
                                expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expansion, so a cancel during expand is reported as cancelled, not
                // as an expansion error.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // AudioService gets the expanded playlist before listeners get the broadcast.
                if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            Audio322187_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing currentPlaylist means a later SAVE writes the expanded
                        // version, not the loaded one.
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(Audio322187_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this same worker thread, and its own SAVED or error result
                    // follows the expanded broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, but setting it here first covers the time
                // spent reading the extra.
                updateStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * onStartCommand runs on the main thread when an intent arrives, before it is queued, so a
     * cancel can reach work already running instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistTask != null) {
                playlistTask.state =
                    Playlist.PlaylistFileTask.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy running its own cancellation
            // pass.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
