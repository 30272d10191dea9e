/*
 * A single callback that receives the tags a reader found.
 */
package com.teldeto.btsnewsongsfakelove;

/**	Told of a file's tags; null when the file has none.	*/
public interface TrackInfoListener {
	void onTrackInfo(TrackMetadata trackInfo);
}
