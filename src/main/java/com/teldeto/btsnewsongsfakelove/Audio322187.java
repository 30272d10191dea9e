/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, drives the transport
 * controls, and offers per-track actions such as track info, setting a ringtone, sharing, and
 * cache downloads. Playback runs in a bound AudioService and downloads in a bound
 * AudioCacheService. Each service reports back through local broadcasts, as do the playlist
 * manager and the ringtone service. The playlist is either built directly from resource arrays, or
 * loaded or expanded by Audio322187_PlaylistManager, which hands the result over through a static
 * current playlist plus a broadcast. The activity's playlist and the service's playlist are kept
 * aligned through isSameAs checks. onStart binds and registers everything, and onStop saves,
 * unbinds and unregisters in mirror order.
 */
package com.teldeto.btsnewsongsfakelove;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, and as the item and menu listener for
 * the PlaylistAdapter it creates in refreshPlaylistView, so row taps and row menus call back into
 * this class.
 */
public class Audio322187 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * audioService is set in audioConnection.onServiceConnected and dropped in onDestroy.
	 * audioCacheService is set in cacheConnection.onServiceConnected. Every use checks for null,
	 * because either can be missing until its bind completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Both tints start with the same value and are replaced by applyToolbarColors, which runs at
	 * the end of onCreate. tintOff colours the transport buttons and time texts; tintOn colours
	 * the shuffle and repeat indicators.
	 */
	private int tintOff = -536870913;
	private int tintOn = -536870913;

	/**
	 * serviceBinding is set just before bindService, and serviceBound is set in
	 * onServiceConnected. onStop unbinds when either flag is set, so a bind that was requested but
	 * never connected is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is used once, by
	 * refreshPlaylistView or onServiceConnected, whichever first has both a playlist and a
	 * service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private String statusText;
	/**
	 * Cleared in onCreate. While true, the first track is played as soon as the playlist and the
	 * service are both present.
	 */
	private boolean autoPlayPending;

	/**
	 * These flags decide which per-track actions onCreateTrackContextMenu adds and which ones
	 * onContextItemSelected carries out; allowShareIcon also decides whether the toolbar keeps its
	 * share item.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean allowShareIcon = true;

	/**
	 * True when the resource arrays must be expanded by the playlist manager rather than built in
	 * place. It gates saving in onStop and reloading in onRestart, and it survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	private AudioCacheController cacheController;
	private boolean cacheBound;
	private boolean timeVisible = false;
	private final Handler mainHandler = new Handler();

	/**
	 * -1 means not yet resolved; onCreate resolves it. AccentColors.nameFor turns it into the
	 * fallback share text when no track text can be built.
	 */
	int accentColor = -1;
	/**
	 * These fields feed the track info dialog (id 2). They are filled by fillTrackInfo or restored
	 * in onCreate, and saved in onSaveInstanceState so that an open dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	/**
	 * The metadata task currently running for the progress dialog (id 3). Cancelling that dialog,
	 * or onDestroy, cancels the task and clears this field.
	 */
	MetadataLoadTask infoTask;
	/**
	 * The track whose info is being fetched. It is set before showDialog(3), because
	 * onPrepareDialog reads it to choose and start a fetch. If it is present in the saved state, a
	 * fetch counts as in progress.
	 */
	AudioItem pendingTrackInfoItem;
	volatile String lastBadHtml;

	/**
	 * Remember the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track index
	 * across the permission prompts, so the chain of dialogs, settings screen and permission
	 * result can finish the job later. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private int displayRotation = -1;
	/**
	 * Set when the platform asks to retain a non-configuration instance, and cleared again in
	 * every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Records a refresh animation that was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private CacheSyncTask cacheTask;

	/**
	 * Builds the share text for one track: the title, then any non-empty artist, album and year in
	 * parentheses, separated by commas, then the URI if the item is shareable. A track with no
	 * title uses only its URI, and a null item gives an empty title. The result is always wrapped
	 * in the listening_to string resource.
	 */
	private String buildTrackText(AudioItem item) {
		String title;

		title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist, album, year;
				boolean haveArtist, haveAlbum, haveYear;

				artist = item.artist;
				album = item.album;
				year = item.year;
				haveArtist = (artist != null && artist.length() > 0);
				haveAlbum = (album != null && album.length() > 0);
				haveYear = (year != null && year.length() > 0);
				title = item.title;
				// Example: title "Song", artist "A", album "B" and no year gives "Song (A, B)".
				// With only an album set, the parenthesis holds the album alone with no leading
				// comma.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				// Shareable items also carry their URI, separated by a space, so the receiving app
				// gets a link as well as the name.
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Final permission step before setTrackAsSound. The request is stored in the pending fields
	 * first, so the rationale dialog and onRequestPermissionsResult can finish it. Without the
	 * storage permission, the user is either asked through a rationale dialog or prompted
	 * directly. With it, the sound is set at once and the pending fields are cleared.
	 */
	private void requestStorageForSound(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingRequestArg = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean requestAnyway;

			// True after the user has already declined once. In that case an explanation dialog
			// comes first, and only its OK button issues the platform request, using the stored
			// pendingRequestCode.
			requestAnyway = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (requestAnyway) {
				DialogInterface.OnClickListener onClickListener;
				DialogInterface.OnCancelListener onCancelListener;

				onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio322187.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any other button, drops the pending request, so a
								// later permission result cannot act on a stale track index.
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The permission is already granted, so the request code maps straight to a
			// RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Other codes do nothing
			// apart from clearing the pending fields.
			switch (requestCode) {
				case 1:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON file. Callers pass a
	 * maximum age of 86400000 ms (24 hours) or 0. The outcome comes back to
	 * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent;
		intent = new Intent("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.action.LOAD", null, this, Audio322187_PlaylistManager.class);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILENAME", "Audio322187_playlist.json");
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		LinearLayout layout;
		// -1 means no background colour was found, so the controls bar keeps its colour; the text
		// tints are still recomputed from titleColor.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	// Fills the track info fields from the item and, for live streams, the server metadata.
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;

		// Compared by identity with the TrackMetadata.empty() instance, so only metadata that
		// really came from a fetch adds the stream status lines. The song title reported by the
		// server goes on its own paragraph after a blank line, below the item title.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator;

			lineSeparator = System.getProperty("line.separator");
			trackTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// sections for any track shown through this path.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**	Resets the track info fetch state: the finished task and its item are cleared.	*/
	void resetTrackInfoState() {
		infoTask = null;
		pendingTrackInfoItem = null;
	}

	/**	New track info views show from their top.	*/
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**	The info dialog is built anew when it is next shown, with the new fields.	*/
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Ends a metadata fetch and shows its result. The task and pending item are cleared
	 * immediately, and the dialog work is posted to the main looper, since the fetch callbacks
	 * hand their results in from the task classes.
	 */
	void showTrackInfoDialog(final AudioItem fromItem, final TrackMetadata metadata) {
		infoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			// The order inside matters. The progress dialog is removed first, the fields are
			// filled, the scroll is reset to the top, and showingTrackInfo is set before
			// showDialog(2), because onPrepareDialog only fills the views while that flag is true.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(fromItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(fromItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and applies tintOff. SEQUENTIAL restores the shuffle
	 * drawable with tintOn. Any other value restores the drawable, tints it with tintOn and
	 * returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			switch (mode) {
				case SHUFFLE:
					color = tintOff;
					break;
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintOn;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * stores the mode name under PLAYLIST_MODE (which getShuffleMode reads back), then shows an
	 * optional toast. Switching to SHUFFLE reshuffles the activity's playlist right away.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		SharedPreferences prefs;
		Playlist svcPlaylist;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when isSameQueue does not match it to
				// the activity's playlist, which was just reshuffled above, so a matching queue is
				// not shuffled a second time.
				if (playlist == null || !svcPlaylist.isSameQueue(playlist)) {
					svcPlaylist.reshuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// commit writes synchronously, so a getShuffleMode call right after this, for example from
		// onPrepareOptionsMenu, already sees the new value.
		prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit;

			edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Chooses the drawable and tint for each repeat mode: OFF uses the plain repeat icon with
	 * tintOn, ONE_TRACK uses the repeat-one icon with tintOff, and ALL_TRACKS uses the plain icon
	 * and ends with tintOff.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintOn;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = tintOff;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = tintOff;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first so that playback follows the new mode, then the activity's
	 * playlist, the icon, and the REPEAT_MODE preference read by getRepeatMode. The toast appears
	 * only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		SharedPreferences prefs;

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit;

			edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Dismissing with
	 * back or an outside tap goes to cancelListener instead, which lets callers clear pending
	 * state on every exit path.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder;
		AlertDialog dialog;

		builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		dialog = builder.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean showingPause;

		// The pause button shows only while the service both plays and holds this activity's
		// playlist; while another playlist plays, this screen keeps showing play.
		showingPause = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Called from CacheSyncTask on its background thread. It is true only when the cache service
	 * is bound and the file at the path it reports for this key exists on disk. An empty or null
	 * key gives false without touching the disk.
	 */
	private boolean isCachedFileReady(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Needed on Android M and later before a system sound can be changed. The request is stored
	 * first; OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult resumes the chain from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int index) {
		DialogInterface.OnClickListener onClickListener;
		DialogInterface.OnCancelListener onCancelListener;

		pendingRequestCode = requestCode;
		pendingRequestArg = index;
		onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent;

						// The package URI makes the settings screen open on this app's own toggle.
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.teldeto.btsnewsongsfakelove"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	// Hands the loaded playlist to the service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist;

			svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// Prepares Playlist for a sync before the comparisons below.
				Playlist.beginSync();
				// If the service already holds the activity's current playlist, its index is left
				// alone and only the player state is copied onto the new list.
				if (!svcPlaylist.isSameAs(playlist)) {
					int index;

					// If the service's playlist is neither the old nor the new playlist, the
					// method returns before setPlaylist, so the playlist of another screen keeps
					// playing untouched.
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					index = svcPlaylist.currentIndex();
					// The service's index is kept only while it still points at the item the
					// service is playing. Otherwise the playing item is looked up in the new list,
					// first as an item and then by URI. Example: the playing track sits at index 4
					// in the old order and at index 2 in the new list, so the new list's current
					// index becomes 2.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem current;

						current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index in place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets the rows of the new list show the same playing or paused
				// state as the service.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A single Toast is reused, so rapid messages replace each other instead of queueing; null and
	 * empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Recomputes both tints and applies them to the control bar.
	 */
	private void applyToolbarColors(int primaryTextColor) {
		int ref;
		ImageView imageView;
		TextView textView;
		Context themeContext;

		// -1 asks for the toolbar theme's foreground colour. If the theme attribute is missing,
		// tintOff keeps its previous value.
		if (primaryTextColor == -1) {
			ref = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (ref != 0) {
				themeContext = ThemeUtils.getThemeContext(this, ref);
				primaryTextColor = ThemeUtils.getForegroundColor(themeContext);
				tintOff = primaryTextColor;
			}
		} else {
			tintOff = primaryTextColor;
		}

		// tintOn starts equal to tintOff and is adjusted from it through the toolbar theme when
		// that theme resolves, giving the indicators their own tone.
		tintOn = tintOff;
		ref = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (ref != 0) {
			themeContext = ThemeUtils.getThemeContext(this, ref);
			tintOn = ThemeUtils.adjustColor(themeContext, tintOff);
		}

		imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintOff);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintOff);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintOff);
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for ringtones, the device has phone service. The first
	 * failure shows a long toast. Otherwise the item, its playlist folder and the sound type go to
	 * SetRingtoneService, which replies through the broadcasts that SetRingtoneReceiver listens
	 * for.
	 */
	private void setTrackAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track;

				track = null;
				if (playlist.isValidIndex(index)) {
					track = playlist.itemAt(index);
				}
				if (track != null) {
					// Live streams have no fixed file, so they cannot become a sound of any type.
					// getSoundTypeLabel names the type in the message.
					if (track.streamInfo.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent;
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * permission is queried again instead of trusting resultCode. If it is granted, the stored
	 * request goes on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestStorageForSound(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Makes index current in the activity's playlist, gives that playlist to the service and sends
	 * a play request for the index. trackTitleView is cleared so the next updatePlaybackControls
	 * takes the title from the service. If the service is not bound yet, it is bound, and
	 * onServiceConnected refreshes the controls.
	 */
	private void playTrackAt(int index) {
		PlaylistAdapter adapter;
		AudioItem item;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is read through the adapter. Without an adapter, or without an item at this
		// index, nothing is sent to the service, although the current index was already changed.
		adapter = (PlaylistAdapter)playlistView.getAdapter();
		item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.teldeto.btsnewsongsfakelove.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// Reuses the play intent for the bind, so the binding reaches the same service that
			// was just started.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackControls();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Row tap from the adapter. Negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Lowercasing gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value; setTrackAsSound only passes those three.
	 */
	private String getSoundTypeLabel(int soundType) {
		int resId;

		resId = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state and the
	 * no_track comparisons elsewhere always see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. A skeleton
	 * playlist carrying the storage key, stored modes and an id equal to the class name is placed
	 * in the manager's static slot, then the service expands the arrays and saves the result to
	 * the JSON file.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.PlaylistExpander expander;

		intent = new Intent("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322187_PlaylistManager.class);
		expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio322187/playlist_803092_702461_322187";
		expander.updateMode = Playlist.PlaylistUpdate.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The manager reads this static playlist when it handles the EXPAND action, so it must be
		// set before startService.
		Audio322187_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322187_track_files);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322187_track_titles);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322187_track_descriptions);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322187_track_types);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILENAME", "Audio322187_playlist.json");
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**	Brings the list's cache states up to date, once the cache service is bound.	*/
	private void startCacheSync() {
		if (audioCacheService != null && playlist != null) {
			// Only one sync runs at a time. Cancelling the old task stops its loop, which checks
			// isCancelled before each item, and also suppresses its onPostExecute refresh.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.owner = this;
			cacheTask.execute();
		}
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on the first call, then starts
	 * a cache sync and restores the saved scroll position. Finally it handles any pending
	 * auto-play once both the playlist and the service are present.
	 */
	private void refreshPlaylistView() {
		PlaylistAdapter adapter;

		if (playlistView == null) {
			return;
		}

		// A first call creates the adapter with this activity as both listeners; later calls only
		// swap the playlist into it, so the scroll state is kept.
		if (playlistView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322187);
			playlistView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		startCacheSync();

		SharedPreferences prefs;

		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex;

			// listIndex is written by savePlaybackPosition on every pause and refresh, and
			// defaults to the top row.
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame;

				isSame = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: the track plays when the service is preparing, or when
				// it is paused on a different playlist. A service playing something else is not
				// interrupted.
				if (audioService.isPreparing() || audioService.isPaused() && !isSame) {
					playTrackAt(autoPlayTrack);
				}
				// The auto-play index is used once, whether or not it led to playback, so a later
				// refresh does not start it again.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSame;

				isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !isSame) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One named preferences file holds the shuffle and repeat modes, while the activity's own
	 * getPreferences file holds the list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.teldeto.btsnewsongsfakelove.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF. valueOf throws IllegalArgumentException if the stored name
	 * matches no mode. The fallbacks to the playlist, then the service, then OFF apply only when
	 * no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs;

		repeatMode = null;
		prefs = getAudioPreferences();
		if (prefs != null) {
			String name;

			name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs;

		shuffleMode = null;
		prefs = getAudioPreferences();
		if (prefs != null) {
			String name;

			name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio322187_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Saves the first fully visible row, with -1 (no row fully visible) becoming 0, together with
	 * the playlist's player state name and current index, into the activity's preferences.
	 */
	private void savePlaybackPosition() {
		SharedPreferences prefs;
		int listIndex;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit;

				edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);

					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.currentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
	 * paused or stopped; the callers check the player state separately.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before Android M there is no separate write-settings grant, so the result is true.
	 */
	private boolean canWriteSystemSettings() {
		boolean result;

		result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Assumes a phone when the telephony manager is unavailable; only PHONE_TYPE_NONE counts as no
	 * phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager;
		boolean hasPhone = true;
		manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * Expanding the refresh item's action view shows its progress animation. Before the menu
	 * exists, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. While the
	 * service holds this playlist, the seek bar follows its duration and position and accepts
	 * seeks. Otherwise the controls are reset to an idle "no track" state. The seek bar is looked
	 * up again on every call, because onStop drops the reference.
	 */
	private void updatePlaybackControls() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration;

					duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The service title replaces the shown one only when no view is cached yet, no
					// text is set, or the text is no_track, so a now-playing text from a broadcast
					// is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					duration = audioService.getPosition();
					String timeText;
					// -1 means the service has no position yet, so the bar and text show the
					// start.
					if (duration != -1) {
						seekBar.setProgress(duration);
						timeText = TimeFormatter.format(duration);
					} else {
						seekBar.setProgress(0); timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);

					// Starts the one-second update loop in progressUpdater, which keeps reposting
					// itself while playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on each call. Only user drags seek, and only
				// while the service holds this playlist, but the time text always follows the
				// drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar aSeekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }

				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter;

				adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager's static slot before startService, because the SAVE action
	 * writes whatever playlist that slot holds to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.action.SAVE", null, this, Audio322187_PlaylistManager.class);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILENAME", "Audio322187_playlist.json");
		Audio322187_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this,  findViewById(R.id.contentAdLayout));
	}

	/**
	 * The share item is pinned to the toolbar with its icon, or removed when sharing by icon is
	 * off. The refresh item is kept only for expandable playlists, and a refresh animation
	 * requested earlier starts as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (allowShareIcon) {
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is cleared whenever refresh is not offered, so startRefreshAnimation
		// falls back to the deferred flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio items that match the stored modes each time the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem;
		SubMenu modeMenu;

		modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				MenuItem target;
				Playlist.ShuffleMode shuffleMode;
				int menuItemId = R.id.shuffle_mode_on;

				shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}
				target = modeMenu.findItem(menuItemId);
				if (target != null) {
					target.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				MenuItem target;
				Playlist.RepeatMode repeatMode;
				int menuItemId = R.id.repeat_mode_off;

				repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				target = modeMenu.findItem(menuItemId);
				if (target != null) {
					target.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Managed dialogs: id 2 shows track info and id 3 shows an indeterminate progress dialog while
	 * metadata is fetched. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;

		dialog = null;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// showDialog(3) builds it anew and runs onPrepareDialog with a fresh pending item.
			case 3:
				ProgressDialog progress;
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Dialog 2 gets the stored fields. Dialog 3 starts the fetch for pendingTrackInfoItem each
	 * time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each of the five sections (artist, album, year, stream status, description)
				// shows its heading, divider and text only when its value is non-empty, and the
				// title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText;
					titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
					}

					View heading, line;
					TextView textView;
					final ScrollView scrollView;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is restored in a post, so scrollTo runs after layout and
							// can reach positions below the first screen.
							scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Without a pending item nothing is fetched and the progress dialog removes itself.
			// Otherwise live streams query the stream server, while other tracks read their tags
			// from an asset or from the URI.
			case 3:
				if (pendingTrackInfoItem != null) {
					final AudioItem item;
					item = pendingTrackInfoItem;
					// For a live stream, when hasNewHtml is false for its URI the dialog opens at
					// once with empty metadata and no request is made.
					if (item.streamInfo.isLive()) {
						if (!hasNewHtml(item.uri)) {
							showTrackInfoDialog(item, TrackMetadata.empty());
						} else {
							pendingTrackInfoItem = item;
							MetadataFetchTask shoutcastTask;
							MetadataFetchTask.ShoutcastMetadataReceiver listener;
							listener = new MetadataFetchTask.ShoutcastMetadataReceiver() {
								@Override
								public void onMetadataPreComplete(AudioItem fromItem, boolean live) { }

								@Override
								public void onMetadataPostComplete(AudioItem fromItem, TrackMetadata metadata) {
									// A null result is replaced by the empty metadata instance, so
									// the callbacks always receive an object.
									if (metadata == null) {
										metadata = TrackMetadata.empty();
									}
									new AudioTrackCallback(Audio322187.this, item).onTrackLoaded(metadata);
								}

								@Override
								public void onMetadataFetchFailed(AudioItem fromItem, TrackMetadata failure) {
									new AudioTrackCallback(Audio322187.this, item).onLoadError(item.uri, failure.errorCode);
									resetTrackInfoState();
									mainHandler.post(new AudioTrackInfoErrorRunnable(Audio322187.this));
								}
							};
							shoutcastTask = new MetadataFetchTask(listener);
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
					} else {
						pendingTrackInfoItem = item;
						MetadataLoadTask.TrackMetadataReceiver listener;
						listener = new MetadataLoadTask.TrackMetadataReceiver() {
							@Override
							public void onMetadataPreComplete(AudioItem fromItem, boolean live, boolean local) { }

							@Override
							public void onMetadataPostComplete(AudioItem fromItem, TrackMetadata metadata) {
								if (metadata == null) {
									metadata = TrackMetadata.empty();
								}
								new AudioTrackInfoListener(Audio322187.this, item).onTrackInfo(metadata);
							}

							@Override
							public void onMetadataLoadFailed(AudioItem fromItem, TrackMetadata failure) {
								mainHandler.post(new AudioTrackInfoFallback(Audio322187.this, item));
							}
						};
						// Assets are read through a file descriptor from the AssetManager. The
						// playlist folder is prefixed when set: folder "audio" and URI "a.mp3"
						// open "audio/a.mp3".
						if (item.isAsset()) {
							AssetMetadataLoadTask assetTask;
							assetTask = new AssetMetadataLoadTask(listener);
							infoTask = assetTask;
							try {
								String assetPath;
								String folder;

								assetPath = item.uri;
								folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfoDialog(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							UriMetadataLoadTask streamTask;
							streamTask = new UriMetadataLoadTask(listener);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// The removal is posted, so it runs after this preparation has returned
					// instead of from inside it.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and player state are saved on every pause, so they are on disk before the
	 * activity can be killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stops the work that outlives the views: the metadata task and the pause blinker. The service
	 * reference is dropped here, while unbinding belongs to onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		blinker.stop();

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private View trackInfoView;

	/**
	 * Menu items carry the track index as their item id and the action as their group id.
	 * onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6, and groups 11 to 19 are also handled
	 * here. Handled groups return true even when their checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem track;
		int index;
		int groupId;

		index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		groupId = item.getGroupId();
		switch (groupId) {
			case 6:
				// track info
				if (playlist != null) {
					track = playlist.itemAt(index);
					if (track != null) {
						track.streamInfo.isLive();
						// The item must be set before showDialog(3), because onPrepareDialog reads
						// it to start the fetch.
						pendingTrackInfoItem = track;
						showDialog(3);
					}
				}
				return true;
			case 1:
				// The sound actions form a chain: the write-settings grant on Android M and later,
				// then the storage permission, then setTrackAsSound. Each step stores the request
				// code and index in the pending fields for the next one.
				if (allowRingtone) {
					if (canWriteSystemSettings()) {
						requestStorageForSound(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			case 2:
				if (allowNotificationSound) {
					if (canWriteSystemSettings()) {
						requestStorageForSound(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;
			case 3:
				if (allowAlarmSound) {
					if (canWriteSystemSettings()) {
						requestStorageForSound(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;
			case 4:
				if (allowShare) {
					Intent shareSoundFileIntent = null;
					if (playlist != null) {
						track = playlist.itemAt(index);
						if (track != null) {
							String trackInfo;

							// The text comes from buildTrackText. If it is empty, the accent
							// colour's name is put into the listening_to string instead.
							trackInfo = buildTrackText(track);
							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to, AccentColors.nameFor(this, accentColor));
							}
							shareSoundFileIntent = new Intent(Intent.ACTION_SEND);
							shareSoundFileIntent.setType("text/plain");
							shareSoundFileIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareSoundFileIntent != null) {
						startActivity(shareSoundFileIntent);
					}
				}
				return true;
			case 11:
				// download and play
				if (playlist != null) {
					track = playlist.itemAt(index);
					// Only remote tracks that are not live can be downloaded.
					if (track != null && track.isRemote() && !track.streamInfo.isLive()) {
						int requestCode;
						Playlist autoPlaylist;
						String title;
						Intent playIntent;
						Intent playlistLoadIntent;
						PendingIntent finalPlayIntent;

						// The play request is wrapped in a PendingIntent for AudioService. It
						// carries the track index, the playlist id, the manager prefix, an
						// optional title, and a nested PendingIntent that reloads the playlist
						// file. Fresh request codes from IdGenerator keep these PendingIntents
						// distinct, since the platform matches PendingIntents without comparing
						// extras.
						requestCode = IdGenerator.next();
						autoPlaylist = playlist;
						title = track.title;
						playIntent = new Intent("com.teldeto.btsnewsongsfakelove.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYER_TYPE", 0);
						if (autoPlaylist != null) {
							playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYLIST_ID", autoPlaylist.playlistId);
						}
						playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYLIST_MANAGER_PREFIX", Audio322187_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.TITLE", title);
						}
						playlistLoadIntent = Audio322187_PlaylistManager.createLoadIntent(this, "Audio322187_playlist.json");
						playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						finalPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a PendingIntent the download is not started, and a toast
						// explains why.
						if (finalPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

							return true;
						}
						// Goes through the bound cache service when there is one; otherwise it
						// starts the service with a DOWNLOAD intent that carries the same
						// auto-play PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.downloadWithOptions(track.uri, false, true, finalPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.teldeto.btsnewsongsfakelove.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.AUTOPLAY_INTENT", finalPlayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				// download
				if (playlist != null) {
					track = playlist.itemAt(index);
					// Plain download: the same remote, not-live rule, with no auto-play.
					if (track != null && track.isRemote() && !track.streamInfo.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri);
						} else {
							Intent downloadIntent = new Intent("com.teldeto.btsnewsongsfakelove.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			case 13:
				// cancel download
				if (playlist != null && audioCacheService != null) {
					track = playlist.itemAt(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			// Both groups play the track through playTrackAt.
			case 14:
			case 15:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// pause
				if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(index))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent;
					pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			case 17:
				// stop
				if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(index))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent;
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			case 18:
				// go to start
				if (audioService != null && playlist != null) {
					boolean isFullTrackSelected, result;

					result = false;
					// For the track playing now, the service seeks to 0 and its cached progress is
					// reset. For any other track only the cached progress is reset, which needs
					// the cache service. The list is redrawn only when something changed.
					isFullTrackSelected = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(index));
					if (isFullTrackSelected) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.uriAt(index), 0);
						}
						result = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.uriAt(index), 0);
							result = true;
						}
					}

					if (result) {
						RecyclerView.Adapter adapter;
						adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// delete cached file
				if (playlist != null) {
					track = playlist.itemAt(index);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(track.uri);
						} else {
							Intent deleteIntent = new Intent("com.teldeto.btsnewsongsfakelove.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the long-press menu for one row. Every item's id is the row position, which
	 * onContextItemSelected reads back as the track index.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem track;

		if (playlist != null && playlist.isValidIndex(position)) {
			track = playlist.itemAt(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				// The track info entry appears only when the row holds an item; otherwise the menu
				// gets a generic header.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone) {
				// The ringtone entry is left out on devices without phone service, matching the
				// check in setTrackAsSound.
				if (hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Share takes the service's current track first: its title unless it equals no_track, plus its
	 * URI if shareable. Otherwise it uses the playlist's current item through buildTrackText, and
	 * then the accent colour name. The shuffle cases leave handled false, so the base class also
	 * sees those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		Intent shareSoundFileIntent;
		String trackInfo;

		handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				trackInfo = "";
				if (audioService != null && audioService.hasTrack()) {
					String title;

					title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}
					AudioItem currentTrack;
					currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isShareable()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += currentTrack.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					AudioItem track;

					// Reached when the service has no track; a playlist current index of -1 skips
					// this and leaves the text empty.
					track = playlist.currentItem();
					trackInfo = buildTrackText(track);
				}
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AccentColors.nameFor(this, accentColor));
				}

				shareSoundFileIntent = new Intent(Intent.ACTION_SEND);
				shareSoundFileIntent.setType("text/plain");
				shareSoundFileIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareSoundFileIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat changes need a playlist; without one the item falls through to the base
			// class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent;
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		// The method returns false only when the item was not handled here and the base class
		// rejects it.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Codes 1 to 3 are the storage requests from requestStorageForSound. A grant applies the
	 * stored track index with the matching sound type; other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, whatever its code or outcome.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds both services and registers the three local receivers; onStop undoes each step.
	 * localBroadcastManager is set in onCreate, which always runs first.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		Intent playIntent;

		// Binding with BIND_AUTO_CREATE creates the service if needed, and the flags prevent a
		// second bind while one is pending or connected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			playIntent = new Intent("com.teldeto.btsnewsongsfakelove.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound holds bindService's return value, so a failed bind is not unbound later
			// in onStop.
			cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when none is registered, so repeated starts do not
		// register duplicates.
		if (audioServiceReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.broadcast.STATE_CHANGED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldeto.btsnewsongsfakelove.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the services connect, so it usually shows the idle state; onServiceConnected
		// refreshes the controls again.
		updatePlaybackControls();
	}

	/**
	 * Releases everything onStart set up.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is neither saving nor expanding, so this
		// save does not overlap a save or expansion already under way.
		if (playlistExpandable && !Audio322187_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are cleared together, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after a restart, and clearing seekBar stops the receiver
		// from updating a stale widget.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Saves the track info fields, the pending fetch item and the menu flags, which onCreate
	 * restores. The scroll offset is read from the live dialog only while it is shown. Keys such
	 * as "LastBad7Html" must match the ones onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv;
				sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					int scrollY;

					scrollY = sv.getScrollY();
					trackInfoScrollY = scrollY;
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * For expandable playlists, the manager's stored status decides the reload: EXPANDED expands
	 * again from the resources, while SAVED loads the JSON file if it is at most 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			PlaylistStatus status;

			AdHelper.refresh();

			status = Audio322187_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Control bar buttons. Prev and next go to the service while it holds this playlist; otherwise
	 * they only move the activity's own current index and redraw the rows. Shuffle toggles between
	 * SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
	 * a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id;

		id = view.getId();
		// Play hands this playlist to the service and plays its current index, or 0 when there is
		// no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playIntent;
				playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playIntent;
				playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent playIntent;
				playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter;
					adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter;
					adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			String msg;
			Playlist.ShuffleMode shuffleMode;

			shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				msg = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				msg = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, msg);
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode;
			String msg;

			repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, msg);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, msg);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, msg);
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio322187_activity_title);

		ViewStub controlStub;
		// The controls layout is inflated into the stub. With an inflated id of -1 (View.NO_ID),
		// the inflated view keeps its own id.
		controlStub = findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(-1);
			View mv = controlStub.inflate();
			if (mv == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once; it is used only for the fallback share text.
		if (accentColor == -1) {
			accentColor = AccentColors.resolve(this);
		}

		boolean restoringTrackInfo;
		restoringTrackInfo = false;
		// Restores the dialog and menu state. restoringTrackInfo becomes true when the info dialog
		// was open or a fetch was pending, which makes loadPlaylist below use a maximum age of 0
		// instead of 24 hours.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent;
		intent = getIntent();
		if (intent != null) {
			// The notification flag is read but not used.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded through it (the result
		// arrives by broadcast), and any other playlist is built here from the resource arrays and
		// shown at once. When the manager is busy, its pending broadcast brings the playlist, and
		// the refresh animation resumes if it is expanding.
		if (!Audio322187_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.requiresExpansion(this, R.array.Audio322187_track_types, R.array.Audio322187_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander;
				expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio322187/playlist_803092_702461_322187";
				expander = expander.withResources(this, R.array.Audio322187_track_files, R.array.Audio322187_track_titles, R.array.Audio322187_track_descriptions, R.array.Audio322187_track_types);
				expander.updateMode = Playlist.PlaylistUpdate.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation these flags already came from the saved state; they are computed
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.requiresExpansion(this, R.array.Audio322187_track_types, R.array.Audio322187_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio322187_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys control music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this,  findViewById(R.id.contentAdLayout));

		Display display;

		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme-derived tints apply until onToolbarSwatchReady supplies real colours.
		applyToolbarColors(-1);
	}

	/**
	 * Reconciles each playlist row with the cache service's records on a background thread. It
	 * returns whether any record changed, and onPostExecute redraws the list if so.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio322187 owner;

		@Override
		protected final void onCancelled() { }

		/**
		 * Runs on the UI thread. A cancelled task skips the redraw, because a newer sync started
		 * by startCacheSync will do it.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean boolResult;
			RecyclerView.Adapter adapter;

			boolResult = (Boolean)result;
			if (!isCancelled() && boolResult.booleanValue()) {
				if (owner.playlistView != null) {
					adapter = owner.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated;

			updated = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				int size, i;
				AudioItem item, playingTrack;
				String uri;
				boolean cacheEnabled, autoDownload, isCurrentPlaylist;

				cacheEnabled = CacheSettings.isCacheEnabled();
				autoDownload = CacheSettings.isQueueEnabled();
				// With the playback service bound, the playing and paused states are also
				// reconciled; without it only the download flags are checked.
				if (owner.audioService != null) {
					isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For another screen's playlist, AudioItem.empty() is compared instead of the
					// service's item, and the !isCurrentPlaylist checks below settle those rows.
					playingTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					size = owner.playlist.size();
					for (i = 0; i < size && !isCancelled(); i++) {
						item = owner.playlist.itemAt(i);
						if (item == null) {
							continue;
						}

						uri = item.uri;

						boolean matchesCurrentTrack;

						matchesCurrentTrack = item.isSameTrack(playingTrack);
						if (owner.audioCacheService.isCached(uri)) {
							CacheItem cacheItem;
							CacheItem.CacheState state;

							cacheItem = owner.audioCacheService.getItem(uri);
							// A flagged record is unflagged when caching is off or its file is
							// gone. Example: flagged, cache enabled, file missing means
							// setFlag(uri, false) and updated becomes true.
							if (cacheItem.flagged) {
								if (!(cacheEnabled && owner.isCachedFileReady(cacheItem.key))) {
									owner.audioCacheService.setFlag(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.isCachedFileReady(cacheItem.key)) {
									owner.audioCacheService.setFlag(uri, true);
								} else {
									owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							state = cacheItem.state;
							// With queueing enabled, QUEUED records for remote, not-live tracks
							// are downloaded now. PLAYING or STREAMING marks left on any track
							// that is not the service's current one become STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.streamInfo.isLive()) {
									owner.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !matchesCurrentTrack)) {
								owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current track gets STREAMING or PLAYING while playing, or PAUSED
						// while paused. A stopped service leaves its record as it is.
						if (isCurrentPlaylist && matchesCurrentTrack) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					size = owner.playlist.size();
					for (i = 0; i < size && !isCancelled(); i++) {
						item = owner.playlist.itemAt(i);
						if (item == null) {
							continue;
						}

						uri = item.uri;

						if (owner.audioCacheService.isCached(uri)) {
							CacheItem cacheItem;
							cacheItem = owner.audioCacheService.getItem(uri);

							if (cacheItem.flagged) {
								if (cacheEnabled && owner.isCachedFileReady(cacheItem.key)) {
									continue;
								}
								owner.audioCacheService.setFlag(uri, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.isCachedFileReady(cacheItem.key)) {
									owner.audioCacheService.setFlag(uri, true);
								} else {
									owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								// Records in other states are skipped without marking a change;
								// only the flag and DOWNLOADED fixes count.
								continue;
							}
							updated = true;
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService svc;
					svc = owner.audioCacheService;
				}
			}

			return new Boolean(updated);
		}
	}

	/**
	 * Stops the pause blinker and forces the time visible again, since the blinker may have left
	 * it hidden. Nothing happens while the time view has not been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if ("com.teldeto.btsnewsongsfakelove.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.teldeto.btsnewsongsfakelove.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playback broadcasts, but only while the service holds this activity's playlist, so
	 * playback from another screen does not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			final boolean inThisPlaylist;
			inThisPlaylist = isPlayingCurrentPlaylist();
			if (!inThisPlaylist) {
				return;
			}

			if ("com.teldeto.btsnewsongsfakelove.broadcast.STATE_CHANGED".equals(action)) {
				String stateName;

				stateName = intent.getStringExtra("com.teldeto.btsnewsongsfakelove.extra.STATE");
				intent.getIntExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYER_TYPE", 0);

				AudioService.PlayerState state;
				// valueOf throws when the STATE extra is missing or names no PlayerState.
				state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Paused keeps the pause position and blinks the time. Stopped resets the bar
					// and time and blanks the title unless it already reads no_track.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing runs the full refresh, which also starts the one-second progress
					// loop.
					case Playing:
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Preparing shows the incoming title and the pause button at once, with the
					// time reset to the start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so each row's playing mark follows
				// the service.
				RecyclerView.Adapter adapter;
				adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.teldeto.btsnewsongsfakelove.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates come from the service; they apply only once the seek bar has
				// been found.
				if (seekBar != null) {
					int seekPosition;
					seekPosition = intent.getIntExtra("com.teldeto.btsnewsongsfakelove.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.teldeto.btsnewsongsfakelove.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text;
				text = intent.getStringExtra("com.teldeto.btsnewsongsfakelove.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. While the service is stopped, a real
				// title is blanked so stale text does not remain.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.teldeto.btsnewsongsfakelove.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.teldeto.btsnewsongsfakelove.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a broadcast without a message changes nothing.
				String message;
				message = intent.getStringExtra("com.teldeto.btsnewsongsfakelove.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Refreshes the seek bar and time once per second. It posts itself again only while the
	 * service is playing, so the loop ends by itself on pause or stop.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			int pos;
			if (seekBar != null) {
				pos = audioService.getPosition();
				// On -1 the time text shows "0:00", and SeekBar clamps the negative progress to
				// its minimum.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the current time between visible and invisible, producing the blink that
	 * signals a paused track.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * On connection the activity shares the service's playlist object, then carries out any
	 * pending auto-play. On disconnection only the bound flag is cleared.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Playlist svcPlaylist;

			// The binder exposes the service through serviceRef; the cast assumes the service
			// returns a LocalBinder.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;

			updatePlaybackControls();

			// A track that was already paused when the screen opened starts blinking at once.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this activity's playlist
				// without starting playback.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When both playlists match, the activity adopts the service's instance, so
					// index and state changes made by the service show up directly in the list.
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter;
						adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// The explicit auto-play index takes priority over the pending play-first-track
				// request, and both are cleared after use.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService is kept here, and serviceBinding stays false, so a rebind happens only
			// through the next onStart.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file and asks for this screen's own cache file to be merged
			// into it, then reconciles the rows against the merged records.
			audioCacheService.changeCacheFile("audio_cache.dat");
			audioCacheService.requestMerge("Audio322187_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one. A missing saved playlist triggers expansion, and only an expansion error acts, by
	 * stopping the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if ("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist plManPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean sameAsService;

				sameAsService = true;
				// && binds tighter than ||. sameAsService is false with no service, or when the
				// service holds a playlist that differs from the current one. A service with no
				// playlist counts as the same. This is computed before the playlist is replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					sameAsService = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The manager's static playlist is the loaded result. The stored repeat and
				// shuffle modes override whatever it carried.
				plManPlaylist = Audio322187_PlaylistManager.getCurrentPlaylist();
				if (plManPlaylist != null) {
					playlist = plManPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now carrying the stored modes, is written back through
					// the manager.
					savePlaylist();
					// When the service was on this screen's playlist, or on none, it switches to
					// the new instance.
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackControls();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist plManPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean sameAsService;

				sameAsService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					sameAsService = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				plManPlaylist = Audio322187_PlaylistManager.getCurrentPlaylist();
				if (plManPlaylist != null) {
					playlist = plManPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Expansion already saves through its SAVE_AFTER_EXPANDING extra, so this
					// branch does not save again; it stops the refresh animation started by
					// expandPlaylist.
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.teldeto.btsnewsongsfakelove.Audio322187.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString;
				PlaylistStatus status;

				statusString = intent.getStringExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the STATUS extra names no PlaylistStatus. Only
					// ERROR_EXPANDING has an effect, ending the refresh animation that
					// expandPlaylist started.
					status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
