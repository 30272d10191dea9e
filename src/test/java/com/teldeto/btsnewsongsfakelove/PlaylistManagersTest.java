/*
 * Exercises the three playlist manager services by calling onHandleIntent directly, so each job
 * runs synchronously on the test thread, and records every local broadcast they send. Each manager
 * keeps its current playlist in static state: tests set it with setCurrentPlaylist before a save
 * or expand and read it back after a load or expand. Two managers share the EXTRA prefix for their
 * extras, while Audio321714_PlaylistManager uses M14_EXTRA and its own action prefix. Expand tests
 * serve the feed from a local HTTP server, and one test checks that each manager hands its
 * expanded playlist to an AudioService waiting for that id.
 */
package com.teldeto.btsnewsongsfakelove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extra-name prefix used by the Audio322175 and Audio322187 managers.
	 */
	static final String EXTRA = "com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.";
	static final String M75 = "com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.";
	static final String M87 = "com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.";
	/**
	 * The Audio321714 manager's actions and extras use a different package prefix, so tests pass
	 * M14 and M14_EXTRA together.
	 */
	static final String M14 = "com.example.btsnewsongsfakelove.Audio321714.PlaylistManager.";
	static final String M14_EXTRA = "com.example.btsnewsongsfakelove.PlaylistManager.extra.";

	/**
	 * Every intent received, in order. Tests index into it to read status and id extras, and clear
	 * it between stages.
	 */
	private final List<Intent> received = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Listens to all five broadcast kinds of all three managers, so a test also sees any
		// broadcast from a manager other than the one it drives.
		for (String prefix : new String[] { M75, M87, M14 }) {
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
				filter.addAction(prefix + "broadcast." + name);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Clears each manager's static current playlist, since a value set by an earlier test
		// would change what a save writes or a load reports.
		Audio322175_PlaylistManager.setCurrentPlaylist(null);
		Audio322187_PlaylistManager.setCurrentPlaylist(null);
		Audio321714_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Idles so posted broadcasts arrive, then lists the actions of everything received so far. It
	 * does not clear received.
	 */
	private List<String> actions() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : received) names.add(intent.getAction());
		return names;
	}

	/**
	 * Builds a playlist from the Audio322175 resource arrays under the given id. withResources
	 * returns the expander to build from, so its result replaces the local. AudioServiceTest
	 * relies on this for its two-track playlist.
	 */
	static Playlist assetPlaylist(Context context, String id) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.storageKey = "Audio322175/playlist_803092_702461_322175";
		expander = expander.withResources(context, R.array.Audio322175_track_files, R.array.Audio322175_track_titles,
				R.array.Audio322175_track_descriptions, R.array.Audio322175_track_types);
		expander.playlistId = id;
		return expander.build();
	}

	/**
	 * Every manager reads the file name from its extra prefix plus FILENAME.
	 */
	private Intent intent(String action, String extraPrefix, String filename) {
		Intent intent = new Intent(action);
		intent.putExtra(extraPrefix + "FILENAME", filename);
		return intent;
	}

	@Test
	public void saveThenLoadFreshOnEachManager() {
		// The current playlist is cleared between save and load, so the id, size, titles, folder
		// and FRESH status checked next can only come from the file.
		Audio322175_PlaylistManager m75 = Robolectric.buildService(Audio322175_PlaylistManager.class).create().get();
		Audio322175_PlaylistManager.setCurrentPlaylist(assetPlaylist(app, "list75"));
		m75.onHandleIntent(intent(M75 + "action.SAVE", EXTRA, "p75.json"));
		Audio322175_PlaylistManager.setCurrentPlaylist(null);
		m75.onHandleIntent(Audio322175_PlaylistManager.createLoadIntent(app, "p75.json"));
		assertEquals(List.of(M75 + "broadcast.PLAYLIST_SAVED", M75 + "broadcast.PLAYLIST_LOADED"), actions());
		assertEquals("list75", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio322175_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, loaded.size());
		assertEquals("Idol", loaded.itemAt(1).title);
		assertEquals("Audio322175", loaded.folder);
		assertEquals(PlaylistStatus.FRESH, Audio322175_PlaylistManager.readStatus(m75));

		received.clear();
		// The same save-then-load round trip for the other two managers. The Audio321714 one needs
		// its own extra prefix.
		Audio322187_PlaylistManager m87 = Robolectric.buildService(Audio322187_PlaylistManager.class).create().get();
		Audio322187_PlaylistManager.setCurrentPlaylist(assetPlaylist(app, "list87"));
		m87.onHandleIntent(intent(M87 + "action.SAVE", EXTRA, "p87.json"));
		m87.onHandleIntent(Audio322187_PlaylistManager.createLoadIntent(app, "p87.json"));
		assertEquals(List.of(M87 + "broadcast.PLAYLIST_SAVED", M87 + "broadcast.PLAYLIST_LOADED"), actions());
		assertEquals(PlaylistStatus.FRESH, Audio322187_PlaylistManager.readStatus(m87));

		received.clear();
		Audio321714_PlaylistManager m14 = Robolectric.buildService(Audio321714_PlaylistManager.class).create().get();
		Audio321714_PlaylistManager.setCurrentPlaylist(assetPlaylist(app, "list14"));
		m14.onHandleIntent(intent(M14 + "action.SAVE", M14_EXTRA, "p14.json"));
		m14.onHandleIntent(Audio321714_PlaylistManager.createLoadIntent(app, "p14.json"));
		assertEquals(List.of(M14 + "broadcast.PLAYLIST_SAVED", M14 + "broadcast.PLAYLIST_LOADED"), actions());
		assertEquals("list14", Audio321714_PlaylistManager.getCurrentPlaylist().playlistId);
	}

	@Test
	public void loadOfStaleMissingAndUnsavedFilesIsReported() throws Exception {
		Audio322175_PlaylistManager m75 = Robolectric.buildService(Audio322175_PlaylistManager.class).create().get();
		Audio322175_PlaylistManager.setCurrentPlaylist(assetPlaylist(app, "list75"));
		// The sleep makes the file at least 20 ms old. A load allowing at most 5 ms is then
		// reported STALE, since 20 > 5.
		m75.onHandleIntent(intent(M75 + "action.SAVE", EXTRA, "old.json"));
		Thread.sleep(20);
		Intent load = intent(M75 + "action.LOAD", EXTRA, "old.json");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
		m75.onHandleIntent(load);
		// A file that was never saved is reported NOT_FOUND.
		m75.onHandleIntent(intent(M75 + "action.LOAD", EXTRA, "missing.json"));
		// With no current playlist, a save fails as an ERROR broadcast with ERROR_SAVING instead
		// of PLAYLIST_SAVED.
		Audio322175_PlaylistManager.setCurrentPlaylist(null);
		m75.onHandleIntent(intent(M75 + "action.SAVE", EXTRA, "none.json"));
		assertEquals(List.of(M75 + "broadcast.PLAYLIST_SAVED", M75 + "broadcast.PLAYLIST_NOT_LOADED",
				M75 + "broadcast.PLAYLIST_NOT_LOADED", M75 + "broadcast.ERROR"), actions());
		assertEquals("STALE", received.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals("NOT_FOUND", received.get(2).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_SAVING", received.get(3).getStringExtra(EXTRA + "STATUS"));

		// A file that holds no playlist ends the load with an error.
		received.clear();
		// Writes non-playlist text into the app's private file storage. The load then finds the
		// file and reports ERROR_LOADING rather than NOT_FOUND.
		Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
		m75.onHandleIntent(intent(M75 + "action.LOAD", EXTRA, "bad.json"));
		// The Audio322187 manager reads the same file by name, and it too reports ERROR_LOADING
		// and keeps that as its status.
		Audio322187_PlaylistManager m87 = Robolectric.buildService(Audio322187_PlaylistManager.class).create().get();
		m87.onHandleIntent(Audio322187_PlaylistManager.createLoadIntent(app, "bad.json"));
		assertEquals(List.of(M75 + "broadcast.PLAYLIST_NOT_LOADED", M87 + "broadcast.PLAYLIST_NOT_LOADED"), actions());
		assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio322187_PlaylistManager.readStatus(m87));
	}

	@Test
	public void expandFetchesTheFeedAndSaves() throws Exception {
		// Must be running before onHandleIntent, since the expand job fetches synchronously. The
		// feed has two items with audio enclosures, and only the first has a description.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = ("<?xml version=\"1.0\"?><rss><channel><title>Podcast</title>"
					+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://localhost:8000/e1.mp3\" type=\"audio/mpeg\"/></item>"
					+ "<item><title>Episode 2</title><enclosure url=\"http://localhost:8000/e2.mp3\" type=\"audio/mpeg\"/></item>"
					+ "</channel></rss>").getBytes("UTF-8");
			// The exact body length is sent so the client reads a complete response.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Audio322187_PlaylistManager m87 = Robolectric.buildService(Audio322187_PlaylistManager.class).create().get();
			// An empty playlist carrying only an id, which the expand is expected to keep.
			Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
			template.playlistId = "list87";
			Audio322187_PlaylistManager.setCurrentPlaylist(template.build());
			m87.onHandleIntent(expandIntent());
			// EXPANDED comes first, then SAVED, because the intent asks to save after expanding.
			assertEquals(List.of(M87 + "broadcast.PLAYLIST_EXPANDED", M87 + "broadcast.PLAYLIST_SAVED"), actions());
			Playlist expanded = Audio322187_PlaylistManager.getCurrentPlaylist();
			assertEquals("list87", expanded.playlistId);
			// Five items: the three tracks that do not depend on the feed, plus one per feed item.
			// The feed's two episodes land at positions 3 and 4.
			assertEquals(5, expanded.size());
			assertTrue(expanded.itemAt(0).isAsset());
			assertTrue(expanded.itemAt(2).streamInfo.isLive());
			assertEquals("Episode 1", expanded.itemAt(3).title);
			assertEquals("http://localhost:8000/e2.mp3", expanded.uriAt(4));
		} finally {
			// Stopped in finally so a failing assertion still frees the port for later tests.
			server.stop(0);
		}
	}

	@Test
	public void expandWithAnUnreachableFeedKeepsTheOtherTracks() {
		// Nothing serves the feed here: it adds nothing and the rest still builds.
		Audio322187_PlaylistManager m87 = Robolectric.buildService(Audio322187_PlaylistManager.class).create().get();
		// With no server, the feed adds nothing. The other three tracks still build and the save
		// still succeeds, so the status is SAVED.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.playlistId = "list87";
		Audio322187_PlaylistManager.setCurrentPlaylist(template.build());
		m87.onHandleIntent(expandIntent());
		assertEquals(3, Audio322187_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(PlaylistStatus.SAVED, Audio322187_PlaylistManager.readStatus(m87));
	}

	private Intent expandIntent() {
		return expandIntent(M87, EXTRA);
	}

	/**
	 * Builds an EXPAND intent with the given action and extra prefixes. It always names the
	 * Audio322187 resource arrays and p87.json, and asks for a save afterwards.
	 */
	private Intent expandIntent(String manager, String extra) {
		Intent intent = intent(manager + "action.EXPAND", extra, "p87.json");
		intent.putExtra(extra + "FILES_RES_ID", R.array.Audio322187_track_files);
		intent.putExtra(extra + "TITLES_RES_ID", R.array.Audio322187_track_titles);
		intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio322187_track_descriptions);
		intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio322187_track_types);
		intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/**	An empty playlist of that id, and a play of its second track waiting for it in the audio service.	*/
	private Playlist awaitedBy(AudioService service, String id) {
		// No load intent is attached. The test relies on the expand job alone to deliver a
		// playlist with this id.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioServiceTest.P + "extra.PLAYLIST_ID", id)
				.putExtra(AudioServiceTest.P + "extra.TRACK_INDEX", 1), 0, 1);
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.playlistId = id;
		return template.build();
	}

	@Test
	public void eachManagerHandsTheExpandedPlaylistToTheAudioService() {
		// Nothing serves the feed here: each expanded playlist holds the other three tracks.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// assertSame shows the service holds the very object the manager now has as current. The
		// same service waits on a new id in each of the three rounds.
		Audio322175_PlaylistManager.setCurrentPlaylist(awaitedBy(service, "list75"));
		Robolectric.buildService(Audio322175_PlaylistManager.class).create().get().onHandleIntent(expandIntent(M75, EXTRA));
		// Called only to idle the main looper before the check.
		actions();
		assertSame(Audio322175_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());

		Audio322187_PlaylistManager.setCurrentPlaylist(awaitedBy(service, "list87"));
		Robolectric.buildService(Audio322187_PlaylistManager.class).create().get().onHandleIntent(expandIntent());
		actions();
		assertSame(Audio322187_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());

		Audio321714_PlaylistManager.setCurrentPlaylist(awaitedBy(service, "list14"));
		Robolectric.buildService(Audio321714_PlaylistManager.class).create().get().onHandleIntent(expandIntent(M14, M14_EXTRA));
		actions();
		assertSame(Audio321714_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
	}

	@Test
	public void cancelStopsTheNextJob() {
		Audio321714_PlaylistManager m14 = Robolectric.buildService(Audio321714_PlaylistManager.class).create().get();
		Audio321714_PlaylistManager.setCurrentPlaylist(assetPlaylist(app, "list14"));
		// CANCEL goes through onStartCommand, not onHandleIntent. The load that follows is
		// reported as an ERROR with CANCELLED_LOADING and no playlist id.
		m14.onStartCommand(new Intent(M14 + "action.CANCEL"), 0, 1);
		m14.onHandleIntent(Audio321714_PlaylistManager.createLoadIntent(app, "p14.json"));
		assertEquals(List.of(M14 + "broadcast.ERROR"), actions());
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(M14_EXTRA + "STATUS"));
		assertNull(received.get(0).getStringExtra(M14_EXTRA + "PLAYLIST_ID"));
	}
}
