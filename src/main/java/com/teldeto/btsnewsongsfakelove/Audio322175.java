/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and lets the
 * user cache, share or inspect a track, or set it as ringtone, notification or alarm sound. The
 * playlist is built from resource arrays in onCreate, or loaded, expanded and saved by
 * Audio322175_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new list
 * synced to the service. Commands go to the service as intents, and its state comes back through
 * AudioServiceReceiver and a once-a-second progress poll. onStart binds both services and
 * registers three local receivers, and onStop undoes all of it. Ringtone requests pass a
 * settings-write check and then a storage permission check, with the type and track held in
 * fields.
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
import android.support.v4.content.ContextCompat;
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
 * Acts as click listener for the control bar buttons and as both item and menu listener of the
 * PlaylistAdapter that refreshPlaylistView creates with this activity passed for each role.
 */
public class Audio322175 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
	/**
	 * Managed dialog ids: onCreateDialog builds each dialog, onPrepareDialog fills it on every
	 * show, and removeDialog forces a rebuild on the next showDialog.
	 */
	static final int DIALOG_STREAM_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * These request codes double as the ringtone kind, so onRequestPermissionsResult and
	 * setRingtoneWithPermission can map a code straight back to a RingtoneManager type; context
	 * menu groups 1 to 3 pick them.
	 */
	private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
	private static final int ALARM_PERMISSIONS_REQUEST = 3;
	
	private static boolean firstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * instance state and compared against the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	/**
	 * Set when the playback connection arrives and cleared in onDestroy; every use checks it for
	 * null because it is absent until the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Holds the return value of bindService, so it turns true before the connection callback;
	 * onStop unbinds whenever it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one cache pass runs: startCacheTask cancels the previous task before starting a new
	 * one, and onStop cancels it.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Inflated each time onCreateDialog builds the stream info dialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Text shown in the stream info dialog. fillTrackInfo sets these fields, onCreate restores
	 * them from the saved bundle, and onPrepareDialog hides any section whose text is null or
	 * empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. The context menu sets it before showing the progress
	 * dialog, and onPrepareDialog reads it to start the fetch; it is also saved in the bundle.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when a result or failure arrives.
	 */
	MetadataLoadTask pendingTask;
	/**
	 * Compared with a live stream's URI in isDifferentFromLastHtml; when they match,
	 * onPrepareDialog shows empty info instead of fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the playlist manager rather than straight from
	 * resources; it decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts as soon as both the playlist and the service exist, whichever
	 * arrives second; it is cleared once consumed.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning asks for the refresh spinner to start once the menu item exists;
	 * needRefreshAction keeps the refresh item in the options menu.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	/**
	 * True while the stream info dialog should show; onPrepareDialog fills the dialog only when it
	 * is set, and the dialog's OK and cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController cacheController;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves the accent colour; the share actions pass it to
	 * AccentColors.nameFor for their fallback text.
	 */
	int themeColor = -1;
	/**
	 * -1 in both means no ringtone request is pending; they are set when a permission flow starts
	 * and reset on every path that ends it.
	 */
	private int permissionRequestCode = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused so a quick second message replaces the first instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors; activeColor tints the enabled controls and inactiveColor the
	 * shuffle and repeat indicators when off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested stays true from
	 * bindService until onStop, so onStart never binds twice and onStop unbinds even before the
	 * connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted from metadata callbacks
	 * run on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
	 * once by whichever of onServiceConnected or refreshPlaylistView runs with both playlist and
	 * service present.
	 */
	private int autoPlayTrack = -1;
	
	//	Binds to the playback service.
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; later uses of audioService check it
			// for null.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;
			
			// The UI is refreshed first so the seek bar, times and title reflect the service
			// before the playlist is reconciled.
			updatePlaybackUi();
			
			// A track of this playlist paused in the service makes the elapsed time blink, as the
			// Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				blinkCurrentTime();
			}
			
			//	Let the service know what the current playlist is.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// When the service already holds a non-empty playlist that matches ours, the
				// service's instance is adopted so both sides share one current index and player
				// state; a non-matching one is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// With no playlist in the service, ours is handed over with auto-play off so
					// nothing starts by itself.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// An explicit track from the intent wins over the generic pending auto-play of
				// track 0; both flags are cleared so a later refresh does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	//	Binds to the audio cache service.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;
			
			// The cache file is switched before the per-activity cache file is merged in, and only
			// then is the cache pass started, because startCacheTask does nothing until
			// cacheService is set.
			cacheService.changeCacheFile("audio_cache.dat");
			cacheService.requestMerge("Audio322175_cache.dat");
			startCacheTask();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			
			// The cache controller is dropped with the connection.
			cacheController = null;
		}
	};
	
	//	Toggles the elapsed time view to make it blink.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	//	Updates the seek bar and elapsed time once a second while playing.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					
					// The service reports -1 when it has no position; the bar still receives -1
					// but the text falls back to "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					
					//	Are we still playing?
					if (audioService.isPlaying()) {
						//	Yes; wake me up in 1 second.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the share text for one track. With title "Song", artist "Art", no album and year "Y",
	 * the text becomes "Song (Art, Y)"; a shareable item then gets a space and its URI. Without a
	 * title, the URI alone is used. The result is wrapped in the listening_to string.
	 */
	private String describeNowPlaying(final AudioItem item) {
		String tmp = "";
		
		if (item != null) {
			String s = item.title;
			
			//	First, the track title.
			if (s != null && s.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				
				//	If we have artist, album, and/or year, append those in parentheses.
				if (haveArtist || haveAlbum || haveYear) {
					s += " (";
					
					if (haveArtist) {
						s += artist;
						
						if (haveAlbum) {
							s += ", ";
							s += album;
						}
						
						if (haveYear) {
							s += ", ";
							s += year;
						}
					} else if (haveAlbum) {
						s += album;
						
						if (haveYear) {
							s += ", ";
							s += year;
						}
					} else if (haveYear) {
						s += year;
					}
					
					s += ")";
				}
				
				tmp = s;
				
				if (item.isShareable()) {
					if (tmp.length() > 0) {
						tmp += " ";
					}
					
					tmp += item.uri;
				}
			} else {
				//	No title; use the URI instead.
				String uri = item.uri;
				
				if (uri != null && uri.length() > 0) {
					tmp = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, tmp);
	}
	
	/**
	 * type is one of the three request codes. If storage writing is not granted, it asks for it,
	 * either after a rationale dialog or directly, using type as the request code so
	 * onRequestPermissionsResult can finish the job; if granted, it sets the sound right away.
	 */
	private void setRingtoneWithPermission(final int type, final int track) {
		/*	Stash the track info in case they want to set the ringtone:	*/
		permissionRequestCode = type;
		pendingPermissionTrack = track;
		// Track and type are stashed first, because the rationale dialog and the permission
		// callback both run later and read them back from these fields.
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (result != PackageManager.PERMISSION_GRANTED) {
			/*	Do we need to show a rationale for this?	*/
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			if (showRationale) {
				// The rationale dialog uses one listener for OK and Cancel, so the switch on which
				// decides: OK asks for the permission and any other button drops the pending
				// request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio322175.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;
									
									default:
										/*	Cleanup and ignore request:	*/
										permissionRequestCode = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								/*	Cleanup and ignore request:	*/
								permissionRequestCode = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				/*	Just go get the permission:	*/
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			/*	Cool; go set the designated ringtone type:	*/
			switch (type) {
				// Each request code maps to one RingtoneManager type; after the call both pending
				// fields go back to -1.
				case RINGTONE_PERMISSIONS_REQUEST:
					setRingtoneFor(track, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case NOTIFICATION_PERMISSIONS_REQUEST:
					setRingtoneFor(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case ALARM_PERMISSIONS_REQUEST:
					setRingtoneFor(track, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
			}
			
			/*	Cleanup and go:	*/
			permissionRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/*	Asks the playlist manager to load the saved playlist unless it is older than maxAgeMS.	*/
	private void loadPlaylistIfStale(long maxAgeMS) {
		// The playlist manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
		// which PlaylistManagerReceiver handles.
		Intent intent = new Intent("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.action.LOAD",
				null, this, Audio322175_PlaylistManager.class);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILENAME",
				"Audio322175_playlist.json");
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMS);
		startService(intent);
	}
	
	//	Fills the track info fields shown by the stream info dialog.
	private void fillTrackInfo(final AudioItem track, final TrackMetadata trackData) {
		String shoutcastInfo;
		
		// Only the shared empty() instance is recognised as empty, since this compares by
		// identity; any other metadata builds the status block.
		if (trackData != null && trackData != TrackMetadata.empty()) {
			String lineBreak = System.getProperty("line.separator");
			
			if (trackData.getSongTitle().length() > 0) {
				// Title "Intro" with song title "Radio" gives "Intro", two line breaks, then
				// "Radio".
				trackInfoTitle = track.title + lineBreak + lineBreak + trackData.getSongTitle();
			} else {
				trackInfoTitle = track.title;
			}
			
			// A non-zero onlineStatus selects the online text; the status block then lists
			// listeners, peak, maximum and bitrate, one per line.
			shoutcastInfo = getString(trackData.onlineStatus != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo += lineBreak;
			shoutcastInfo += getString(R.string.metadata_current_listeners,
					trackData.currentListeners,
					trackData.uniqueListeners);
			shoutcastInfo += lineBreak;
			shoutcastInfo += getString(R.string.metadata_peak_listeners,
					trackData.peakListeners);
			shoutcastInfo += lineBreak;
			shoutcastInfo += getString(R.string.metadata_max_listeners, trackData.maxListeners);
			shoutcastInfo += lineBreak;
			shoutcastInfo += getString(R.string.metadata_bitrate, trackData.bitrate);
		} else {
			trackInfoTitle = track.title;
			shoutcastInfo = "";
		}
		
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// for any track filled by this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}
	
	//	Resets the track info fetch state: the finished task and its item are cleared.
	void resetTrackInfoState() {
		pendingTask = null;
		pendingTrackItem = null;
	}
	
	//	New track info views show from their top.
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}
	
	//	The info dialog is built anew when it is next shown, with the new fields.
	void prepareTrackInfoDialog() {
		// Removing the dialog makes the next showDialog call onCreateDialog again, inflating a
		// fresh view for the new fields.
		removeDialog(DIALOG_STREAM_INFO);
	}
	
	/**
	 * Metadata callbacks may call this off the main thread, so all dialog work is posted to the
	 * handler. The pending fields are cleared at once so cancelling the progress dialog can no
	 * longer cancel a task that has finished.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata trackData) {
		pendingTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Order matters: the progress dialog goes first, then the fields and scroll
					// reset, and showingTrackInfo is set before showDialog because onPrepareDialog
					// fills the view only while it is true.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(track, trackData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_STREAM_INFO);
					isDifferentFromLastHtml(track.uri);
				}
			});
		}
	}
	
	/*	Update shuffle button's mode.	*/
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, stores the mode under PLAYLIST_MODE for getShuffleMode, and shows the optional
	 * feedback text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String userFeedback) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			// The service's playlist is reshuffled only when there is no activity playlist or when
			// isSameQueue reports it differs from ours.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.isSameQueue(playlist)) {
						servicePlaylist.reshuffle();
					}
				} else {
					servicePlaylist.reshuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call straight after sees the
				// new value.
				editor.commit();
			}
		}
		
		if (userFeedback != null && userFeedback.length() > 0) {
			showToast(userFeedback);
		}
	}
	
	//	Update repeat button's mode.
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Repeat mode goes to the service first, then to the activity playlist, the indicator, and the
	 * REPEAT_MODE preference read by getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String userFeedback) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (userFeedback != null && userFeedback.length() > 0) {
			showToast(userFeedback);
		}
	}
	
	/**
	 * OK and Cancel share one listener, so callers must branch on the button; dismissing by back
	 * or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	//	Shows or hides the Play and Pause buttons according to service playback status.
	private void updatePlayPauseButtons(final boolean playing) {
		boolean actuallyPlaying = (playing && isPlayingThisPlaylist());
		
		//	Show Play button, or don't...
		if (playButton == null) {
			// Buttons are looked up lazily and cached for later calls.
			playButton = findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (!actuallyPlaying) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		
		//	Show Pause button, or don't...
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	//	Whether the cached file for the given key exists on disk.
	private boolean cachedFileExists(final String key) {
		// False for a missing service or an empty key; otherwise it asks the cache service for the
		// key's path and checks that file on disk.
		return (cacheService != null && key != null && key.length() > 0 &&
				new File(cacheService.getCachedPath(key)).exists());
	}
	
	private boolean isDifferentFromLastHtml(final String html) {
		// A null URI counts as not different, so nothing is fetched for it.
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * Explains the need, then on OK opens the system screen for managing this package's
	 * settings-write grant with request code 50; onActivityResult picks up the stashed type and
	 * track when the user returns.
	 */
	private void requestSettingsPermission(final int type, final int track) {
		/*	Stash the track info in case they want to set the ringtone:	*/
		permissionRequestCode = type;
		pendingPermissionTrack = track;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.teldeto.btsnewsongsfakelove"));
								startActivityForResult(intent, 50);
								break;
							}
							
							default: {
								/*	Cleanup and ignore request:	*/
								permissionRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						/*	Cleanup and ignore request:	*/
						permissionRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				});
	}
	
	//	Hands a freshly loaded playlist to the service, keeping the current track where possible.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.beginSync();
				
				// When the service's list matches the new one but not the old, the current track
				// is located in the new list, by item first and then by URI, and made current
				// there.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.currentIndex();
					
					// The service's own current index is trusted only if it points at the item
					// actually playing; otherwise the item is searched for, and without a current
					// item the index becomes -1 and is not applied.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new list takes the service's player state so the UI reads the same state
				// from either object.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			
			// Reached in both remaining cases, so the service always ends up with the new list and
			// a start index of 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			//	Do we need to create the toast?
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * With -1 the accent comes from the toolbar theme's foreground colour; otherwise the given
	 * colour is used. The inactive colour is derived from the active one through the toolbar
	 * theme, or equals it when no theme attribute resolves.
	 */
	private void applyThemeColors(int themeAccentColor) {
		if (themeAccentColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			
			if (theme != 0) {
				themeAccentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, theme));
				activeColor = themeAccentColor;
			}
		} else {
			activeColor = themeAccentColor;
		}
		
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		
		if (theme != 0) {
			inactiveColor = ThemeUtils.adjustColor(ThemeUtils.getThemeContext(this, theme), activeColor);
		}
		
		//	Update other visual elements:
		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView value = findViewById(R.id.track_title);
		if (value != null) {
			value.setTextColor(activeColor);
		}
		
		value = findViewById(R.id.time_current);
		if (value != null) {
			value.setTextColor(activeColor);
		}
		
		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		value = findViewById(R.id.time_total);
		if (value != null) {
			value.setTextColor(activeColor);
		}
	}
	
	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a non-live item, and
	 * phone service for the ringtone type only. For example, on a device without telephony a
	 * notification sound is allowed but a ringtone shows the no-phone message.
	 */
	private void setRingtoneFor(final int track, final int type) {
		boolean hasExtStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		
		if (!hasExtStorage) {
			// getRingtoneTypeName throws for unknown types, so type must be one of the three
			// RingtoneManager constants the callers pass.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem item = null;
			
			if (playlist.isValidIndex(track)) {
				item = playlist.itemAt(track);
			}
			
			if (item != null) {
				//	A live stream can't be used as a ringtone:
				if (item.streamInfo.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else {
					boolean hasPhoneService = hasPhoneService();
					if (hasPhoneService || type != RingtoneManager.TYPE_RINGTONE) {
						// The ringtone service receives the item, the playlist folder and the
						// type; its result comes back to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.teldeto.btsnewsongsfakelove.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	//	Get the selected item, set the track list, and start the playback service.
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// recyclerView is set in onCreate, so this assumes onCreate has run.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedTrack = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		
		if (selectedTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.teldeto.btsnewsongsfakelove.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Dropping the cached title view makes setTrackTitle look it up again.
			titleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			
			updatePlaybackUi();
		}
	}
	
	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private static String getEventName() {
		// Returns "audio_event"; lower-casing the constant does not change it.
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(final int type) {
		int nameId;
		
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(nameId);
	}
	
	private void setTrackTitle(final String title) {
		// The text is recorded even without a view, so updatePlaybackUi and instance saving still
		// see it.
		statusText = title;
		
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	//	Asks the playlist manager to rebuild the playlist from the resource arrays.
	private void expandPlaylist() {
		Intent intent = new Intent("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio322175_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio322175/playlist_803092_702461_322175";
		expander.updateMode = Playlist.PlaylistUpdate.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio322175_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio322175_track_files);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio322175_track_titles);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio322175_track_descriptions);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio322175_track_types);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILENAME", "Audio322175_playlist.json");
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshSpinner();
	}
	
	//	Brings the list's cache states up to date, once the cache service is bound.
	private void startCacheTask() {
		if (cacheService != null && playlist != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}
	
	//	Shows the current playlist in the list and starts any pending auto-play.
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio322175));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		startCacheTask();
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				// The && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. A service paused on this list, or
				// playing anything, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				
				// The explicit track is consumed even if the service state kept it from playing,
				// so a later refresh will not start it.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
	private SharedPreferences getAppPreferences() {
		// One preference file stores the shuffle and repeat modes for this activity.
		return (getSharedPreferences("com.teldeto.btsnewsongsfakelove.AudioActivity", MODE_PRIVATE));
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as the default; only a missing preferences object leads to the
	 * playlist, then the service, then OFF. valueOf throws if the stored name is not a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = (prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null);
		
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			
			repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = (prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
		
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in this activity's private preferences; nothing is saved
	 * without a layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int topItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItemPosition == RecyclerView.NO_POSITION) {
				topItemPosition = 0;
			}
			
			//	Remember playlist position:
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItemPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The gate for most UI updates: true only when both objects exist and the service holds a list
	 * that isSameAs ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private boolean canWriteSystemSettings() {
		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager telephoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service, so only an explicit
		// PHONE_TYPE_NONE blocks ringtones.
		return (telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Spins the refresh item if it exists; if not, refreshSpinning stays true so
	 * onCreateOptionsMenu starts the spinner once the menu is built.
	 */
	private void updateRefreshSpinner() {
		boolean setSpinning = true;
		
		//	Without a menu item yet, remember to start the spinner once the menu is created.
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			setSpinning = false;
		}
		
		refreshSpinning = setSpinning;
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		
		refreshSpinning = false;
	}
	
	/*	Update the UI state according to what is playing/loaded.	*/
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				//	Service has a track loaded; set seekbar max and current position.
				if (audioService.hasTrack()) {
					int duration;
					
					seekBar.setMax(audioService.getDuration());
					
					// The service title replaces the current one only when no title view is
					// cached, no text was set, or the text is still the no_track placeholder.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					
					duration = audioService.getPosition();
					
					if (duration != -1) {
						seekBar.setProgress(duration);
						setCurrentTime(TimeFormatter.format(duration));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					duration = audioService.getDuration();
					
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					
					// The progress poll starts only while playing; progressRunnable reposts itself
					// from there.
					if (audioService.isPlaying()) {
						//	Set the progress timer.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					//	Set the seekbar progress to 0 position.
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
						// Only user drags seek, and only while this list is the one playing; the
						// time text follows the thumb either way.
						if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar bar) { }
					
					@Override
					public final void onStopTrackingTouch(SeekBar bar) { }
				});
				
				//	Adjust the play and pause button states.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				//	Reset play/pause button visibility
				updatePlayPauseButtons(false);
				
				setCurrentTime("0:00");
				setTotalTime("0:00");
				
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				// The list is redrawn so rows drop any playing marks.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void savePlaylist() {
		// The playlist is handed over through the manager's static slot before the save intent,
		// since the intent carries only the file name; the PLAYLIST_SAVED reply needs no handling.
		Intent intent = new Intent(
				"com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.action.SAVE",
				null, this, Audio322175_PlaylistManager.class);
		intent.putExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.FILENAME",
				"Audio322175_playlist.json");
		Audio322175_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void blinkCurrentTime() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	@Override
	public final void onTrackSelected(final int listIndex) {
		// Negative indexes come from rows with no position and are ignored.
		if (listIndex < 0) {
			return;
		}
		
		playTrack(listIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, final int selectedItem) {
		if (playlist != null && playlist.isValidIndex(selectedItem)) {
			AudioItem selectedTrack = playlist.itemAt(selectedItem);
			
			if (selectedTrack != null) {
				menu.setHeaderTitle(selectedTrack.title);
				menu.add(6, selectedItem, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio322175_activity_title));
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				/*	If there was an unprocessed request, finish:	*/
				if (permissionRequestCode != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingPermissionTrack);
				}
			} else {
				/*	Cleanup and ignore request:	*/
				permissionRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The service gets this activity's playlist before the play intent so the
						// index in the intent refers to it.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						
						Intent intent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
						
						int playlistIndex = (playlist != null ? playlist.currentIndex() : 0);
						intent.putExtra("com.teldeto.btsnewsongsfakelove.extra.TRACK_INDEX", playlistIndex);
						intent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYER_TYPE", 0);
						startService(intent);
						
						getEventName();
						getActivityTitleForAnalytics();
					}
					
					break;
				
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					
					break;
				
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					
					break;
				
				case R.id.prev:
					//	Do we have a playing service?
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null, this,
								audioService.getClass());
						startService(intent);
					} else {
						//	Nope; do the selected playlist.
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					
					break;
				
				case R.id.next:
					//	Do we have a playing service?
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
						startService(intent);
					} else {
						//	Nope; do the selected playlist.
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					
					break;
				
				// Shuffle toggles between SEQUENTIAL and SHUFFLE using the stored mode, not the
				// icon.
				case R.id.indicator_shuffle:
					//	If shuffle is off, turn it on...
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						//	Otherwise, turn it off.
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					
					break;
				
				case R.id.indicator_repeat:
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
					// each step.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					
					switch (repeatMode) {
						case OFF:
							//	Turn it to repeat current song
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						
						case ONE_TRACK:
							//	Then, turn it to repeat all songs
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						
						case ALL_TRACKS:
							//	Finally, turn it off.
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						
						default:
							break;
					}
					
					break;
				
				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int selectedItem = item.getItemId();
		
		if (selectedItem == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		//	Track info
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItemInfo = playlist.itemAt(selectedItem);
				
				if (selectedItemInfo != null) {
					selectedItemInfo.streamInfo.isLive();
					pendingTrackItem = selectedItemInfo;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			
			return true;
		}
		
		boolean logEvent = false;
		
		switch (groupId) {
			case 1:
				// Groups 1 to 3 need two grants: settings writing first, through
				// requestSettingsPermission when missing, then storage writing inside
				// setRingtoneWithPermission.
				if (ringtoneEnabled) {
					if (canWriteSystemSettings()) {
						setRingtoneWithPermission(RINGTONE_PERMISSIONS_REQUEST, selectedItem);
					} else {
						requestSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, selectedItem);
					}
				}
				
				break;
			
			case 2:
				if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						setRingtoneWithPermission(NOTIFICATION_PERMISSIONS_REQUEST, selectedItem);
					} else {
						requestSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, selectedItem);
					}
				}
				
				break;
			
			case 3:
				if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						setRingtoneWithPermission(ALARM_PERMISSIONS_REQUEST, selectedItem);
					} else {
						requestSettingsPermission(ALARM_PERMISSIONS_REQUEST, selectedItem);
					}
				}
				
				break;
			
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					
					if (playlist != null) {
						AudioItem shareItem = playlist.itemAt(selectedItem);
						
						if (shareItem != null) {
							String shareMessage = describeNowPlaying(shareItem);
							
							// The fallback text wraps the accent colour's name in listening_to.
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to,
										AccentColors.nameFor(this, themeColor));
							}
							
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				
				break;
			
			//	Download, then play.
			case 11:
				if (playlist != null) {
					AudioItem fetchItem = playlist.itemAt(selectedItem);
					
					if (fetchItem != null && fetchItem.isRemote() && !fetchItem.streamInfo.isLive()) {
						// Separate request codes from IdGenerator keep the play and load
						// PendingIntents distinct from each other and from earlier ones.
						int requestCode = IdGenerator.next();
						Playlist itemList = playlist;
						String fetchTitle = fetchItem.title;
						
						Intent playIntent = new Intent("com.teldeto.btsnewsongsfakelove.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.TRACK_INDEX", selectedItem);
						playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYER_TYPE", 0);
						
						if (itemList != null) {
							playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYLIST_ID", itemList.playlistId);
						}
						
						playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYLIST_MANAGER_PREFIX",
								Audio322175_PlaylistManager.getIntentPrefix());
						
						if (fetchTitle != null && !fetchTitle.isEmpty()) {
							playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.TITLE", fetchTitle);
						}
						
						Intent loadIntent = Audio322175_PlaylistManager.createLoadIntent(this, "Audio322175_playlist.json");
						playIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						
						if (pendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise an explicit intent to the cache service carries the URI,
							// the auto-play flag and the PendingIntent.
							if (cacheService != null) {
								cacheService.downloadWithOptions(fetchItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.teldeto.btsnewsongsfakelove.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								
								downloadIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.FROM_URI", fetchItem.uri);
								downloadIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.AUTOPLAY_INTENT", pendingIntent);
								
								startService(downloadIntent);
							}
							
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				
				break;
			
			//	Download.
			case 12:
				if (playlist != null) {
					AudioItem fetchItem = playlist.itemAt(selectedItem);
					
					if (fetchItem != null && fetchItem.isRemote() && !fetchItem.streamInfo.isLive()) {
						if (cacheService != null) {
							cacheService.download(fetchItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.teldeto.btsnewsongsfakelove.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							
							downloadIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.FROM_URI", fetchItem.uri);
							downloadIntent.putExtra("com.teldeto.btsnewsongsfakelove.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				
				break;
			
			//	Cancel download.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem fetchItem = playlist.itemAt(selectedItem);
					
					if (fetchItem != null) {
						cacheService.cancelDownload(fetchItem.uri);
					}
				}
				
				break;
			
			//	Play.
			case 14:
			case 15:
				playTrack(selectedItem);
				logEvent = true;
				break;
			
			//	Pause.
			case 16:
				// Pause and Stop act only when the chosen row is the track this playlist is
				// playing in the service.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(selectedItem)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				
				break;
			
			//	Stop.
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(selectedItem)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				
				break;
			
			//	Rewind to the start.
			case 18:
				// Rewind seeks the service to 0 when the row is playing now, and in either case
				// resets the cached progress when the cache service is bound; the list is redrawn
				// only if something changed.
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					boolean playingNow = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isPlayingIndex(selectedItem));
					
					if (playingNow) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (cacheService != null) {
							cacheService.updateProgress(playlist.uriAt(selectedItem), 0);
						}
						
						updateList = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.uriAt(selectedItem), 0);
						updateList = true;
					}
					
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
			
			//	Delete from cache.
			case 19:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.itemAt(selectedItem);
					
					if (selectedTrack != null) {
						if (cacheService != null) {
							cacheService.deleteCached(selectedTrack.uri);
						} else {
							Intent intent = new Intent("com.teldeto.btsnewsongsfakelove.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.teldeto.btsnewsongsfakelove.extra.FROM_URI", selectedTrack.uri);
							startService(intent);
						}
					}
				}
				
				break;
			
			default:
				return super.onContextItemSelected(item);
		}
		
		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		
		return true;
	}
	
	/*	Initialize the UI and build the playlist from the playlist array.	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio322175_activity_title);
		
		ViewStub stub = findViewById(R.id.music_controls);
		
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which lets the inflated root keep the id given in its layout.
			stub.setInflatedId(-1);
			
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		//	Initialize button bar events.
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
		
		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		recyclerView = findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; later code calls recyclerView without a null
		// check.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = AccentColors.resolve(this);
		}
		
		boolean restoringTrackInfo;
		
		//	Did we get a saved instance?
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Bundle keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A saved pending item marks a details fetch that was under way, which also makes the
			// playlist reload below use a zero age.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			
			//	Yes; retrieve the stream info if present.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		//	Do we need to start playback?
		Intent intent = getIntent();
		
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is already loading or expanding, no request is made here; the playlist
		// arrives later through PlaylistManagerReceiver.
		if (!Audio322175_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.requiresExpansion(this,
					R.array.Audio322175_track_types,
					R.array.Audio322175_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is one day: a saved playlist younger than that is loaded normally,
				// while 0 is passed when track info is shown or being restored.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
				loadPlaylistIfStale(maxAge);
			} else {
				// Playlists that need no expansion are built synchronously from the resource
				// arrays with the stored modes and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio322175/playlist_803092_702461_322175";
				
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio322175_track_files, R.array.Audio322175_track_titles,
						R.array.Audio322175_track_descriptions, R.array.Audio322175_track_types);
				resourceExpander.updateMode = Playlist.PlaylistUpdate.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.requiresExpansion(this,
						R.array.Audio322175_track_types,
						R.array.Audio322175_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio322175_PlaylistManager.isExpanding(this)) {
				updateRefreshSpinner();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.load(this,  findViewById(R.id.contentAdLayout));
		
		//	Save display rotation, so we can tell if the user rotated the device.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Colours are first derived from the theme; onToolbarSwatchReady reapplies them with the
		// toolbar's text colour.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		
		switch (id) {
			case DIALOG_STREAM_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDlg = new ProgressDialog(this);
				
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				
				// Cancelling the progress dialog kills a fetch still running and drops the dialog
				// so the next request builds it anew.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						//	Is the metadata task still running?
						if (pendingTask != null) {
							//	Yes; kill it.
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				
				dialog = progressDlg;
				break;
			}
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshSpinning) {
				updateRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this,  findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingTrackItem = null;
		blinker.stop();
		
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean eventHandled = false;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;
			
			case R.id.refresh:
				// The list position is saved before re-expanding so refreshPlaylistView can scroll
				// back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				eventHandled = true;
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eventHandled = true;
				}
				
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				
				break;
			
			case R.id.share: {
				String shareMessage = "";
				
				// Sharing prefers the service's track: its title unless it is the no_track
				// placeholder, plus the URI when shareable. Without a loaded track it describes
				// the playlist's current item, and an empty result falls back to the accent colour
				// name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isShareable()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						
						shareMessage += currentItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					shareMessage = describeNowPlaying(playlist.currentItem());
				}
				
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to,
							AccentColors.nameFor(this, themeColor));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(sendIntent);
				eventHandled = true;
				break;
			}
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				
				eventHandled = true;
				break;
			
			default:
				break;
		}
		
		if (!eventHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		//	Track info dialog is being prepared?
		if (id == DIALOG_STREAM_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				View section;
				
				//	Fill out the title.
				text = trackInfoView.findViewById(R.id.title_text);
				
				if (text != null) {
					// An empty title shows the track_has_no_title text instead.
					text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title)));
				}
				
				//	Do we have the artist or no?
				section = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					//	Yes, set the text.
					if (section != null) {
						section.setVisibility(View.VISIBLE);
					}
					
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					//	No, hide the section.
					if (section != null) {
						section.setVisibility(View.GONE);
					}
					
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				//	Do we have the album or no?
				section = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					//	Yes, set the text.
					if (section != null) {
						section.setVisibility(View.VISIBLE);
					}
					
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					//	No, hide the section.
					if (section != null) {
						section.setVisibility(View.GONE);
					}
					
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				//	Do we have the year or no?
				section = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					//	Yes, set the text.
					if (section != null) {
						section.setVisibility(View.VISIBLE);
					}
					
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					//	No, hide the section.
					if (section != null) {
						section.setVisibility(View.GONE);
					}
					
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				//	Do we have the shoutcast metadata for internet streams or no?
				section = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					//	Yes, set the text.
					if (section != null) {
						section.setVisibility(View.VISIBLE);
					}
					
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					//	No, hide the section.
					if (section != null) {
						section.setVisibility(View.GONE);
					}
					
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				//	Do we have the description or no?
				section = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					//	Yes, set the text.
					if (section != null) {
						section.setVisibility(View.VISIBLE);
					}
					
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after layout, when the description's
							// height is known; trackInfoScrollY comes from saved state or is 0 for
							// new info.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					//	No, hide the section.
					if (section != null) {
						section.setVisibility(View.GONE);
					}
					
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Copied to a final local because the callbacks below run later and must refer to this
			// item even after the field changes.
			final AudioItem trackItem = pendingTrackItem;
			
			if (trackItem != null) {
				//	See if track is a shoutcast stream, or a file.	If the former, get the metadata; if the latter, get the id3 tag instead.
				if (trackItem.streamInfo.isLive()) {
					//	Don't download the same html page over again unless we need to.
					if (isDifferentFromLastHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						
						MetadataFetchTask.ShoutcastMetadataReceiver infoReceiver = new MetadataFetchTask.ShoutcastMetadataReceiver() {
							@Override
							public final void onMetadataPreComplete(AudioItem who, boolean live) { }
							
							@Override
							public final void onMetadataPostComplete(AudioItem who, TrackMetadata data) {
								// Results are handed to the helper callback classes, which receive
								// this activity and the item.
								new Audio322175TrackCallback(Audio322175.this, trackItem).onTrackLoaded(data);
							}
							
							@Override
							public final void onMetadataFetchFailed(AudioItem who, TrackMetadata data) {
								// On failure the pending fields are cleared first, so a later
								// dialog cancel does not cancel a finished task.
								pendingTask = null;
								pendingTrackItem = null;
								new Audio322175TrackCallback(Audio322175.this, trackItem).onLoadError(trackItem.uri, data.errorCode);
								
								if (handler != null) {
									handler.post(new Audio322175TrackInfoErrorRunnable(Audio322175.this));
								}
							}
						};
						
						MetadataFetchTask task = new MetadataFetchTask(infoReceiver);
						pendingTask = task;
						task.execute(new String[] { trackItem.uri });
						return;
					}
					
					//	Show empty info.
					showTrackInfo(trackItem, TrackMetadata.empty());
					return;
				}
				
				//	Get the id3 tag or metadata for the track.
				pendingTrackItem = trackItem;
				
				MetadataLoadTask.TrackMetadataReceiver infoReceiver = new MetadataLoadTask.TrackMetadataReceiver() {
					@Override
					public final void onMetadataPreComplete(AudioItem who, boolean live, boolean local) { }
					
					@Override
					public final void onMetadataPostComplete(AudioItem who, TrackMetadata data) {
						new Audio322175TrackInfoListener(Audio322175.this, trackItem).onTrackInfo(data);
					}
					
					@Override
					public final void onMetadataLoadFailed(AudioItem who, TrackMetadata data) {
						pendingTask = null;
						pendingTrackItem = null;
						
						if (handler != null) {
							handler.post(new Audio322175TrackInfoFallback(Audio322175.this, trackItem));
						}
					}
				};
				
				//	Is the track an asset?
				if (trackItem.isAsset()) {
					AssetMetadataLoadTask task = new AssetMetadataLoadTask(infoReceiver);
					pendingTask = task;
					
					try {
						String saveUri = trackItem.uri;
						// Asset paths are prefixed with the playlist folder when it is set: folder
						// "audio" and URI "a.mp3" open "audio/a.mp3", an empty folder opens
						// "a.mp3". This requires a playlist.
						String folder = playlist.folder;
						String uri = (folder != null && !"".equals(folder)) ?
								folder + "/" + saveUri : saveUri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						return;
					} catch (IOException ex) {
						// An asset that cannot be opened clears the fetch state and only dismisses
						// the progress dialog.
						ex.printStackTrace();
						
						pendingTask = null;
						pendingTrackItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									//	Dismiss the progress dialog.
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						
						return;
					}
				}
				
				UriMetadataLoadTask task = new UriMetadataLoadTask(infoReceiver);
				pendingTask = task;
				task.execute(new String[] { trackItem.uri });
				return;
			}
			
			//	Dismiss the progress dialog.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null) {
			int checkableId;
			SubMenu submenu = item.getSubMenu();
			
			if (submenu != null) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkableId = R.id.shuffle_mode_off;
				} else {
					checkableId = R.id.shuffle_mode_on;
				}
				
				item = submenu.findItem(checkableId);
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkableId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
					case ONE_TRACK:
						checkableId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						checkableId = R.id.repeat_mode_all;
						break;
					
					default:
						break;
				}
				
				item = submenu.findItem(checkableId);
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSIONS_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			
			case NOTIFICATION_PERMISSIONS_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			
			case ALARM_PERMISSIONS_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		permissionRequestCode = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio322175_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.teldeto.btsnewsongsfakelove.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound) {
			cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.broadcast.STATE_CHANGED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldeto.btsnewsongsfakelove.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio322175_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() { }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	//	Receives the result broadcasts of the ringtone service.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.teldeto.btsnewsongsfakelove.SetRingtoneService.RINGTONE_SET".equals(action)) {
				//	Nothing to do here.
			} else if ("com.teldeto.btsnewsongsfakelove.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	//	Receives the playlist manager's load, expand, save and error broadcasts.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needRestart is computed before the playlist is replaced: true when the service
				// has no list or holds the old one, so the service is switched to the new list
				// only in those cases.
				boolean needRestart = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio322175_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded list is saved again straight away; the expanded branch skips this
					// because the expand request already asks the manager to save.
					savePlaylist();
					
					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlaybackUi();
					
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						blinkCurrentTime();
					}
				}
			} else if ("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//	Need to expand the playlist:
				expandPlaylist();
			} else if ("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needRestart = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio322175_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					
					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				stopRefreshSpinner();
			} else if ("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.teldeto.btsnewsongsfakelove.Audio322175.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extraStatus = intent.getStringExtra("com.teldeto.btsnewsongsfakelove.PlaylistManager.extra.STATUS");
				// The status extra must be a PlaylistStatus name, since valueOf throws for
				// anything else.
				PlaylistStatus status = (extraStatus != null ? PlaylistStatus.valueOf(extraStatus) : null);
				
				if (status != null) {
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	//	Receives playback state broadcasts from the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.teldeto.btsnewsongsfakelove.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.teldeto.btsnewsongsfakelove.extra.STATE");
				intent.getIntExtra("com.teldeto.btsnewsongsfakelove.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.PlayerState.valueOf(newState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						
						// Preparing already shows Pause and resets progress to 0 until the first
						// position arrives.
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						break;
					
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// Stopping blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					
					case Playing:
						// Playing runs the full refresh, which also restarts the once-a-second
						// progress poll.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					
					case Paused:
						//	Update the button states.
						updatePlayPauseButtons(false);
						blinkCurrentTime();
						break;
					
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.teldeto.btsnewsongsfakelove.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.teldeto.btsnewsongsfakelove.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.teldeto.btsnewsongsfakelove.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.teldeto.btsnewsongsfakelove.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows the placeholder; a stopped service clears the title when a real
				// title is still showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				
				setTrackTitle(nowPlaying);
			} else if ("com.teldeto.btsnewsongsfakelove.broadcast.TRACK_CHANGED".equals(action)) {
				//	Nothing to do here.
			} else if ("com.teldeto.btsnewsongsfakelove.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.teldeto.btsnewsongsfakelove.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	//	Brings the cache state of the playlist's items up to date with the files and the playback state.
	final class PlaylistCacheTask extends AsyncTask {
		Audio322175 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			
			if (currentPlaylist != null && activity.cacheService != null) {
				// The cache-enabled setting decides whether downloaded files stay marked; the
				// queue setting decides whether queued items start downloading.
				boolean cleanupStales = CacheSettings.isCacheEnabled();
				boolean updateQueued = CacheSettings.isQueueEnabled();
				
				if (activity.audioService != null) {
					boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, the empty item is used as the current track so
					// no row matches it.
					AudioItem currentTrack = (playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int numItems = activity.playlist.size();
					
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.itemAt(i);
						
						if (item != null) {
							String uri = item.uri;
							boolean isTrackPlaying = item.isSameTrack(currentTrack);
							
							//	Does it have an entry in the cache?
							if (activity.cacheService.isCached(uri)) {
								//	Yes; update it.
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								// A flagged entry stays flagged only while caching is enabled and
								// its file exists; otherwise the flag is cleared.
								if (cacheItem.flagged) {
									if (!(cleanupStales && activity.cachedFileExists(cacheItem.key))) {
										activity.cacheService.setFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cleanupStales && activity.cachedFileExists(cacheItem.key)) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
									
									updated = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// Queued remote, non-live items start downloading when the queue
								// is enabled; an entry left PLAYING or STREAMING for a track not
								// playing now becomes STOPPED.
								if (updateQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.streamInfo.isLive()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!playingSamePlaylist || !isTrackPlaying)) {
									activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							
							//	Update the playback state of the track currently playing.
							if (playingSamePlaylist && isTrackPlaying) {
								CacheItem.CacheState newState;
								
								// The playing track is marked STREAMING or PLAYING, or PAUSED; in
								// any other service state its entry is left as it is.
								if (activity.audioService.isPlaying()) {
									newState = (activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								
								activity.cacheService.updateStatus(uri, newState);
								updated = true;
							}
						}
					}
				} else {
					// Without the service, only the flag and DOWNLOADED checks run; entries in
					// other states are skipped.
					int numItems = activity.playlist.size();
					
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.itemAt(i);
						
						if (item != null) {
							String uri = item.uri;
							
							//	Does it have an entry in the cache?
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								if (cacheItem.flagged) {
									if (cleanupStales && activity.cachedFileExists(cacheItem.key)) {
										continue;
									}
									
									activity.cacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									
									if (cleanupStales && activity.cachedFileExists(cacheItem.key)) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			
			// The flag is boxed because the task's result type is Object.
			return new Boolean(updated);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			
			// The list is redrawn only when the pass changed an entry and was not cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
