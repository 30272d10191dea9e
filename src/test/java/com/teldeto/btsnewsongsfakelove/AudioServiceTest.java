/*
 * Drives AudioService under Robolectric by handing intents straight to onStartCommand and
 * recording each local broadcast it sends as a short "NAME detail" string. setUp makes every media
 * source last one second and registers the recorder before the service is built. It then gives the
 * service the two-track asset playlist from PlaylistManagersTest.assetPlaylist. Commands go
 * through command, which runs the main looper so queued player callbacks and broadcasts happen
 * before a test compares the recorded events or the service's getters. The timed test moves the
 * looper clock past the one-second length to make tracks end.
 */
package com.teldeto.btsnewsongsfakelove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by the service's broadcast actions and extras: each name is P plus
	 * "broadcast." or "extra." plus a name. PlaylistManagersTest reuses it to build play intents.
	 */
	static final String P = "com.teldeto.btsnewsongsfakelove.";

	/**
	 * Filled by the receiver in arrival order until takeEvents empties it.
	 */
	private final List<String> events = new ArrayList<>();
	private Application app;
	private AudioService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's media framework: every source it is given lasts one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		// Only these five actions are recorded, so any other broadcast from the service goes
		// unseen here.
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + name);
		}
		// An intent matches only when all of its categories are in the filter, so this lets a
		// broadcast carrying the default category still be recorded.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the prefix, so P + "broadcast.STATE_CHANGED" is recorded as
				// STATE_CHANGED.
				String name = intent.getAction().substring((P + "broadcast.").length());
				// Takes the first extra present, in this order: state, now-playing text, seek
				// position as a decimal string, error message. With none of them, only the name is
				// kept. For example, an empty now-playing text gives the name followed by one
				// trailing space.
				String detail = intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
						: intent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
						: intent.hasExtra(P + "extra.SEEK_POSITION") ? "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
						: intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				events.add(detail == null ? name : name + " " + detail);
			}
		}, filter);
		// Built after the receiver is registered, so broadcasts sent while the service is created
		// are recorded too.
		service = Robolectric.buildService(AudioService.class).create().get();
		// Every test starts from the two-track asset playlist with id list75.
		service.setPlaylist(PlaylistManagersTest.assetPlaylist(app, "list75"));
	}

	/**
	 * A negative trackIndex leaves the track extra out, which the pause, resume, next, prev and
	 * stop commands below rely on. Idling afterwards lets the command's broadcasts and player
	 * callbacks finish before the caller checks.
	 */
	private void command(String action, int trackIndex) {
		Intent intent = new Intent(action);
		if (trackIndex >= 0) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so late broadcasts are included, then returns a copy and clears the list, so
	 * each check sees only the events since the previous take.
	 */
	private List<String> takeEvents() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> taken = new ArrayList<>(events);
		events.clear();
		return taken;
	}

	@Test
	public void playsAnAssetAndPausesResumesAndStops() {
		// Playing track 1 yields, in order: track change, Preparing, the title text, then Playing.
		command(service.getPlayAction(), 1);
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Idol", "STATE_CHANGED Playing"), takeEvents());
		assertTrue(service.isPlaying());
		assertEquals("Idol", service.getTrackTitle());
		assertEquals(1000, service.getDuration());

		// After a pause, a play with no index resumes the same track: only two state events follow
		// and the index stays 1.
		command(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		command(service.getPlayAction(), -1);
		assertEquals(List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing"), takeEvents());
		assertEquals(1, service.getPlaylist().currentIndex());

		// seekTo is called directly rather than through an intent, so the looper is idled here for
		// the position broadcast.
		service.seekTo(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, service.getPosition());
		// The stop reports the earlier seek position, then Stopped, then an empty text, after
		// which getPosition gives -1.
		command(service.getStopAction(), -1);
		assertEquals(List.of("POSITION_CHANGED 500", "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), takeEvents());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		// Next from track 0 goes to 1 and prev returns to 0. Two more nexts step past the last of
		// the two tracks and leave the service stopped rather than wrapping.
		command(service.getPlayAction(), 0);
		command(service.getNextAction(), -1);
		assertEquals("Idol", service.getCurrentItem().title);
		command(service.getPrevAction(), -1);
		assertEquals("Fake Love", service.getCurrentItem().title);
		command(service.getNextAction(), -1);
		command(service.getNextAction(), -1);
		assertTrue(service.isStopped());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		// Each step advances the clock 1100 ms, just past the one-second length from setUp, so
		// exactly one track end happens per step.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().currentIndex());

		// With all tracks repeating, the end of track 1, the last one, wraps to track 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().currentIndex());

		// With repeat off, track 0 ends into track 1, and the end of track 1 stops the service.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, service.getPlaylist().currentIndex());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReported() {
		Playlist playlist = PlaylistManagersTest.assetPlaylist(app, "list75");
		// The item is changed before setPlaylist, so the service receives the playlist with the
		// unopenable uri.
		playlist.items.get(0).uri = "missing.wav";
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 0);
		// Only two events are pinned: Stopped comes first, and the third is the error, whose
		// message starts with the track title.
		List<String> seen = takeEvents();
		assertEquals("STATE_CHANGED Stopped", seen.get(0));
		assertTrue(seen.get(2), seen.get(2).startsWith("ERROR Unable to play Fake Love"));
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayForAnotherPlaylistStartsOnceItIsLoaded() {
		// The load intent is wrapped in a PendingIntent so the service can start the load itself
		// when a play names a playlist id it does not hold.
		Intent load = Audio322175_PlaylistManager.createLoadIntent(app, "Audio322175_playlist.json");
		Intent play = new Intent(service.getPlayAction())
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "other")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// Not idled: the test expects the load service to be started at once while playback stays
		// stopped.
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// Handing over a playlist with the awaited id lets the deferred play start at track 1 of
		// it.
		AudioService.onPlaylistLoaded(PlaylistManagersTest.assetPlaylist(app, "other"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals("other", service.getPlaylist().playlistId);
		assertEquals("Idol", service.getTrackTitle());
	}
}
