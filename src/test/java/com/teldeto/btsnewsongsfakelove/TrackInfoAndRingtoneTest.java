/*
 * Tests the metadata tasks against a local HTTP server, and the ringtone service through its
 * intent handler, under Robolectric. setUp starts a server on a free loopback port, and each test
 * points tasks at it. The receivers append one line per callback to told. awaitTold idles the main
 * looper until enough lines arrive, and the test then compares the whole list. The ringtone test
 * calls onHandleIntent directly and collects the service's local broadcasts by the last part of
 * their action.
 */
package com.teldeto.btsnewsongsfakelove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Counted down only in aCancelledTaskReportsNothing, which frees a handler held on the slow
	 * path.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**	What the receivers were told, one line each.	*/
	private final List<String> told = new ArrayList<>();

	/**
	 * Missing tags give "Fake Love: BTS//" only if they reach here as empty strings, since Java
	 * concatenation would print null for a null field.
	 */
	private final MetadataLoadTask.TrackMetadataReceiver fileReceiver = new MetadataLoadTask.TrackMetadataReceiver() {
		@Override
		public void onMetadataPreComplete(AudioItem who, boolean live, boolean local) { }

		@Override
		public void onMetadataPostComplete(AudioItem who, TrackMetadata data) {
			told.add(who.title + ": " + data.artist + "/" + data.album + "/" + data.year);
		}

		@Override
		public void onMetadataLoadFailed(AudioItem who, TrackMetadata data) {
			told.add("failed " + data.errorCode);
		}
	};

	/**
	 * Joins the fields in the same order as the server's page, so a full parse reproduces the body
	 * text, including the comma inside the title.
	 */
	private final MetadataFetchTask.ShoutcastMetadataReceiver streamReceiver = new MetadataFetchTask.ShoutcastMetadataReceiver() {
		@Override
		public void onMetadataPreComplete(AudioItem who, boolean live) { }

		@Override
		public void onMetadataPostComplete(AudioItem who, TrackMetadata data) {
			told.add(data.currentListeners + "," + data.onlineStatus + "," + data.peakListeners + "," + data.maxListeners
					+ "," + data.uniqueListeners + "," + data.bitrate + "," + data.getSongTitle());
		}

		@Override
		public void onMetadataFetchFailed(AudioItem who, TrackMetadata data) {
			told.add("failed " + data.errorCode);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String page = "<html><body>3,1,10,100,7,128,Fake Love, live</body></html>";
			// The same server answers "localhost" requests with a page lacking the comma fields,
			// which gives the bad-page case.
			if (exchange.getRequestHeaders().getFirst("Host").startsWith("localhost")) page = "<html><body>Welcome</body></html>";
			if (exchange.getRequestURI().getPath().equals("/slow/7.html")) {
				try {
					// With no executor set, HttpServer runs handlers on its single dispatcher
					// thread, so a held request stalls every later request until release is
					// counted down.
					release.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			byte[] body = page.getBytes("UTF-8");
			// The length is in bytes, not characters, so it matches what is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Polls at most 300 times, 10 ms apart, which is about 3 seconds, and returns quietly on
	 * timeout. A missing callback therefore fails the later assertion instead of hanging. Idling
	 * the main looper delivers results posted to the main thread.
	 */
	private void awaitTold(int count) throws InterruptedException {
		for (int i = 0; i < 300 && told.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static AudioItem item(String title) {
		// fileReceiver reads only the title, so the type and path here don't matter to the
		// assertions.
		return new AudioItem(AudioItem.TYPE_FILE, "x", title, null);
	}

	@Test
	public void tagsOfAnAssetAndOfAUrlAreRead() throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd("Audio322175/idol.wav");
		// The shadow retriever returns values only for a data source equal to the one they were
		// registered under, here the asset's descriptor, start offset and length.
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "BTS");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Love Yourself");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		AssetMetadataLoadTask assetTask = new AssetMetadataLoadTask(fileReceiver);
		assetTask.item = item("Idol");
		assetTask.execute(afd);
		// Waiting before the second task fixes the order of the lines in told.
		awaitTold(1);

		String url = "http://" + base + "/fake_love.mp3";
		// Only the artist is registered for the URL, so album and year are expected to come out
		// empty.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "BTS");
		UriMetadataLoadTask urlTask = new UriMetadataLoadTask(fileReceiver);
		urlTask.item = item("Fake Love");
		urlTask.execute(url);
		awaitTold(2);
		assertEquals(List.of("Idol: BTS/Love Yourself/2018", "Fake Love: BTS//"), told);
	}

	@Test
	public void aStreamStatusPageIsParsedAndBadOrUnreachableOnesFail() throws Exception {
		new MetadataFetchTask(streamReceiver).execute("http://" + base + "/;stream.mp3");
		awaitTold(1);
		// Same port, but the Host header starts with "localhost", so the server sends the welcome
		// page.
		new MetadataFetchTask(streamReceiver).execute("http://localhost:" + server.getAddress().getPort() + "/");
		awaitTold(2);
		// Expects nothing to listen on loopback port 1, so the connection fails.
		new MetadataFetchTask(streamReceiver).execute("http://127.0.0.1:1/");
		awaitTold(3);
		assertEquals(List.of("3,1,10,100,7,128,Fake Love, live", "failed " + MetadataFetchTask.ERROR_BAD_PAGE,
				"failed " + MetadataFetchTask.ERROR_UNREACHABLE), told);
	}

	@Test
	public void aCancelledTaskReportsNothing() throws Exception {
		MetadataFetchTask task = new MetadataFetchTask(streamReceiver);
		task.execute("http://" + base + "/slow/");
		// Cancelled right after it starts, before the held handler can answer.
		task.cancel(true);
		release.countDown();
		// Served only after release, because of the single dispatcher thread.
		new MetadataFetchTask(streamReceiver).execute("http://" + base + "/");
		// Only one line is expected, so this wait runs the full 3 seconds to give a late callback
		// from the cancelled task time to show up.
		awaitTold(2);
		assertEquals(1, told.size());
	}

	@Test
	public void anAssetIsSetAsEachSoundTypeAndAMissingOneFails() {
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.teldeto.btsnewsongsfakelove.SetRingtoneService.ERROR");
		// A filter that includes the default category still matches intents that carry no
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, for example "RINGTONE_SET".
				results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		// Calling onHandleIntent directly runs each request on the test thread, one after another.
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		AudioItem idol = new AudioItem(AudioItem.TYPE_ASSET, "idol.wav", "Idol", null);
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			service.onHandleIntent(new Intent(app, SetRingtoneService.class)
					.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.AUDIO_ITEM", idol)
					.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.AUDIO_FOLDER", "Audio322175")
					.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.RINGTONE_TYPE", type));
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
		service.onHandleIntent(new Intent(app, SetRingtoneService.class)
				.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.AUDIO_ITEM", new AudioItem(AudioItem.TYPE_ASSET, "missing.wav", "Gone", null))
				.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.AUDIO_FOLDER", "Audio322175")
				.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		// LocalBroadcastManager delivers through the main looper, so results stays empty until it
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
		// The alarm set in the loop still has a non-empty URI after the failed request.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString().length() > 0);
	}
}
