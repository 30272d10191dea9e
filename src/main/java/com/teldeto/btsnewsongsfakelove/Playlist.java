/*
 * Holds a playlist's descriptive fields, its AudioItems and the queue position, and works out next
 * and previous from the shuffle and repeat modes. itemIndex and itemOrder are the shared state
 * that every navigation call reads and writes. PlaylistFileTask saves and restores the whole
 * object as JSON in a private app file. PlaylistExpander builds a new one from resource string
 * arrays, fetching RSS feeds in place of feed entries, and copies its fields into a Playlist
 * through build().
 */
package com.teldeto.btsnewsongsfakelove;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of a playlist and its play queue: the current item, the shuffle order and the
 * shuffle and repeat modes.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistUpdate { AUTOMATIC }

	/**	MANUAL is the user's next; TRACK_ENDED is the end of a track, which keeps repeating one track.	*/
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	String playlistId;
	String title;
	String storageKey;
	/**	The assets folder that the "asset" items' uris are relative to.	*/
	String folder;
	String baseUrl;
	String album;
	String artist;
	String imageUrl;
	String genre;
	String coverArt;
	PlaylistUpdate updateMode = PlaylistUpdate.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**	The state of the service that plays this playlist, for its rows.	*/
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/**	The shuffled play order: indices into items.	*/
	ArrayList<Integer> itemOrder = new ArrayList<Integer>();
	/**	The index in items of the current item, -1 for none.	*/
	int itemIndex = -1;
	ArrayList<AudioItem> removedItems = new ArrayList<AudioItem>();

	/**	True when any track of the arrays is a podcast feed, which only the playlist manager expands.	*/
	static boolean requiresExpansion(final Context context, final int typesArrayRes, final int filesArrayRes) {
		final String[] types = context.getResources().getStringArray(typesArrayRes);
		final String[] files = context.getResources().getStringArray(filesArrayRes);
		// Stops at the shorter of the two arrays; only the types are inspected.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TYPE_FEED.equals(types[i])) return true;
		}
		return false;
	}

	/**
	 * Marks the start of a hand-over of a new list to the playing service. Both lists are only
	 * touched on the main thread, so the queue needs no preparation.
	 */
	static void beginSync() {
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * An out-of-range index, including -1 for no current item, gives null instead of throwing.
	 */
	AudioItem itemAt(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String uriAt(final int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * Turns a stale itemIndex, such as one left past the end after items shrank, into -1.
	 */
	int currentIndex() {
		return isValidIndex(itemIndex) ? itemIndex : -1;
	}

	AudioItem currentItem() {
		return itemAt(itemIndex);
	}

	/**
	 * The index is stored unchecked; readers go through isValidIndex, so an out-of-range value
	 * acts as no current item.
	 */
	void setCurrentIndex(final int index) {
		itemIndex = index;
	}

	boolean isPlayingIndex(final int index) {
		return isValidIndex(index) && index == itemIndex;
	}

	/**
	 * Matches by identity, not equals, so an equal but distinct item is not found.
	 */
	int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) return i;
		}
		return -1;
	}

	/**
	 * A null uri never matches; when several items share a uri, the first index is returned.
	 */
	int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	/**	True for the same playlist (the same id), whatever its contents.	*/
	boolean isSameAs(final Playlist other) {
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/**	True when both queue the same tracks in the same order.	*/
	boolean isSameQueue(final Playlist other) {
		// Play orders are compared before tracks; in shuffle mode, order() may reshuffle either
		// playlist as a side effect.
		if (other == null || other.items.size() != items.size() || !order().equals(other.order())) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) return false;
		}
		return true;
	}

	/**	Draws a new play order, with the current item first.	*/
	void reshuffle() {
		// Collects the indices other than itemIndex, shuffles them, then puts itemIndex in front.
		// With 4 items and itemIndex 2, the result could be [2, 3, 0, 1]. With no valid current
		// item, all indices are shuffled.
		itemOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != itemIndex) itemOrder.add(i);
		}
		Collections.shuffle(itemOrder);
		if (isValidIndex(itemIndex)) itemOrder.add(0, itemIndex);
	}

	/**	The play order: the list's, or shuffling, the drawn one, drawn first when none covers the items.	*/
	private ArrayList<Integer> order() {
		// An order whose size differs from items, for example after items were added, is redrawn
		// before use.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (itemOrder.size() != items.size()) reshuffle();
			return itemOrder;
		}
		// The sequential order is rebuilt on each call as 0..size-1 and is never stored in
		// itemOrder.
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) order.add(i);
		return order;
	}

	/**	Moves to the next item as the modes say; returns its index, or -1 past the end.	*/
	int advance(final AdvanceReason reason) {
		if (items.isEmpty()) return -1;
		// Repeating one track holds only on the track's natural end; a MANUAL next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(itemIndex)) return itemIndex;
		final ArrayList<Integer> order = order();
		// indexOf gives -1 when itemIndex is not in the order, so position 0 starts from the first
		// item.
		int position = order.indexOf(itemIndex) + 1;
		// Past the end, OFF stops, while ONE_TRACK and ALL_TRACKS wrap to the start. With order
		// [0,1,2] and itemIndex 2, OFF returns -1 and leaves itemIndex at 2, while ALL_TRACKS
		// returns 0.
		if (position >= order.size()) {
			if (repeatMode == RepeatMode.OFF) return -1;
			position = 0;
		}
		itemIndex = order.get(position);
		return itemIndex;
	}

	/**	Moves to the previous item (the last one, repeating all, from the first); returns its index.	*/
	int previous() {
		if (items.isEmpty()) return -1;
		final ArrayList<Integer> order = order();
		// If itemIndex is missing from the order, indexOf gives -1, so the position is -2 and is
		// clamped below.
		int position = order.indexOf(itemIndex) - 1;
		// Before the first item, only ALL_TRACKS wraps to the last one; otherwise the first item
		// stays current. For example, order [0,1,2] at 0 returns 0.
		if (position < 0) position = (repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0);
		itemIndex = order.get(position);
		return itemIndex;
	}

	/**
	 * updateMode, playerState and removedItems are not written, so fromJson leaves them at their
	 * defaults. put leaves out null fields, and optString(..., null) reads them back as null.
	 */
	private JSONObject toJson() throws JSONException {
		final JSONArray list = new JSONArray();
		for (AudioItem item : items) list.put(item.toJson());
		return new JSONObject().put("playlistId", playlistId).put("title", title).put("storageKey", storageKey)
				.put("folder", folder).put("baseUrl", baseUrl).put("album", album).put("artist", artist)
				.put("imageUrl", imageUrl).put("genre", genre).put("coverArt", coverArt)
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("items", list).put("itemOrder", new JSONArray(itemOrder)).put("itemIndex", itemIndex);
	}

	private static Playlist fromJson(final JSONObject json) throws JSONException {
		final Playlist playlist = new Playlist();
		playlist.playlistId = json.optString("playlistId", null);
		playlist.title = json.optString("title", null);
		playlist.storageKey = json.optString("storageKey", null);
		playlist.folder = json.optString("folder", null);
		playlist.baseUrl = json.optString("baseUrl", null);
		playlist.album = json.optString("album", null);
		playlist.artist = json.optString("artist", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.genre = json.optString("genre", null);
		playlist.coverArt = json.optString("coverArt", null);
		// getString, getJSONArray and getInt throw JSONException when their key is missing, unlike
		// the optString fields above.
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		final JSONArray list = json.getJSONArray("items");
		for (int i = 0; i < list.length(); i++) playlist.items.add(AudioItem.fromJson(list.getJSONObject(i)));
		final JSONArray order = json.getJSONArray("itemOrder");
		for (int i = 0; i < order.length(); i++) playlist.itemOrder.add(order.getInt(i));
		// itemIndex is restored as saved, without checking it against items.
		playlist.itemIndex = json.getInt("itemIndex");
		return playlist;
	}

	private static byte[] readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Reads or writes a playlist file in the app's files, with the time it was saved. Runs on the
	 * caller's thread; another thread cancels it by setting state to CANCELLED.
	 */
	public static class PlaylistFileTask {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * volatile so that a cancel set by another thread is seen by start, finish and load's
		 * isCancelled check.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/**	When the file was saved, in epoch milliseconds.	*/
		long timestamp;
		private Playlist playlist;

		PlaylistFileTask() {
		}

		PlaylistFileTask(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**	Throws FileNotFoundException for a missing file.	*/
		void load(final Context context, final String filename) throws IOException {
			// A task cancelled before it starts does nothing and stays CANCELLED.
			if (!start()) return;
			final byte[] data;
			try (InputStream in = context.openFileInput(filename)) {
				data = readAll(in);
			} catch (IOException e) {
				// Read errors set FAILED before being rethrown, so a caller catching the exception
				// sees the final state.
				finish(LoaderState.FAILED);
				throw e;
			}
			// A cancel during the read skips parsing, so playlist and timestamp keep their earlier
			// values.
			if (isCancelled()) return;
			try {
				final JSONObject json = new JSONObject(new String(data, "UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				finish(LoaderState.FINISHED);
			} catch (JSONException e) {
				// Unparseable content fails quietly: state becomes FAILED, but no exception
				// reaches the caller.
				e.printStackTrace();
				finish(LoaderState.FAILED);
			}
		}

		void save(final Context context, final String filename) throws IOException {
			if (!start()) return;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The timestamp is taken once, then both kept in the field and written alongside
				// the playlist.
				timestamp = System.currentTimeMillis();
				// playlist comes from the one-argument constructor or from an earlier load.
				out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
				finish(LoaderState.FINISHED);
			} catch (JSONException e) {
				// JSON errors are rethrown wrapped as IOException, so save throws only one
				// exception type.
				finish(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * Returns false for a task already cancelled. Any other state, even FINISHED, is set back
		 * to RUNNING, so the same task can run again.
		 */
		private synchronized boolean start() {
			if (state == LoaderState.CANCELLED) return false;
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish(final LoaderState end) {
			// A cancel wins over the outcome: a cancelled task stays CANCELLED even after a
			// successful write.
			if (state != LoaderState.CANCELLED) state = end;
		}

		/**
		 * Returns the loaded or given playlist; it is null if no load has finished.
		 */
		Playlist createPlaylist(final Context context) {
			return playlist;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a playlist: from a template's fields and the four string arrays of tracks (files,
	 * titles, descriptions, types), a podcast feed being fetched and replaced by its items.
	 */
	public static class PlaylistExpander {
		String playlistId;
		String title;
		String storageKey;
		String baseUrl;
		String album;
		String artist;
		String imageUrl;
		String genre;
		String coverArt;
		PlaylistUpdate updateMode = PlaylistUpdate.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		ArrayList<Integer> itemOrder = new ArrayList<Integer>();
		int itemIndex = -1;
		ArrayList<AudioItem> removedItems = new ArrayList<AudioItem>();
		/**
		 * Kept apart from the fields that build() copies; only cancel() and expand change it.
		 */
		private volatile PlaylistFileTask.LoaderState state = PlaylistFileTask.LoaderState.PENDING;

		PlaylistExpander(final Context context) {
		}

		PlaylistExpander(final String playlistId, final String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		PlaylistExpander withResources(final Context context, final int filesRes, final int titlesRes, final int descriptionsRes, final int typesRes) {
			final Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**	Adds the tracks of the arrays; a feed that can't be read adds nothing.	*/
		PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			// A cancelled expander adds nothing; otherwise, repeated calls keep appending to
			// items.
			if (state == PlaylistFileTask.LoaderState.CANCELLED) return this;
			state = PlaylistFileTask.LoaderState.RUNNING;
			// The arrays may differ in length: a missing type counts as TYPE_ASSET, and a missing
			// title or description as null. With 3 files and 2 types, the third track becomes an
			// asset.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				final String type = (i < trackTypes.length ? trackTypes[i] : AudioItem.TYPE_ASSET);
				if (AudioItem.TYPE_FEED.equals(type)) {
					try {
						// The feed is fetched synchronously here, so on Android expand must run
						// off the main thread whenever feeds are present.
						items.addAll(readFeed(files[i]));
					} catch (IOException | XmlPullParserException e) {
						// A feed that fails is logged and skipped; the tracks after it are still
						// added.
						Log.w("Playlist", "Feed not read: " + files[i] + ": " + e);
					}
				} else {
					items.add(new AudioItem(type, files[i], i < titles.length ? titles[i] : null,
							i < descriptions.length ? descriptions[i] : null));
				}
			}
			// A cancel from another thread stops the loop, and CANCELLED is then kept rather than
			// overwritten.
			if (!isCancelled()) state = PlaylistFileTask.LoaderState.FINISHED;
			return this;
		}

		/**	The items of an RSS feed: each item's title, description and enclosure URL.	*/
		private ArrayList<AudioItem> readFeed(final String url) throws IOException, XmlPullParserException {
			final ArrayList<AudioItem> found = new ArrayList<AudioItem>();
			// A plain GET with default settings; the connection is disconnected whether parsing
			// finishes or throws.
			final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String itemTitle = null, itemDescription = null, itemUri = null;
				boolean inItem = false;
				// Also stops on a cancel, returning the items found so far.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					final String name = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						inItem = true;
						// The fields are reset at the start of each item, so an item never
						// inherits the previous item's values.
						itemTitle = itemDescription = itemUri = null;
					} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
						itemTitle = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
						itemDescription = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
						// Only the enclosure's url attribute is used; its other attributes are
						// ignored.
						itemUri = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						// An item without an enclosure url is dropped, and its title and
						// description with it.
						if (itemUri != null) found.add(new AudioItem(AudioItem.TYPE_FILE, itemUri, itemTitle, itemDescription));
					}
				}
			} finally {
				connection.disconnect();
			}
			return found;
		}

		Playlist build() {
			final Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.title = title;
			playlist.storageKey = storageKey;
			// folder is the part of storageKey before its first '/', so "music/list.json" gives
			// "music". No slash, or a slash at position 0, gives null.
			playlist.folder = (storageKey != null && storageKey.indexOf('/') > 0 ? storageKey.substring(0, storageKey.indexOf('/')) : null);
			playlist.baseUrl = baseUrl;
			playlist.album = album;
			playlist.artist = artist;
			playlist.imageUrl = imageUrl;
			playlist.genre = genre;
			playlist.coverArt = coverArt;
			playlist.updateMode = updateMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The lists are copied, so later changes to the expander do not reach the built
			// Playlist, though both share the same AudioItems.
			playlist.items = new ArrayList<AudioItem>(items);
			playlist.itemOrder = new ArrayList<Integer>(itemOrder);
			playlist.itemIndex = itemIndex;
			playlist.removedItems = new ArrayList<AudioItem>(removedItems);
			return playlist;
		}

		/**
		 * Callable from any thread; expand and readFeed check it between tracks and between parser
		 * events.
		 */
		void cancel() {
			state = PlaylistFileTask.LoaderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistFileTask.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistFileTask.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFileTask.LoaderState.RUNNING;
		}
	}
}
