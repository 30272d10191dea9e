/*
 * onStartCommand dispatches the intent actions, and onPlay either resumes a paused track or plays
 * an index. When the intent names another playlist id, onPlay records a pending play and fires the
 * caller's load PendingIntent; onPlaylistLoaded later moves to the main thread, and
 * startPendingPlay completes the play. play builds a new MediaPlayer for each track, whose
 * callbacks lead to playNext on completion and to stop on error. Every state change goes through
 * setState, which copies the state to the playlist and broadcasts it.
 */
package com.teldeto.btsnewsongsfakelove;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The playback service that the playlist screens bind and command. It plays the items of its
 * playlist with a MediaPlayer: asset items from the app's assets, live streams and remote files by
 * URL (a remote file from the screens' cache once it is downloaded there), and reports its state
 * through local broadcasts.
 */
public class AudioService extends Service {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.teldeto.btsnewsongsfakelove.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**	The running service, which the playlist managers' hooks hand playlists to.	*/
	private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

	/**	The index to play when a play intent names none.	*/
	int startIndex = 0;
	private boolean autoPlay = false;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	/**
	 * Null before the first play and after every stop; each play creates a new instance.
	 */
	MediaPlayer player;
	/**	A play asked for a playlist the service doesn't hold: its id and track, until it is loaded.	*/
	private String pendingPlaylistId;
	/**
	 * -1 when no play is pending or the request named no track.
	 */
	private int pendingIndex = -1;
	/**
	 * Bound to the main looper, so playlists delivered from worker threads are played on the main
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**	Called by a playlist manager, on its worker thread, with a playlist it has read.	*/
	static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = running.get();
		// Dropped without effect when no service is running or the playlist is null.
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.startPendingPlay(playlist);
				}
			});
		}
	}

	/**	Called by a playlist manager, on its worker thread, with the playlist it has expanded.	*/
	static void onPlaylistExpanded(final Playlist playlist) {
		// An expanded playlist is handled exactly like a newly loaded one, and it can satisfy the
		// same pending play.
		onPlaylistLoaded(playlist);
	}

	private void startPendingPlay(final Playlist loaded) {
		// Only the requested playlist with a valid pending index starts playing. Any other loaded
		// playlist is ignored, and the pending request stays.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId) && loaded.isValidIndex(pendingIndex)) {
			final int index = pendingIndex;
			// Cleared before setPlaylist, so a later load of the same playlist does not restart
			// it. With autoPlay set, setPlaylist first starts startIndex, and play(index) then
			// replaces that player.
			pendingPlaylistId = null;
			pendingIndex = -1;
			setPlaylist(loaded);
			play(index);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new LocalBinder wrapping this instance.
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		// stop releases the player and broadcasts Stopped with an empty now-playing text before
		// the service goes away.
		stop();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause acts only while Playing; a pause during Preparing is ignored, so the track
			// still starts when preparation ends.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			// previous() picks the index, and play stops playback if that index is invalid.
			if (playlist != null) play(playlist.previous());
		} else if (ACTION_NEXT.equals(action)) {
			playNext(Playlist.AdvanceReason.MANUAL);
		}
		// Not sticky: if the process is killed, the system does not recreate the service to
		// redeliver these commands.
		return START_NOT_STICKY;
	}

	private void onPlay(final Intent intent) {
		// -1 when the intent names no track; resolved further down.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
			// Another playlist: it is loaded first, and onPlaylistLoaded starts the track.
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			try {
				// Without a load intent, the pending play waits for some other load of that
				// playlist to arrive.
				if (loadIntent != null) loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent is reported, but the pending id and index stay set.
				broadcastError(e.getMessage());
			}
			return;
		}
		// With neither a playlist nor a playlist id there is nothing to play, so the request is
		// dropped.
		if (playlist == null) return;
		// The index comes from the intent, then the playlist's current index, then startIndex. For
		// example, with no extra, a currentIndex() below 0 and startIndex 0, track 0 plays.
		if (index < 0) index = (playlist.currentIndex() >= 0 ? playlist.currentIndex() : startIndex);
		// Resuming reuses the paused player, so playback continues from its position. Any other
		// index, or a play while Playing or Preparing, restarts through play().
		if (state == PlayerState.Paused && index == playlist.currentIndex()) {
			player.start();
			setState(PlayerState.Playing);
		} else {
			play(index);
		}
	}

	private void play(final int index) {
		// A missing playlist or invalid index stops playback instead of throwing; a bad index from
		// PREV lands here too.
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		// The old player is released before the index moves, so at most one MediaPlayer exists at
		// a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.itemAt(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				// Preparation is asynchronous, so the state turns Playing only once the data
				// source is ready.
				mp.start();
				setState(PlayerState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer mp) {
				// Completion advances with TRACK_ENDED rather than MANUAL; advance returns the
				// next index, or a negative value to stop.
				playNext(Playlist.AdvanceReason.TRACK_ENDED);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				stop();
				broadcastError("Unable to play " + currentTitle() + " (" + what + ")");
				// Returning true marks the error as handled, so the completion listener does not
				// also fire and advance the playlist.
				return true;
			}
		});
		try {
			if (currentItem.isAsset()) {
				final String folder = playlist.folder;
				// Asset paths are relative to the playlist's folder when it has one; for example,
				// folder "music" and uri "a.mp3" open "music/a.mp3".
				final AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player keeps its own access to the data, so the asset descriptor can be
				// closed as soon as setDataSource returns.
				afd.close();
			} else {
				// A remote file that the cache holds downloaded plays from its cached file.
				final AudioCacheMap cache = AudioCacheMap.ofScreens();
				// The uri itself is used when the item is not flagged downloaded, has no stored
				// file name, or its file is gone from disk.
				final String cached = (cache.isDownloaded(currentItem.uri) ? cache.getPath(currentItem.uri) : null);
				player.setDataSource(cached != null && new File(cached).exists() ? cached : currentItem.uri);
			}
			// Broadcasts go out in a fixed order: track changed, then Preparing, then the new
			// title. prepareAsync comes last, so Playing can never be reported before Preparing.
			send(new Intent(BROADCAST_TRACK_CHANGED));
			setState(PlayerState.Preparing);
			send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, currentTitle()));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Read before stop, because stop clears currentItem.
			final String title = currentTitle();
			stop();
			broadcastError("Unable to play " + title + ": " + e.getMessage());
		}
	}

	private void playNext(final Playlist.AdvanceReason reason) {
		if (playlist == null) return;
		// A negative index from advance means there is no next track, which stops playback.
		final int next = playlist.advance(reason);
		if (next < 0) {
			stop();
		} else {
			play(next);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlayerState.Stopped);
		// An empty now-playing text tells receivers that nothing is playing.
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(final PlayerState newState) {
		state = newState;
		// Kept on the playlist as well as here, and both always change together.
		if (playlist != null) playlist.playerState = newState;
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
	}

	private void broadcastError(final String message) {
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void send(final Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private String currentTitle() {
		// Falls back to the uri when the title is null or empty, and to empty text when nothing is
		// current.
		return (currentItem == null ? "" : currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
	}

	PlayerState getPlayerState() {
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**	Sets the playlist to play; with auto-play set, it starts at startIndex.	*/
	void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
		// Replacing the playlist does not stop the current player; the old item keeps playing
		// until play or stop runs.
		if (autoPlay && newPlaylist != null) play(startIndex);
	}

	void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**	The position in milliseconds, -1 when there is none.	*/
	int getPosition() {
		// Only Playing and Paused touch the player, since it is null when Stopped and not ready
		// while Preparing.
		return (state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1);
	}

	/**	The duration in milliseconds, -1 when unknown (nothing prepared, or a live stream).	*/
	int getDuration() {
		// Live streams report -1 because they have no fixed length.
		return (state == PlayerState.Playing || state == PlayerState.Paused) && !isStreaming() ? player.getDuration() : -1;
	}

	void seekTo(final int position) {
		// Seeks outside Playing or Paused are dropped without a broadcast.
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			player.seekTo(position);
			send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	boolean hasTrack() {
		return currentItem != null;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	boolean isStreaming() {
		// Live means the current item's type is "stream"; remote files played by URL are not live.
		return currentItem != null && currentItem.streamInfo.isLive();
	}

	String getTrackTitle() {
		return currentTitle();
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	Playlist.RepeatMode getRepeatMode() {
		// These defaults apply while no playlist is set, and setRepeatMode then does nothing.
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPrevAction() {
		return ACTION_PREV;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}
}
