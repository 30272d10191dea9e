/*
 * Holds cache state keyed by track URL and stores it as JSON. item() creates entries on demand
 * under the map's lock, so setters always have an entry, while getters never add one and fall back
 * to CacheItem.empty(). read and write convert between the map and a JSON array of objects with
 * key, state, downloaded, file and progress. merge folds another map in, and the shared directory
 * joined with an item's localName gives its file path.
 */
package com.teldeto.btsnewsongsfakelove;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache by URL: their state, downloaded flag, cached file and progress.
 * Cache files in the app's files hold it as JSON.
 */
public class AudioCacheMap {
	interface DeleteCallback {
		void onDeleted(String key, String path, boolean success);
	}

	/**	A shared placeholder, never written to.	*/
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**	The cache file that the playlist screens make current.	*/
	static final String SCREENS_FILE = "audio_cache.dat";

	/**	Where downloaded files go; the cache service sets it from its context.	*/
	static volatile String directory = "";

	DeleteCallback deleteCallback;
	/**
	 * When set, every setState call reports the key and new state on the caller's thread; when
	 * null, nobody is told.
	 */
	AudioCacheController.StatusListener statusListener;
	/**
	 * Insertion order is kept, so write emits items in the order their keys were first touched.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	AudioCacheMap(final DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**	The map of the screens' cache file, EMPTY until the cache service holds one.	*/
	static AudioCacheMap ofScreens() {
		final AudioCacheMap map = AudioCacheService.getCache(SCREENS_FILE);
		return (map != null ? map : EMPTY);
	}

	/**
	 * Lookup and insert share one lock, so two threads asking for the same new key get a single
	 * CacheItem.
	 */
	private synchronized CacheItem item(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	synchronized boolean hasItem(final String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * Never returns null and never adds an entry; a missing key yields CacheItem.empty().
	 */
	CacheItem getItem(final String key) {
		final CacheItem item;
		synchronized (this) {
			item = items.get(key);
		}
		return (item != null ? item : CacheItem.empty());
	}

	void setState(final String key, final CacheItem.CacheState state) {
		item(key).state = state;
		if (statusListener != null) statusListener.onStatusChanged(key, state);
	}

	CacheItem.CacheState getState(final String key) {
		return getItem(key).state;
	}

	void setDownloaded(final String key, final boolean downloaded) {
		item(key).flagged = downloaded;
	}

	boolean isDownloaded(final String key) {
		return getItem(key).flagged;
	}

	void setProgress(final String key, final int percent) {
		item(key).progress = percent;
	}

	void setFilename(final String key, final String filename) {
		item(key).localName = filename;
	}

	String getDirectory() {
		return directory;
	}

	/**	A file name for the URL: its hash, with the extension of its last path segment.	*/
	String makeFilename(final String key) {
		// Takes everything after the last slash; with no slash, lastIndexOf gives -1 and the whole
		// key is used.
		final String segment = key.substring(key.lastIndexOf('/') + 1);
		final int dot = segment.lastIndexOf('.');
		// Only dots, letters and digits survive. For example, the segment "song.mp3?x=1" gives
		// ".mp3x1", and "track" gives no extension.
		final String extension = (dot >= 0 ? segment.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "");
		// %08x pads the hash to eight hex digits, and a negative hash prints in unsigned form. For
		// example, -1 becomes "ffffffff", so names are always eight hex digits plus the extension.
		return String.format("%08x", key.hashCode()) + extension;
	}

	/**	The path of the cached file, null when the item has none.	*/
	String getPath(final String key) {
		final String name = getItem(key).localName;
		// Joined with the shared directory at call time, so a later change of directory changes
		// the returned path.
		return (name != null ? new File(directory, name).getPath() : null);
	}

	/**	Adds the other map's items that this one lacks, and the downloads this one lacks.	*/
	void merge(final AudioCacheMap other) {
		final CacheItem[] others;
		// Only the snapshot is taken under other's lock, so this map's lock is never requested
		// while other's is held.
		synchronized (other) {
			others = other.items.values().toArray(new CacheItem[0]);
		}
		for (CacheItem theirs : others) {
			final CacheItem ours = item(theirs.key);
			// Ours is overwritten when it is blank (state NONE and not flagged), or when theirs is
			// flagged and ours is not. An unflagged item of ours with a non-NONE state therefore
			// takes a flagged one of theirs, while two flagged items keep ours.
			if (!hasItemWithState(ours) || (theirs.flagged && !ours.flagged)) {
				ours.flagged = theirs.flagged;
				ours.localName = theirs.localName;
				ours.progress = theirs.progress;
				ours.state = theirs.state;
			}
		}
	}

	private static boolean hasItemWithState(final CacheItem item) {
		return item.state != CacheItem.CacheState.NONE || item.flagged;
	}

	/**	Reads a cache file from the app's files; throws FileNotFoundException for a missing one.	*/
	static AudioCacheMap read(final Context context, final String filename) throws IOException {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			final byte[] buffer = new byte[8192];
			// The whole file is buffered before parsing begins.
			for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
		}
		try {
			final AudioCacheMap map = new AudioCacheMap(null);
			final JSONArray list = new JSONArray(data.toString("UTF-8"));
			for (int i = 0; i < list.length(); i++) {
				final JSONObject json = list.getJSONObject(i);
				final CacheItem item = map.item(json.getString("key"));
				// An unknown state name makes valueOf throw IllegalArgumentException, which is
				// rethrown as IOException below, so one bad entry rejects the whole file.
				item.state = CacheItem.CacheState.valueOf(json.getString("state"));
				item.flagged = json.getBoolean("downloaded");
				// file and progress are optional: a missing file leaves localName null, and a
				// missing progress reads as 0.
				item.localName = json.optString("file", null);
				item.progress = json.optInt("progress");
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad cache file " + filename, e);
		}
	}

	/**	Writes the map to a cache file in the app's files.	*/
	void write(final Context context, final String filename) throws IOException {
		final JSONArray list = new JSONArray();
		try {
			synchronized (this) {
				for (CacheItem item : items.values()) {
					// A null localName makes put drop the file key, which read turns back into
					// null.
					list.put(new JSONObject().put("key", item.key).put("state", item.state.name())
							.put("downloaded", item.flagged).put("file", item.localName).put("progress", item.progress));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// The JSON is built before the file is opened, so a JSON failure never truncates the
		// existing file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(list.toString().getBytes("UTF-8"));
		}
	}
}
