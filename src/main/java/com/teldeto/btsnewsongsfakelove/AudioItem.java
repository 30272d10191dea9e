/*
 * Plain data object for a playlist track with two serialized forms: JSON through toJson and
 * fromJson, and a Parcel through CREATOR. Both carry the same seven string fields in a fixed
 * order. streamInfo is derived from the type in the constructor, so it is never serialized and is
 * rebuilt on every decode.
 */
package com.teldeto.btsnewsongsfakelove;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Its type is one word of the track-types array: "asset" (a file in the
 * app's assets, under the playlist's folder), "file" (a remote file by URL), "stream" (a live
 * stream) or "feed" (a podcast feed, which the expander replaces with its items).
 */
public class AudioItem implements Parcelable {
	static final String TYPE_ASSET = "asset";
	static final String TYPE_FILE = "file";
	static final String TYPE_STREAM = "stream";
	static final String TYPE_FEED = "feed";

	/**
	 * Shared by every caller of empty(), and its fields are mutable, so a write to it would be
	 * seen by all of them.
	 */
	private static final AudioItem EMPTY = new AudioItem(TYPE_FILE, "", "", "");

	/**	What is known of the item as a stream.	*/
	public static class StreamInfo {
		final boolean live;

		StreamInfo(final boolean live) {
			this.live = live;
		}

		public boolean isLive() {
			return live;
		}
	}

	String type;
	String uri;
	String title;
	String description;
	String artist;
	String album;
	String year;
	StreamInfo streamInfo;

	AudioItem(final String type, final String uri, final String title, final String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
		// Only the exact type "stream" counts as live; a null type or any other word does not.
		this.streamInfo = new StreamInfo(TYPE_STREAM.equals(type));
	}

	/**	The one shared item that stands for no track.	*/
	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return TYPE_ASSET.equals(type);
	}

	/**	True for an item reached over HTTP (a remote file or a live stream).	*/
	boolean isRemote() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**	Only an item with a public URL can be shared.	*/
	boolean isShareable() {
		return isRemote();
	}

	boolean isSameTrack(final AudioItem other) {
		// Items match on equal uri and equal type, and two null types match. A null uri never
		// matches, so such an item is not even the same track as itself here.
		return other != null && uri != null && uri.equals(other.uri) && (type == null ? other.type == null : type.equals(other.type));
	}

	static boolean areSame(final AudioItem a, final AudioItem b) {
		// Identity is tested first, so the same instance, or two nulls, count as the same even
		// with a null uri.
		return a == b || (a != null && a.isSameTrack(b));
	}

	JSONObject toJson() throws JSONException {
		// put drops keys whose value is null, and fromJson reads the missing keys back as null.
		return new JSONObject().put("type", type).put("uri", uri).put("title", title).put("description", description)
				.put("artist", artist).put("album", album).put("year", year);
	}

	static AudioItem fromJson(final JSONObject json) {
		// type defaults to "file" when absent; the other fields default to null.
		AudioItem item = new AudioItem(json.optString("type", TYPE_FILE), json.optString("uri", null),
				json.optString("title", null), json.optString("description", null));
		item.artist = json.optString("artist", null);
		item.album = json.optString("album", null);
		item.year = json.optString("year", null);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(type);
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Java evaluates arguments left to right, so the four reads consume type, uri, title
			// and description in the order writeToParcel wrote them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
