/*
 * Reads tags from an asset descriptor. The retriever reads only the descriptor's offset-and-length
 * slice, the descriptor is closed, and then the base class's readTags builds the TrackMetadata.
 */
package com.teldeto.btsnewsongsfakelove;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**	Reads the tags of an asset file.	*/
public class AssetMetadataLoadTask extends MetadataLoadTask.FileTask<AssetFileDescriptor> {
	AssetMetadataLoadTask(final MetadataLoadTask.TrackMetadataReceiver receiver) {
		super(receiver, true);
	}

	@Override
	TrackMetadata load(final AssetFileDescriptor afd) throws Exception {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			// Closed whether or not setDataSource throws, so a failing asset still releases its
			// descriptor.
			afd.close();
		}
		return readTags(retriever);
	}
}
