/*
 * Reads through Android's MediaMetadataRetriever and hands the prepared retriever to the inherited
 * readTags, which builds the result.
 */
package com.teldeto.btsnewsongsfakelove;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**	Reads the tags of a file by URL.	*/
public class UriMetadataLoadTask extends MetadataLoadTask.FileTask<String> {
	UriMetadataLoadTask(final MetadataLoadTask.TrackMetadataReceiver receiver) {
		super(receiver, false);
	}

	@Override
	TrackMetadata load(final String uri) throws Exception {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// The overload with headers takes a network URL; the empty map adds no request headers.
		retriever.setDataSource(uri, new HashMap<String, String>());
		return readTags(retriever);
	}
}
