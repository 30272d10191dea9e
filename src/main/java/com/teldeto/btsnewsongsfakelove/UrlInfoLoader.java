/*
 * Declares nothing but the nested callback, which receives parsed data on success, or a string
 * with an error code on failure.
 */
package com.teldeto.btsnewsongsfakelove;

/**	The handlers of a live stream's status page.	*/
public interface UrlInfoLoader {
	/**	Told of the status page's data, or of why it could not be had (MetadataFetchTask's codes).	*/
	interface TrackCallback {
		void onTrackLoaded(TrackMetadata trackData);

		void onLoadError(String badHtml, int errorCode);
	}
}
