/*
 * Requests /7.html from the stream's server, strips the page's HTML tags and splits the remaining
 * text into seven comma-separated fields. A good page becomes a TrackMetadata, reported through
 * onMetadataPreComplete with live true and then onMetadataPostComplete. An error status or a
 * malformed page returns a failure(...) record with one of the negative codes, which the base
 * class routes to onMetadataFetchFailed.
 */
package com.teldeto.btsnewsongsfakelove;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 status page (7.html) of a live stream's server and parses it:
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class MetadataFetchTask extends MetadataLoadTask<String> {
	/**	The server could not be reached.	*/
	static final int ERROR_UNREACHABLE = -1;
	/**	The server answered with an error status.	*/
	static final int ERROR_HTTP = -2;
	/**	The server's page is not a status page.	*/
	static final int ERROR_BAD_PAGE = -3;

	/**	Told of a live stream's status.	*/
	interface ShoutcastMetadataReceiver {
		void onMetadataPreComplete(AudioItem who, boolean live);

		void onMetadataPostComplete(AudioItem who, TrackMetadata data);

		void onMetadataFetchFailed(AudioItem who, TrackMetadata data);
	}

	private final ShoutcastMetadataReceiver receiver;

	MetadataFetchTask(final ShoutcastMetadataReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	TrackMetadata load(final String streamUri) throws Exception {
		final URL stream = new URL(streamUri);
		// Resolving the absolute "/7.html" against the stream URL keeps the scheme, host and port,
		// but replaces the whole path and drops any query.
		final HttpURLConnection connection = (HttpURLConnection)new URL(stream, "/7.html").openConnection();
		// Shoutcast v1 serves the page only to a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return failure(ERROR_HTTP);
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) page.write(buffer, 0, n);
			}
			// The (?s) flag lets a tag span lines, so only the comma list is left.
			final String body = page.toString("UTF-8").replaceAll("(?s)<[^>]*>", "").trim();
			// Limit 7 keeps commas inside the title: the seventh field takes all the remaining
			// text.
			final String[] fields = body.split(",", 7);
			if (fields.length < 7) return failure(ERROR_BAD_PAGE);
			final TrackMetadata data = new TrackMetadata();
			data.currentListeners = Integer.parseInt(fields[0].trim());
			data.onlineStatus = Integer.parseInt(fields[1].trim());
			data.peakListeners = Integer.parseInt(fields[2].trim());
			data.maxListeners = Integer.parseInt(fields[3].trim());
			data.uniqueListeners = Integer.parseInt(fields[4].trim());
			data.bitrate = Integer.parseInt(fields[5].trim());
			data.songTitle = fields[6].trim();
			return data;
		} catch (NumberFormatException e) {
			// A non-numeric field means this is some other page. Other exceptions, such as an
			// unreachable host, reach doInBackground and become ERROR_UNREACHABLE.
			return failure(ERROR_BAD_PAGE);
		} finally {
			connection.disconnect();
		}
	}

	@Override
	void onLoaded(final TrackMetadata data) {
		receiver.onMetadataPreComplete(item, true);
		receiver.onMetadataPostComplete(item, data);
	}

	@Override
	void onFailed(final TrackMetadata data) {
		receiver.onMetadataFetchFailed(item, data);
	}
}
