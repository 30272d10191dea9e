/*
 * Keeps the audio cache map for the chosen cache file and coordinates the services that load,
 * save, update and fill it. Requests go out as intents to AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater and FileDownloader. Their results return as local broadcasts to four inner
 * receivers, which update the map and re-announce events under this service's ACTION_ constants. A
 * static registry keyed by file name holds the map objects passed between these services. Started
 * downloads are counted: the service enters the foreground for them and, when the count returns to
 * zero, saves a changed map and leaves it.
 */
package com.teldeto.btsnewsongsfakelove;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves clients both by binding (onBind hands out a LocalBinder) and by start commands. The
 * AudioCacheController methods below act on the map in cache, and most of them do nothing or
 * return a neutral value once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Handles the loader's results for two kinds of request: a normal load started by startLoad
     * for the current file, and a merge-and-delete load started by requestMerge. The two are told
     * apart by EXTRA_MERGE_AND_DELETE on the incoming broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.teldeto.btsnewsongsfakelove.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A LOADED broadcast without a file name is dropped in both modes.
                if (filename != null && filename.length() > 0)
                {
                    // requestMerge is the only code here that sets this flag on a loader intent;
                    // startLoad leaves it out, so the default false selects the normal path.
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete)
                    {
                        // Merge the current cache into the loaded one, then delete the loaded file.
                        if (!filename.equals(currentFileName))
                        {
                            // The merged file's map is taken from the shared registry under its
                            // own name. When nothing is registered there, the broadcast changes
                            // nothing and nothing is announced.
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null)
                            {
                                // Point the adopted map's callbacks at this service, or deletes
                                // and status changes on it would go unreported and would not mark
                                // the cache as changed.
                                loadedCache.deleteCallback = deleteCallback;
                                loadedCache.statusListener = statusListener;
                                // cache is null after onDestroy, and a map should not be merged
                                // into itself, so both cases skip the merge and just adopt the
                                // loaded map.
                                if (loadedCache != cache && cache != null)
                                {
                                    loadedCache.merge(cache);
                                }
                                // From here the loaded map, now holding both sets of entries, is
                                // the current map and is registered under the current file's name,
                                // so a later save writes the combined entries into the current
                                // file.
                                cache = loadedCache;
                                putCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged file is deleted there on a
                                // background task whose result is ignored.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                        {
                                            @Override
                                            public void onDeleteFinished(boolean success)
                                            {
                                                // Nothing to do once the merged file is gone.
                                            }
                                        }).execute(new String[]{path});
                                }

                                // The flag is set after a successful merge as well as on
                                // FILE_NOT_FOUND, so requestMerge skips this file name from then
                                // on. Its registry entry is dropped because the entries now live
                                // under the current file.
                                markNotFound(AudioCacheService.this, filename);
                                removeCache(filename);
                                // Stamping the time makes hasChangedSinceSave true, so the next
                                // saveCacheIfChanged writes the merged entries to the current
                                // file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        // A normal load is accepted only if its file is still the current one. A
                        // load for a file the user has since switched away from is ignored here.
                        if (filename.equals(currentFileName))
                        {
                            // With createNew set, setCurrentFile finds the loader's map in the
                            // registry and merges into it any entries added to the in-memory map
                            // while loading. If nothing were registered, its startLoad call would
                            // return early because loadingFile still names this file, so clearing
                            // loadingFile comes last in this block.
                            setCurrentFile(filename, true);
                            boolean hasQueued = filename.equals(queuedFileName);
                            if (hasQueued)
                            {
                                queuedFileName = "";
                            }
                            // The load counts as a change, so entries merged in above are written
                            // by the next saveCacheIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.teldeto.btsnewsongsfakelove.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only a cancellation for the file in loadingFile is reported. Merge loads never
                // set loadingFile, so their cancellations pass without a broadcast.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.teldeto.btsnewsongsfakelove.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge file is recorded so that requestMerge skips it from now on. A
                // missing normal file is reported as a generic error only if it is the one being
                // loaded.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
            else if ("com.teldeto.btsnewsongsfakelove.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean fromMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Errors from merge loads are not reported. An error for the file in loadingFile
                // becomes a generic ACTION_ERROR and frees loadingFile for a new load.
                if (!fromMerge && filename != null && filename.equals(loadingFile))
                {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the saver's three outcomes alike apart from what is announced. Each clears
     * savingFile when the broadcast names the file being saved, then starts a queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.teldeto.btsnewsongsfakelove.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile))
                {
                    // Recording the save time makes hasChangedSinceSave false until the next
                    // status change or load. Example: lastChangeTime 5000 and a save confirmed at
                    // 6000 gives 5000 > 6000, false, so saveCacheIfChanged does nothing.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    // A queued file is loaded only once the save in flight has ended, whatever its
                    // outcome.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.teldeto.btsnewsongsfakelove.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.teldeto.btsnewsongsfakelove.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile))
                {
                    broadcastGenericError();
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks downloads by URL. EXTRA_AUDIO_CACHE_FILENAME names the cache file that was current
     * when downloadWithOptions started the download. isCurrent compares it with the file current
     * now, and a URL already in the current map is accepted even when the names differ.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrent = filename != null && filename.equals(currentFileName);

            if ("com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Events for URLs that belong neither to the current file nor to the current map
                // are ignored by every branch except the hand-off to the updater on DOWNLOADED.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // pendingUrls is a set, so a repeated DOWNLOADING event for one URL adds it
                    // only once.
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // isInCache and downloadWithOptions test the downloaded flag, which is kept
                    // apart from the state.
                    cache.setDownloaded(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean willFinishAll = false;

                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        // The PendingIntent given to downloadWithOptions is fired once the file is
                        // on disk. A cancelled PendingIntent throws CanceledException, which is
                        // caught so the rest of the bookkeeping still runs.
                        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Only a download for the current file or one still in pendingUrls lowers
                    // activeDownloads.
                    if (isCurrent || isPending(fromUri))
                    {
                        willFinishAll = true;
                    }
                    // An emptied set goes back to null; addPendingUrl recreates it, and isPending
                    // treats null as nothing pending.
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // When the last counted download ends, the count is clamped at zero, unsaved
                    // changes are written and stopForeground(true) removes the progress
                    // notification. Example: two downloads give a count of 2; the first end leaves
                    // 1 and the service stays in the foreground, the second reaches 0 and triggers
                    // the save.
                    if (willFinishAll)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download started under a different cache file is handed to AudioCacheUpdater
                // with that file name, the URL as EXTRA_KEY and the path as EXTRA_PATH. The
                // updater's SAVED, CANCELLED and ERROR broadcasts are handled by
                // AudioCacheUpdaterReceiver.
                if (!isCurrent)
                {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // All three values must be non-empty; if any is missing, no updater request is
                    // made.
                    if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty())
                    {
                        // Let the updater record the download in the cache file it belongs to.
                        final Intent updaterIntent = new Intent("com.teldeto.btsnewsongsfakelove.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                        {
                            // The downloader's extras are copied first, including EXTRA_AUTOPLAY
                            // and EXTRA_AUTOPLAY_INTENT. The three explicit extras are put
                            // afterwards, so they win over copied values under the same keys.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updaterIntent.putExtra(EXTRA_KEY, fromUri);
                        updaterIntent.putExtra(EXTRA_PATH, toPath);

                        // ContextCompat calls startForegroundService on Android O and later and
                        // startService on earlier versions.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // Progress only updates the notification; it changes no cache state and no counts.
            if ("com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The notification shows only the last path component. Example: "/a/b/x.mp3"
                    // splits at the last '/' to "x.mp3"; "C:\a\b.mp3" has no '/', so the last '\'
                    // gives "b.mp3"; a name with neither separator is shown whole.
                    String toFile = "";
                    if (toPath != null)
                    {
                        toFile = toPath;
                        int separator = toFile.lastIndexOf('/');
                        if (separator < 0)
                        {
                            separator = toFile.lastIndexOf('\\');
                        }
                        if (separator >= 0)
                        {
                            toFile = toFile.substring(separator + 1);
                        }
                    }

                    // The byte counts are narrowed to int, so they are exact only while a file's
                    // size fits in an int; with both extras missing, max and progress are 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFile)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Using the same id that downloadWithOptions passes to startForeground
                    // replaces the foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download gets the CANCELLED state and the same count handling as a
            // finished one, but sends no ACTION_ broadcast of its own here.
            if ("com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrent || isPending(fromUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A supplied message travels in EXTRA_ERROR_MESSAGE, beside the URL in
                    // EXTRA_FILE. Without one, the generic error (empty EXTRA_FILE) is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        // Built with the same action, category and extras that
                        // broadcastErrorMessage uses.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastGenericError();
                    }

                    // As with cancellation, a failed download that was counted lowers
                    // activeDownloads, and the last one to end saves and leaves the foreground.
                    if (isCurrent || isPending(fromUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads handed off because they belonged to another
     * cache file; EXTRA_KEY carries the URL. A URL is still in pendingUrls here only if the
     * DOWNLOADED handler skipped its bookkeeping, which happens when the URL is absent from the
     * current map. So the two paths do not both lower the count for one URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.teldeto.btsnewsongsfakelove.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    final String toPath = intent.getStringExtra(EXTRA_PATH);
                    // The autoplay extras are read from the updater's broadcast; a cancelled
                    // PendingIntent is ignored.
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // ACTION_DOWNLOADED is sent whether or not the URL was pending, but only a
                    // pending URL lowers the count and may end the foreground state.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }

            // A cancelled or failed update announces nothing. It only settles the count for a URL
            // still pending, so the service can leave the foreground.
            if ("com.teldeto.btsnewsongsfakelove.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.teldeto.btsnewsongsfakelove.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Start-command actions handled by onStartCommand; ACTION_SET_ITEM is accepted but does
     * nothing. ACTION_ALREADY_IN_CACHE and ACTION_DELETED, listed among them, are only sent as
     * broadcasts by this class.
     */
    public static final String ACTION_START = "com.teldeto.btsnewsongsfakelove.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.teldeto.btsnewsongsfakelove.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.teldeto.btsnewsongsfakelove.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "com.teldeto.btsnewsongsfakelove.AudioCache.action.DOWNLOAD";
    public static final String ACTION_ALREADY_IN_CACHE = "com.teldeto.btsnewsongsfakelove.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETE = "com.teldeto.btsnewsongsfakelove.AudioCache.action.DELETE";
    public static final String ACTION_DELETED = "com.teldeto.btsnewsongsfakelove.AudioCache.broadcast.DELETED";
    public static final String ACTION_SET_ITEM = "com.teldeto.btsnewsongsfakelove.AudioCache.action.SET_ITEM";

    /**
     * Broadcasts this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT, so
     * only receivers registered in this process with a matching filter get them.
     */
    public static final String ACTION_LOADED = "com.teldeto.btsnewsongsfakelove.AudioCache.broadcast.LOADED";
    public static final String ACTION_CANCELLED = "com.teldeto.btsnewsongsfakelove.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_DOWNLOADED = "com.teldeto.btsnewsongsfakelove.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_SAVED = "com.teldeto.btsnewsongsfakelove.AudioCache.broadcast.SAVED";
    public static final String ACTION_DOWNLOADING = "com.teldeto.btsnewsongsfakelove.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_ERROR = "com.teldeto.btsnewsongsfakelove.AudioCache.broadcast.ERROR";
    public static final String ACTION_STATUS_CHANGE = "com.teldeto.btsnewsongsfakelove.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extras read from this service's broadcasts or supplied in start commands. EXTRA_FILE carries
     * the URL on error and status broadcasts, or an empty string for a generic error.
     */
    public static final String EXTRA_KEY = "com.teldeto.btsnewsongsfakelove.extra.KEY";
    public static final String EXTRA_FROM_URI = "com.teldeto.btsnewsongsfakelove.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.teldeto.btsnewsongsfakelove.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.teldeto.btsnewsongsfakelove.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.teldeto.btsnewsongsfakelove.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.teldeto.btsnewsongsfakelove.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.teldeto.btsnewsongsfakelove.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.teldeto.btsnewsongsfakelove.extra.FILE";
    public static final String EXTRA_STATUS = "com.teldeto.btsnewsongsfakelove.extra.STATUS";

    /**
     * Extras exchanged only with the loader, saver, downloader and updater services.
     */
    private static final String EXTRA_FILENAME = "com.teldeto.btsnewsongsfakelove.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.teldeto.btsnewsongsfakelove.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PATH = "com.teldeto.btsnewsongsfakelove.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.teldeto.btsnewsongsfakelove.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.teldeto.btsnewsongsfakelove.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_PROGRESS_BYTES = "com.teldeto.btsnewsongsfakelove.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.teldeto.btsnewsongsfakelove.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.teldeto.btsnewsongsfakelove.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.teldeto.btsnewsongsfakelove.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.teldeto.btsnewsongsfakelove.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Channel used for the download progress notification on Android O and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Private preferences file holding one "notfound_" flag per cache file name that requestMerge
     * should no longer try.
     */
    private static final String AUDIO_CACHE_PREFS = "AudioCacheService";

    // Cache maps shared with the loader, saver and updater services, keyed by file name.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers a map under a file name, or removes the entry when the map is null; an empty or
     * null name is ignored. The registry is created on first use as a ConcurrentHashMap, which
     * rejects null values, so a null map takes the remove path.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null)
        {
            if (cache != null)
            {
                cacheMaps.put(filename, cache);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name or when nothing has been registered under it.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return null;
        }
        if (cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Used after a merge so the merged file's map can no longer be found by name.
     */
    private static void removeCache(String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        if (cacheMaps != null)
        {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Android creates services through a public no-argument constructor; setup happens in
     * onCreate.
     */
    public AudioCacheService()
    {
    }

    /**
     * Empty until a file is chosen. changeCacheFile treats the empty name as the first choice, and
     * saveCacheIfChanged does nothing while it is empty because startSave rejects empty names.
     */
    private String currentFileName = "";
    /**
     * Makes filename the current file. If no map is registered for it, a fresh map is registered
     * and filled by the loader; otherwise the registered map is adopted. createNew decides whether
     * the outgoing map's entries are merged into the adopted one: changeCacheFile passes true only
     * for the first file chosen, and a finished load passes true to keep entries added while
     * loading.
     */
    private void setCurrentFile(String filename, boolean createNew)
    {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null)
        {
            // Not loaded yet: create an empty map and load it from file.
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            // The empty map is registered before the load starts, so getCache finds it while
            // loading; the LOADED handler adopts whatever is registered under this name through
            // this method.
            startLoad(filename);
        }
        else
        {
            // Use the already-loaded map.
            loadedCache.deleteCallback = deleteCallback;
            loadedCache.statusListener = statusListener;
            // No merge happens when the adopted map is already the current one, as when the
            // registry still holds the map made above.
            if (createNew && cache != null && loadedCache != cache)
            {
                loadedCache.merge(cache);
            }
            cache = loadedCache;
        }
        // currentFileName changes last, after the map has been switched.
        currentFileName = filename;
    }

    /**
     * Attached to every map this service creates or adopts and detached in onDestroy. A failed
     * delete is reported through broadcastErrorMessage with the file's path in the
     * unable_to_delete_file text.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
        {
            @Override
            public void onDeleted(String key, String path, boolean success)
            {
                if (success)
                {
                    broadcastDeleted(key, path);
                }
                else
                {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * The map for currentFileName, visible within the package. It is replaced on file switches and
     * merges and set to null in onDestroy, so the controller methods test it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    private AudioCacheController.StatusListener listener;
    /**
     * Name of the file the saver is working on, or "" when none; startSave ignores a second
     * request for the same file until a saver broadcast clears it. It holds null until onCreate
     * registers the saver receiver.
     */
    private String savingFile;
    /**
     * Same rule for the loader: startLoad skips a file already being loaded, and the loader
     * receiver clears the name when a matching result arrives.
     */
    private String loadingFile;
    /**
     * A file to load once the save in flight ends; startLoad clears it when it starts that file.
     */
    private String queuedFileName = "";
    /**
     * URLs this service counts as in flight; null rather than empty when there are none.
     */
    private Set<String> pendingUrls;
    /**
     * Number of started downloads not yet ended; the service stays in the foreground while it is
     * above zero, and every decrement is clamped at zero.
     */
    private int activeDownloads;
    /**
     * Dirty check: lastChangeTime moves on status changes and loads, lastSavedTime on a confirmed
     * save.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * Refuses an empty name, a null map, or a file already being saved; a refused request is not
     * retried. The map is registered under the name before the saver starts, because the saver
     * intent carries only EXTRA_FILENAME.
     */
    private void startSave(String filename, @SuppressWarnings("TypeMayBeWeakened") AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        if (cache == null)
        {
            return;
        }
        if (filename.equals(savingFile))
        {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader unless this file is already loading; the result arrives at
     * AudioCacheLoaderReceiver. Unlike startSave it uses startService rather than a foreground
     * start.
     */
    final void startLoad(String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        if (filename.equals(loadingFile))
        {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFileName))
        {
            queuedFileName = "";
        }
    }

    /**
     * Each broadcast helper needs broadcastManager, so these work only after onCreate has run.
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);

    }
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The deleted URL and path reuse the FROM_URI and TO_PATH extras.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both normal loads and merges; after a merge, EXTRA_FILENAME names the merged file,
     * not the current one.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater: a change and a save in the same millisecond count as saved, and with both
     * times at zero after creation nothing counts as changed.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSavedTime;
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message; the file extra carries the URL the error is about.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Error without a message: receivers see an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastGenericError()
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores "notfound_" plus the file name as true. apply() writes to disk in the background, and
     * later reads through the same SharedPreferences see the new value at once.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Set in onCreate and used by every broadcast and receiver registration.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each build carries settings made by earlier calls unless they are
     * set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Hands bound clients this instance through LocalBinder; each call creates a new binder
     * object.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * broadcastManager is set first because the receiver registrations below use it.
     * AudioCacheMap.directory is a static value shared by all maps, pointing at "audio" inside the
     * app cache directory.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel has low importance, no lights, vibration or badge, and is hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the channel for notifications if it doesn't already exist.
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared AudioCacheMap.EMPTY instance is replaced with a fresh map
        // before the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered only while its field is null. Registering the saver and
        // loader receivers also turns savingFile and loadingFile from null into "".
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.teldeto.btsnewsongsfakelove.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.teldeto.btsnewsongsfakelove.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.teldeto.btsnewsongsfakelove.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }

        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.teldeto.btsnewsongsfakelove.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.teldeto.btsnewsongsfakelove.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.teldeto.btsnewsongsfakelove.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }

        }

        // Registers for the updater's results for downloads finished under another cache file.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.teldeto.btsnewsongsfakelove.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.teldeto.btsnewsongsfakelove.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Creates the builder on first use with the downloading title, the system download icon, no
     * timestamp and the ongoing flag; setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Receivers are unregistered first so no event reaches the map after it is released.
     * savingFile is reset before saveCacheIfChanged, so a save in flight for the current file does
     * not block this final one. startSave registers the map, so it remains in the registry after
     * cache is set to null.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the changes if anything changed that wasn't already saved.
        saveCacheIfChanged();
        // Detaching the callbacks stops the map, which stays in the registry, from calling into
        // this destroyed service.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Creates the set on first use; ArraySet ignores a URL already present.
     */
    private void addPendingUrl(String url)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * False when the set is null or the URL is null.
     */
    final boolean isPending(String url)
    {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }

    /**
     * Dispatches start commands by action; an action not listed here is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
            // Starting the service is all this action does.
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // Without a file name the current file is saved; with neither, startSave ignores the
            // request. With EXTRA_ONLY_IF_CHANGED set, the save happens only if
            // hasChangedSinceSave, e.g. lastChangeTime 2000 after lastSavedTime 1500.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Same fallback: no name loads the current file again.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }
            startLoad(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // Not handled.
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // Passes the download options through; the boolean result of downloadWithOptions is
            // not sent back to whoever started the command.
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadWithOptions(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            // The URL to delete comes in EXTRA_FROM_URI, the same extra the download action uses.
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(key);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current file's map only when it changed since the last confirmed save; nothing
     * happens while no file is chosen.
     */
    private void saveCacheIfChanged()
    {
        if (hasChangedSinceSave())
        {
            final String filename = currentFileName;
            long now = System.currentTimeMillis();
            startSave(filename, cache);
        }
    }

    /**
     * Saves the current map under the given name without checking for changes.
     */
    private void saveCache(String filename)
    {
        startSave(filename, cache);
    }

    /**
     * Switches the current cache file. The same name does nothing. The first file chosen is
     * adopted with the entries made before any file was set merged into it. Otherwise the outgoing
     * map is registered and saved under its own name, and the new file is adopted without merging.
     * With cache null, no save is attempted and the switch still happens.
     */
    public final void changeCacheFile(String filename)
    {
        if (filename.length() <= 0)
        {
            return;
        }
        if (cache != null)
        {
            if (filename.equals(currentFileName))
            {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0)
            {
                setCurrentFile(filename, true);
                return;
            }
            // Save the current file before switching.
            AudioCacheService.putCache(currentFileName, cache);
            // Saved without checking hasChangedSinceSave.
            saveCache(currentFileName);
        }
        setCurrentFile(filename, false);
    }

    /**
     * Asks the loader to read another cache file, into which the LOADED merge branch folds the
     * current entries. The request is skipped for the current file and for a name whose
     * "notfound_" flag is set, which happens after a missing file and after a completed merge.
     * Requests are not tracked here, so repeated calls before one finishes start repeated loads.
     */
    public final void requestMerge(String filename)
    {
        if (filename.length() <= 0)
        {
            return;
        }
        boolean alreadyNotFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_PREFS, MODE_PRIVATE);
            if (prefs != null)
            {
                alreadyNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (!alreadyNotFound)
        {
            if (!filename.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * A plain download: no overwrite, no autoplay, no PendingIntent.
     */
    @Override
    public final boolean download(String url)
    {
        return downloadWithOptions(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or a new download was
     * started; false when there is no map, the URL is empty, or CacheSettings forbids the cache.
     * Example: a URL marked downloaded whose file still exists is set to READY and announced with
     * ACTION_ALREADY_IN_CACHE without starting the downloader; if the file is gone, a new download
     * starts instead.
     */
    @Override
    public final boolean downloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        if (isPending(url))
        {
            // If already pending then report as successful.
            return true;
        }
        if (cache != null && url != null && url.length() > 0)
        {
            // With overwrite set this shortcut is skipped and the file is downloaded again.
            if (!overwrite && cache.isDownloaded(url))
            {
                String path = cache.getPath(url);
                if (new File(path).exists())
                {
                    cache.setState(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, url);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.canUseCache())
            {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a download that is started is counted, as only it sends an end event,
                // which lowers the count again. The count rises before the service enters the
                // foreground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cache.setState(url, CacheItem.CacheState.QUEUED);
                final File dir = new File(cache.getDirectory());
                // mkdirs returns false when the directory already exists; its result is not
                // needed.
                dir.mkdirs();
                // The name is stored in the map before getPath is called, so the path sent to the
                // downloader reflects it.
                String filename = cache.makeFilename(url);
                cache.setFilename(url, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                String path = cache.getPath(url);
                intent.putExtra(EXTRA_TO_PATH, path);
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current file name is sent along; the receiver compares this extra on
                // downloader broadcasts with currentFileName to route the result into the current
                // map or to the updater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null)
                {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

                startService(intent);
                // The URL joins pendingUrls after the start, so later calls for it return true
                // early until an end event removes it.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a queued or running download is cancelled. activeDownloads is lowered later, when a
     * CANCELLED broadcast reaches FileDownloaderReceiver, not here.
     */
    @Override
    public final void cancelDownload(String url)
    {
        if (cache == null || url == null || url.length() <= 0)
        {
            return;
        }
        CacheItem.CacheState state = cache.getState(url);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("com.teldeto.btsnewsongsfakelove.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the URL is empty, CacheSettings forbids the cache, or
     * the URL is not marked downloaded. Otherwise it returns true: an existing file is deleted on
     * a background task and the map is updated when that finishes; a file already gone is unmarked
     * at once; an empty path leaves the entry unchanged.
     */
    @Override
    public final boolean deleteCached(final String url)
    {
        if (cache == null || url == null || url.length() <= 0)
        {
            return false;
        }
        if (CacheSettings.canUseCache() && cache.isDownloaded(url))
        {
            final String path = cache.getPath(url);
            if (path != null && path.length() > 0)
            {
                final File file = new File(path);
                if (file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                    {
                        @Override
                        public void onDeleteFinished(boolean success)
                        {
                            // A service destroyed meanwhile has let its cache go.
                            if (cache == null) return;
                            if (success)
                            {
                                cache.setDownloaded(url, false);
                                cache.setState(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            }
                            else
                            {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                else
                {
                    cache.setDownloaded(url, false);
                    cache.setState(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() once the map has been released.
     */
    @Override
    public final CacheItem getItem(String url)
    {
        if (cache != null)
        {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * Whether the map has an entry for the URL at all, downloaded or not; isInCache below checks
     * the downloaded flag instead.
     */
    @Override
    public final boolean isCached(String url)
    {
        if (cache != null)
        {
            return cache.hasItem(url);
        }
        return false;
    }

    @Override
    public final boolean isInCache(String url)
    {
        if (cache != null)
        {
            return cache.isDownloaded(url);
        }
        return false;
    }

    /**
     * "" rather than null when there is no map.
     */
    @Override
    public final String getCachedPath(String url)
    {
        if (cache != null)
        {
            return cache.getPath(url);
        }
        return "";
    }

    /**
     * These three setters write straight to the current map and do nothing once it is released.
     */
    @Override
    public final void updateStatus(String url, CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setState(url, state);
        }
    }

    @Override
    public final void setFlag(String url, boolean flag)
    {
        if (cache != null)
        {
            cache.setDownloaded(url, flag);
        }
    }

    @Override
    public final void updateProgress(String url, int percentComplete)
    {
        if (cache != null)
        {
            cache.setProgress(url, percentComplete);
        }
    }

    /**
     * Attached to every current map. Each change stamps lastChangeTime, which is what makes
     * hasChangedSinceSave true and lets saveCacheIfChanged write. It then sends
     * ACTION_STATUS_CHANGE with the state's name in EXTRA_STATUS and the key in EXTRA_FILE, and
     * passes the change on to listener if one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
            {
                listener.onStatusChanged(key, state);
            }
        }
    };

}
