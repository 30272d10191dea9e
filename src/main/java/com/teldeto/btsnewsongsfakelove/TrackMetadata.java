/*
 * Fields are package-private and written directly; strings start empty rather than null, and
 * numbers start at 0.
 */
package com.teldeto.btsnewsongsfakelove;

/**
 * What is known of a track: for a live stream, the fields of its Shoutcast v1 status page
 * (7.html); for a file, the artist, album and year of its tags.
 */
public class TrackMetadata {
	/**
	 * Shared by every caller of empty(), so its fields must never be written.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	int currentListeners;
	/**	1 while the stream is up, 0 while it is down.	*/
	int onlineStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";
	String artist = "";
	String album = "";
	String year = "";
	/**	Why a load failed: one of MetadataFetchTask's ERROR_ codes, 0 otherwise.	*/
	int errorCode;

	/**	The one shared instance that stands for no data.	*/
	static TrackMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
