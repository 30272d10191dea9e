/*
 * Drives the two player screens, Audio322175 and Audio322187, end to end under Robolectric, taking
 * services from a Host and calling host.settle after each user action before checking. Screens
 * opened through start are laid out at a fixed size so their rows exist, and are kept so tearDown
 * can close them before the host. Rows are tapped, their context menus are built as a long press
 * would, and items are chosen by group id. Results are read from views, toasts, dialogs, the
 * AudioService and the cache service. Tests that touch remote tracks or stream status run a local
 * HTTP server serving fake audio, a three-item feed and a chosen status page.
 */
package com.teldeto.btsnewsongsfakelove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;
	private Host host;
	private AudioService audio;
	/**
	 * Screens that tearDown will close. A test that closes one itself removes it first, so it is
	 * not torn down twice.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's media framework: every track lasts a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// A new start: no cache map kept from another test.
		AudioCacheService.putCache(AudioCacheMap.SCREENS_FILE, null);
		// Built after the cache map reset. The AudioService taken from it is the one the screens
		// command, as the tests' state checks show.
		host = new Host(app);
		audio = host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		// Screens and services leave the shared local broadcast manager.
		for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
		host.close();
	}

	private <T extends Activity> ActivityController<T> start(Class<T> screen) {
		// setup takes the screen through create, start and resume and makes it visible. Settling
		// then lets the work it started finish before layout.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		screens.add(controller);
		host.settle();
		layOut(controller.get());
		return controller;
	}

	private <T extends Activity> T open(Class<T> screen) {
		return start(screen).get();
	}

	/**
	 * Gives the recycler an exact 480 by 800 size and lays it out. Without this it has no child
	 * rows for row and rowMenu to find.
	 */
	private static void layOut(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Uses the child index, not the adapter position, so it only holds while every row fits in the
	 * 800-high layout.
	 */
	private static View row(Activity activity, int index) {
		return ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(index);
	}

	/**	The row's context menu, as a long press opens it.	*/
	private static ContextMenuBuilder rowMenu(Activity activity, int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, index).createContextMenu(menu);
		return menu;
	}

	/**
	 * True when the row's context menu holds any item in that group.
	 */
	private static boolean offers(Activity activity, int index, int group) {
		return rowMenu(activity, index).findGroupIndex(group) >= 0;
	}

	/**	Opens the row's context menu and chooses the item of that group, as a long press would.	*/
	private void chooseFromRowMenu(Activity activity, int index, int group) {
		ContextMenuBuilder menu = rowMenu(activity, index);
		// Takes the first item of the group. If there is none, the test fails naming the group and
		// row.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("No item of group " + group + " for row " + index);
	}

	private void chooseAndSettle(Activity activity, int index, int group) {
		chooseFromRowMenu(activity, index, group);
		host.settle();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	@Test
	public void eachScreenOpensWithItsPlaylistAndControls() {
		Audio322175 songs = open(Audio322175.class);
		assertEquals("BTS Songs", songs.getTitle().toString());
		assertEquals(2, ((RecyclerView)songs.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Idol", ((TextView)row(songs, 1).findViewById(android.R.id.text1)).getText().toString());
		// No track is loaded yet, so both times read 0:00 and play shows instead of pause.
		assertEquals("0:00", text(songs, R.id.time_current));
		assertEquals("0:00", text(songs, R.id.time_total));
		assertEquals(View.VISIBLE, songs.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, songs.findViewById(R.id.pause).getVisibility());

		// The radio's playlist has a feed, so its manager loads it, finds no file and expands it.
		Audio322187 radio = open(Audio322187.class);
		assertEquals("BTS Radio and Podcast", radio.getTitle().toString());
		assertEquals(3, ((RecyclerView)radio.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live radio", ((TextView)row(radio, 2).findViewById(android.R.id.text1)).getText().toString());
		assertEquals(PlaylistStatus.SAVED, Audio322187_PlaylistManager.readStatus(radio));
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsCommandTheService() {
		Audio322175 screen = open(Audio322175.class);
		// A tap on a row plays that track.
		row(screen, 1).performClick();
		host.settle();
		assertTrue(audio.isPlaying());
		assertEquals("Idol", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(screen, R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertTrue(audio.isPlaying());
		click(screen, R.id.prev);
		assertEquals("Fake Love", text(screen, R.id.track_title));
		click(screen, R.id.next);
		assertEquals("Idol", audio.getTrackTitle());

		// The maximum equals the one-minute length from setUp, 60000 ms. Reporting progress 30000
		// as a user change seeks there, and the current time then reads 0:30.
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, audio.getPosition());
		assertEquals("0:30", text(screen, R.id.time_current));

		// Stop is an options-menu item. Afterwards the play button shows again.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aPlayingScreenKeepsItsTrackAcrossARotationAndStops() {
		ActivityController<Audio322175> controller = start(Audio322175.class);
		row(controller.get(), 1).performClick();
		host.settle();
		// A rotation saves the screen's state and builds it anew.
		controller.recreate();
		// controller.get() now returns the rebuilt activity. Its title and pause button show it
		// still follows the playing service.
		host.settle();
		Audio322175 screen = controller.get();
		assertEquals("Idol", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Home stops it, which saves its state too.
		screens.remove(controller);
		// Closed here while playing, after being removed from screens so tearDown skips it.
		controller.pause().stop().destroy();
	}

	@Test
	public void aPausedTracksTimeBlinksUntilTheScreenIsClosed() {
		// After pausing the first radio track, the test expects the current time's visibility to
		// differ once 500 ms of looper time has passed.
		ActivityController<Audio322187> controller = start(Audio322187.class);
		row(controller.get(), 0).performClick();
		host.settle();
		click(controller.get(), R.id.pause);
		View time = controller.get().findViewById(R.id.time_current);
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown != time.getVisibility());
		// The view is still held after destroy. Another 500 ms must leave its visibility
		// unchanged, so the blinking ends with the screen.
		screens.remove(controller);
		controller.pause().stop().destroy();
		shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(shown, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreToldAndKept() {
		Audio322175 screen = open(Audio322175.class);
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// Both modes are then turned off through the options menu, leaving shuffle sequential and
		// repeat off.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);

		// The modes are kept for the next start, of either screen.
		SharedPreferences modes = app.getSharedPreferences("com.teldeto.btsnewsongsfakelove.AudioActivity", Context.MODE_PRIVATE);
		// The modes are read back from this preferences file. The second screen starts with repeat
		// off, so its first tap gives ONE_TRACK.
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
		Audio322187 other = open(Audio322187.class);
		click(other, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		// Sharing from the menu while row 1 plays sends that track's title with its remote
		// address. Sharing row 0 through context-menu group 4 sends only its title.
		Audio322187 screen = open(Audio322187.class);
		row(screen, 1).performClick();
		host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Fake Love (download) http://localhost:8000/fake_love.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));

		chooseAndSettle(screen, 0, 4);
		assertEquals("Listening to Fake Love", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		Audio322187 screen = open(Audio322187.class);
		Audio322187_PlaylistManager.setCurrentPlaylist(null);
		// The playlist was cleared just before, so a non-null one right after the click shows
		// refresh sets it at once. After settling, the list has three rows and the refresh action
		// view is collapsed.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertFalse(Audio322187_PlaylistManager.getCurrentPlaylist() == null);
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio322187_PlaylistManager.readStatus(screen));
		assertEquals(3, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
	}

	/**	A local server in place of http://localhost:8000/, which the radio's tracks name.	*/
	private HttpServer serve(String statusPage) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .mp3 get the same fake audio bytes as audio/mpeg. The feed path gets
			// FEED, and every other path gets statusPage as text/html.
			boolean track = path.endsWith(".mp3");
			// Counts only status page requests, so a test can check that a page is not fetched
			// again.
			if (path.equals("/7.html")) statusFetches++;
			byte[] body = (track ? "ID3 fake audio bytes" : path.equals("/feed.xml") ? FEED : statusPage).getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", track ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Incremented by the handler on the server's own thread, and reset by the test that reads it.
	 */
	private int statusFetches;

	/**
	 * Three items with enclosures but no type or description.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Podcast</title>"
			+ "<item><title>Episode 1</title><enclosure url=\"http://localhost:8000/e1.mp3\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://localhost:8000/e2.mp3\"/></item>"
			+ "<item><title>Episode 3</title><enclosure url=\"http://localhost:8000/e3.mp3\"/></item>"
			+ "</channel></rss>";

	@Test
	public void shuffleKeptFromAnEarlierStartPlaysAHandedOverListInItsDrawnOrder() throws Exception {
		// commit writes the SHUFFLE mode before the screen opens, so the screen starts with it.
		app.getSharedPreferences("com.teldeto.btsnewsongsfakelove.AudioActivity", Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		HttpServer server = serve("");
		try {
			Audio322187 screen = open(Audio322187.class);
			Playlist playlist = audio.getPlaylist();
			// Six items: the three tracks plus the three episodes of the served FEED.
			assertEquals(6, playlist.size());
			row(screen, 0).performClick();
			host.settle();
			// Tapping row 0 and pressing next size - 1 times must visit indices exactly in
			// itemOrder. The set check proves that none repeats: 6 distinct indices for 6 items.
			List<Integer> visited = new ArrayList<>();
			visited.add(playlist.currentIndex());
			for (int i = 1; i < playlist.size(); i++) {
				click(screen, R.id.next);
				visited.add(playlist.currentIndex());
			}
			assertEquals(playlist.itemOrder, visited);
			assertEquals(playlist.size(), new HashSet<>(visited).size());
		} finally {
			server.stop(0);
		}
	}

	private static String dialogText(Activity activity, int id) {
		// The track info tests expect their result in the dialog with id 2.
		return ((TextView)shadowOf(activity).getDialogById(2).findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Keys any descriptor by its offset alone, so metadata registered here matches the
		// descriptor the screen opens later for the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor afd = app.getAssets().openFd("Audio322175/idol.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "BTS");
		Audio322175 screen = open(Audio322175.class);
		// Group 6 on row 1 leads to the track info. The loop settles up to 100 times until dialog
		// 2 appears, and the reads below fail if it never does.
		chooseAndSettle(screen, 1, 6);
		for (int i = 0; i < 100 && shadowOf(screen).getDialogById(2) == null; i++) host.settle();
		assertEquals("Idol", dialogText(screen, R.id.title_text));
		assertEquals("BTS", dialogText(screen, R.id.artist_text));
		// No album was registered, so the album line is hidden.
		assertEquals(View.GONE, shadowOf(screen).getDialogById(2).findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndAFailingOneIsNotFetchedTwice() throws Exception {
		// The test expects listeners 3, peak 10 and unique 7 from the first, third and fifth
		// comma-separated fields, and the last field as the playing title.
		HttpServer server = serve("<html><body>3,1,10,100,7,128,Fake Love</body></html>");
		try {
			Audio322187 screen = open(Audio322187.class);
			chooseAndSettle(screen, 2, 6);
			for (int i = 0; i < 100 && shadowOf(screen).getDialogById(2) == null; i++) host.settle();
			assertEquals("Live radio\n\nFake Love", dialogText(screen, R.id.title_text));
			assertTrue(dialogText(screen, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (7 unique)\nPeak listeners: 10"));
		} finally {
			server.stop(0);
		}
		// The first server is stopped, so the port is free for one whose page is not a status
		// page.
		server = serve("<html><body>Not a status page</body></html>");
		try {
			Audio322175 screen = open(Audio322175.class);
			// A stream item is built directly and set as pendingTrackItem before dialog 3 is
			// shown, without going through a row menu.
			AudioItem stream = new AudioItem(AudioItem.TYPE_STREAM, "http://localhost:8000/", "Live radio", null);
			statusFetches = 0;
			screen.pendingTrackItem = stream;
			screen.showDialog(3);
			// Settles until a toast appears. The failure gives that toast and no dialog 2, and the
			// screen keeps the stream's address in lastBadHtml.
			for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) host.settle();
			assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(screen).getDialogById(2));
			assertEquals("http://localhost:8000/", screen.lastBadHtml);
			// Asking again for the same item must not fetch the page again, so statusFetches stays
			// 1.
			screen.pendingTrackItem = stream;
			screen.showDialog(3);
			host.settle();
			assertEquals(1, statusFetches);
		} finally {
			server.stop(0);
		}
	}

	private void allowWritingSettings(boolean allowed) {
		// Sets the write-settings app op for this app's uid and package. MODE_ERRORED denies it.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void aTrackIsSetAsRingtoneWithPermissionOrAfterTheRationaleAndTheSettingsScreen() {
		Audio322175 screen = open(Audio322175.class);
		// The host's shared storage, with its sound folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Creates the public ringtone, notification and alarm folders on the mounted storage.
		for (String folder : new String[] { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS }) {
			Environment.getExternalStoragePublicDirectory(folder).mkdirs();
		}
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the storage permission granted, group 1 sets the default ringtone straight away.
		chooseAndSettle(screen, 0, 1);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

		// Without the storage permission the rationale comes first; its OK asks for it.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Without the permission, and with the rationale enabled, group 3 shows the rationale
		// first. Its OK then requests the permission.
		chooseAndSettle(screen, 0, 3);
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage().toString());
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// The shadow only records the request, so the granted result is delivered by hand with
		// request code 3. The alarm sound is then set.
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

		// Without the right to write settings, the settings screen is asked for first.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage granted but settings writes denied, group 2 shows a dialog whose OK opens
		// the write-settings screen. Allowing the op and returning RESULT_OK then sets the
		// notification sound.
		allowWritingSettings(false);
		chooseAndSettle(screen, 0, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWritingSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void aRemoteTrackIsDownloadedPlayedFromTheCacheRewoundAndDeleted() throws Exception {
		HttpServer server = serve("");
		try {
			Audio322187 screen = open(Audio322187.class);
			AudioCacheService cache = host.service(AudioCacheService.class);
			String uri = "http://localhost:8000/fake_love.mp3";
			// Before any download, row 1 offers groups 11 and 12 but not 13 or 19.
			assertTrue(offers(screen, 1, 11) && offers(screen, 1, 12));
			assertFalse(offers(screen, 1, 13) || offers(screen, 1, 19));
			// Group 12 leaves the item DOWNLOADED, with a file holding exactly the bytes the
			// server sent. The row then offers 19 instead of 11 and 12.
			chooseAndSettle(screen, 1, 12);
			assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
			File file = new File(cache.getCachedPath(uri));
			assertEquals("ID3 fake audio bytes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			assertTrue(offers(screen, 1, 19));
			assertFalse(offers(screen, 1, 11) || offers(screen, 1, 12));
			row(screen, 1).performClick();
			host.settle();
			// A tap now plays the cached file rather than the remote address.
			assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(audio.player).getDataSource());

			// Group 19 removes the cached copy. The loop settles up to 100 times until it is gone,
			// after which the row offers 12 again and a tap plays from the network.
			chooseAndSettle(screen, 1, 19);
			for (int i = 0; i < 100 && cache.isInCache(uri); i++) host.settle();
			assertFalse(cache.isInCache(uri));
			assertFalse(file.exists());
			assertTrue(offers(screen, 1, 12));
			assertFalse(offers(screen, 1, 19));
			row(screen, 1).performClick();
			host.settle();
			assertEquals(DataSource.toDataSource(uri), shadowOf(audio.player).getDataSource());

			// Group 11 brings the file back and plays from it, with the title marked as a
			// download.
			chooseAndSettle(screen, 1, 11);
			assertTrue(file.exists());
			assertTrue(audio.isPlaying());
			assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(audio.player).getDataSource());
			assertEquals("Fake Love (download)", audio.getTrackTitle());
			// After a seek to 20000 ms, group 18 brings the position back under 1000 ms.
			audio.seekTo(20000);
			host.settle();
			chooseAndSettle(screen, 1, 18);
			assertTrue(audio.getPosition() < 1000);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aDownloadCanBeCancelled() throws Exception {
		HttpServer server = serve("");
		try {
			Audio322187 screen = open(Audio322187.class);
			AudioCacheService cache = host.service(AudioCacheService.class);
			String uri = "http://localhost:8000/fake_love.mp3";
			// The cancel reaches the downloader before it takes up the download.
			chooseFromRowMenu(screen, 1, 12);
			// Both choices are made before any settle. Afterwards the item is CANCELLED and not
			// cached, and the row offers 12 again but not 13.
			chooseFromRowMenu(screen, 1, 13);
			host.settle();
			assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
			assertFalse(cache.isInCache(uri));
			assertTrue(offers(screen, 1, 12));
			assertFalse(offers(screen, 1, 13));
		} finally {
			server.stop(0);
		}
	}
}
