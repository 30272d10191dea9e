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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;
	private Host host;
	private AudioService audio;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's media framework: every track lasts a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		host = new Host(app);
		audio = host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		// Screens and services leave the shared local broadcast manager.
		for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
		host.close();
	}

	private <T extends Activity> T open(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		screens.add(controller);
		T activity = controller.get();
		host.settle();
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static View row(Activity activity, int index) {
		return ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(index);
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

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, audio.getPosition());
		assertEquals("0:30", text(screen, R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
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
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);

		// The modes are kept for the next start, of either screen.
		SharedPreferences modes = app.getSharedPreferences("com.teldeto.btsnewsongsfakelove.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
		Audio322187 other = open(Audio322187.class);
		click(other, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		Audio322187 screen = open(Audio322187.class);
		row(screen, 1).performClick();
		host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Fake Love (download) http://localhost:8000/fake_love.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, 0).createContextMenu(menu);
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 4) share = menu.getItem(i);
		}
		screen.onContextItemSelected(share);
		assertEquals("Listening to Fake Love", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		Audio322187 screen = open(Audio322187.class);
		Audio322187_PlaylistManager.setCurrentPlaylist(null);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertFalse(Audio322187_PlaylistManager.getCurrentPlaylist() == null);
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio322187_PlaylistManager.readStatus(screen));
		assertEquals(3, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
	}
}
