package com.obvavik.mohamedtablawi;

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
import android.text.format.DateUtils;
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
 * Activity class for Audio
 */
public class Audio295024 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	private static final int REQUEST_ID_MANAGE_WRITE_SETTINGS = 50;

	int appNameId = -1;
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private CacheSyncTask cacheSyncTask;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	private String statusText;
	private boolean statusBlinkOn = false;
	private final Handler mainHandler = new Handler();
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private int autoPlayTrack = -1;
	private boolean refreshPending;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainingConfig;
	private int displayRotation = -1;
	boolean showingTrackInfo;
	private AudioService audioService;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private int toolbarSwatchColor;
	private CacheObserver cacheObserver;
	private Toast toast = null;

	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingInfoItem;
	InfoTask infoTask;
	volatile String lastFailedStreamUri;

	/**
	 * Checks run in order: storage, playlist, valid index, not live, then phone radio for
	 * ringtones. Each failure shows a toast and starts nothing. ringtoneType must be one of the
	 * three RingtoneManager types, or getSoundTypeLabel throws.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist
					.get(trackIndex) : null;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									getSoundTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Ringtones need telephony; notification and alarm sounds may be set on any
				// device.
				if (!hasPhoneRadio() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtoneIntent = new Intent(this,
						SetRingtoneService.class);
				setRingtoneIntent.putExtra(
						"com.obvavik.mohamedtablawi.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtoneIntent.putExtra(
						"com.obvavik.mohamedtablawi.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				setRingtoneIntent.putExtra(
						"com.obvavik.mohamedtablawi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One Toast is reused so a new message replaces the one showing. Null or empty messages are
	 * dropped.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private LocalBroadcastManager broadcastManager;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			// The service is started as well as bound, so playback continues after onStop unbinds.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.obvavik.mohamedtablawi.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached view makes updatePlayerUi take the title from the service again.
			trackTitleView = null;

			// Binds only if not already bound. Once bound, the connection callback refreshes the
			// controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null) {
				if (isPlaylistInService() &&
						audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist actualPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given the activity's list so
				// play, next and previous have something to act on.
				if (actualPlaylist == null ||
						actualPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else {
					//the service already has a valid playlist loaded; use it
					if (playlist.sameAs(actualPlaylist)) {
						// Adopting the service's instance makes activity and service share one
						// Playlist object, so index and mode changes made on either side are seen
						// by both. The adapter is repointed to that same instance.
						playlist = actualPlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// A track requested through the launch intent wins over a pending refresh. Both
				// markers are cleared so the request plays only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Indicators are redrawn once the service exists, since the fallbacks in the mode
			// getters can consult it.
			Playlist.PlaylistMode shuffleMode = getShuffleModeOrDefault();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This runs only when the connection is lost unexpectedly, not after unbindService;
			// onStop clears serviceBound itself.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Audio295024_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio295024.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			cacheObserver = null;
		}

	};

	/**
	 * Each tick toggles the current-time view, so the paused time blinks.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusBlinkOn ?
						View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while playing. A pause or stop ends the chain until
	 * updatePlayerUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null ||
					seekBar == null) {
				return;
			}

			int position = audioService.getPosition();

			// A position of -1 means unknown and shows as 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistInService() {
		return audioService != null &&
				playlist != null &&
				playlist.sameAs(audioService.getPlaylist());
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; anything else throws.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;

				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;

				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;

				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " +
						ringtoneType);
			}
		}

		return getString(resId);
	}

	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save the result
	 * to Audio295024_playlist.json.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio295024_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio295024/playlist_2";
		expander.policy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.playlistMode = getShuffleModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		expander.owner = getClass().getName();

		Playlist expandingList = expander.build();
		// Handed over before startService, so the list is in place before the intent can be
		// handled.
		Audio295024_PlaylistManager.setCurrentPlaylist(expandingList);

		expanderIntent.putExtra(
				"com.obvavik.mohamedtablawi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio295024_track_files);
		expanderIntent.putExtra(
				"com.obvavik.mohamedtablawi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio295024_track_titles);
		expanderIntent.putExtra(
				"com.obvavik.mohamedtablawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio295024_track_descriptions);
		expanderIntent.putExtra(
				"com.obvavik.mohamedtablawi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio295024_track_types);
		expanderIntent.putExtra(
				"com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME",
				"Audio295024_playlist.json");
		expanderIntent.putExtra(
				"com.obvavik.mohamedtablawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expanderIntent);

		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio295024));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Auto-play happens here only once both the playlist and the service exist. Otherwise
		// autoPlayTrack and refreshPending stay set for onServiceConnected to handle.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();

				boolean samePlaylist = playlist.sameAs(servicePlaylist);
				// The request is acted on only while the service is preparing, or is paused on a
				// different playlist. A service playing, or paused on this same list, is not
				// interrupted.
				if (audioService.isPreparing() ||
						(audioService.isPaused() &&
								!samePlaylist) ) {
					playTrackAt(autoPlayTrack);
				}

				// The launch request is consumed even when it was not played, so it never fires
				// later.
				autoPlayTrack = -1;
			} else if (refreshPending) {
				Playlist servicePlaylist = audioService.getPlaylist();

				boolean samePlaylist = playlist.sameAs(servicePlaylist);
				if (audioService.isPreparing() ||
						(audioService.isPaused() &&
								!samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing was requested, so refreshPending is left as is.
				return;
			}

			refreshPending = false;
		}
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.obvavik.mohamedtablawi.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. A missing key already yields OFF, so the playlist and service
	 * fallbacks run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.defaultRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.PlaylistMode getShuffleModeOrDefault() {
		Playlist.PlaylistMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.defaultPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(
					prefs.getString(
							REPEAT_MODE_KEY,
							Playlist.RepeatMode.OFF.name()));
		}

		return null;
	}

	private Playlist.PlaylistMode loadSavedShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			return Playlist.PlaylistMode.valueOf(
					prefs.getString(
							PLAYLIST_MODE_KEY,
							Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		return null;
	}

	/**
	 * Reads the per-activity preferences written by saveListScroll; the default position is 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}

	/**
	 * Saves the first fully visible row. NO_POSITION, meaning no row is fully visible, is stored
	 * as 0. Player state and current track are saved with it.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int firstItemPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemPosition == RecyclerView.NO_POSITION) {
				firstItemPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemPosition);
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
	 * Before Android 6.0 the settings permission is granted at install, so the result is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no radio. A null TelephonyManager is treated as having one.
	 */
	private boolean hasPhoneRadio() {
		boolean result;

		TelephonyManager manager = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);

		if (manager != null &&
				manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		boolean result = false;

		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			result = true;
		}

		return result;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * starts it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * The seek bar is looked up on every call because onStop drops the cached reference. When the
	 * service is not on this playlist, every control resets to the idle state.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null ||
				!isPlaylistInService()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinkingStatus();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		boolean audioReady = audioService.isReady();
		if (audioReady) {
			seekBar.setMax(audioService.getDuration());

			// The title is taken from the service only when the view has not been found yet or
			// shows no_track, so text set by broadcasts is not overwritten.
			boolean setTitleText = (trackTitleView == null);

			if (!setTitleText &&
					(statusText == null ||
							statusText.equals(getString(R.string.no_track))) ) {
				setTitleText = true;
			}

			if (setTitleText) {
				String trackTitle = audioService.getNowPlayingText();
				setTrackTitle(trackTitle);
			}

			int position = audioService.getPosition();
			String positionTimeString;
			if (position != -1) {
				seekBar.setProgress(position);
				positionTimeString = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
				positionTimeString = "0:00";
			}

			setCurrentTimeText(positionTimeString);

			int duration = audioService.getDuration();
			String durationTimeString;
			// A duration of -1 means unknown and shows as 0:00.
			if (duration != -1) {
				durationTimeString = TimeFormatter.format(duration);
			} else {
				durationTimeString = "0:00";
			}

			setTotalTimeText(durationTimeString);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// The listener is reinstalled on each call, and only user drags act on it. The service
		// seeks only when it holds this playlist, but the time label follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (fromUser &&
						audioService != null) {
					if (isPlaylistInService()) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				// nothing to do here
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// nothing to do here
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Saves the current playlist through the manager, with the same static hand-over as
	 * expandPlaylist.
	 */
	private void savePlaylistToFile() {
		Intent saverIntent = new Intent("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.action.SAVE",
				null,
				this,
				Audio295024_PlaylistManager.class);

		saverIntent.putExtra(
				"com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME",
				"Audio295024_playlist.json");

		Audio295024_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saverIntent);
	}

	/**
	 * Background pass that brings each cache entry's flags and status in line with the files on
	 * disk and with the service's playback state. owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio295024 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheChanged = false;

			// Both a playlist and the cache service are needed; without them nothing changes.
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isSyncEnabled();
				boolean wifiOnly = CachePrefs.isWifiOnly();

				if (owner.audioService != null) {
					AudioItem current = null;

					// When the service plays another playlist, current is read only together with
					// samePlaylist, so its value there has no effect.
					boolean samePlaylist = owner.playlist.sameAs(owner.audioService.getPlaylist());
					if (samePlaylist) {
						current = owner.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}

					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						// onStop cancels the task; the loop then stops before the next item.
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = owner.playlist.get(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(current);

						boolean isCached = owner.audioCacheService.containsItem(uri);
						if (isCached) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

							// keepAlways is dropped when sync is disabled or the file is gone.
							if (cacheItem.keepAlways) {
								boolean saved = cacheEnabled &&
										owner.cachedFileExists(cacheItem.fileName);
								if (!saved) {
									owner.audioCacheService.setItemFlag(uri, false);
									cacheChanged = true;
								}
							} else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
								boolean saved = cacheEnabled &&
										owner.cachedFileExists(cacheItem.fileName);
								if (saved) {
									owner.audioCacheService.setItemFlag(uri, true);
								} else {
									owner.audioCacheService.setItemStatus(
											uri,
											CacheItem.ItemStatus.NONE);
								}

								cacheChanged = true;
							}

							CacheItem.ItemStatus itemStatus = cacheItem.status;
							// Under wifi-only, queued downloads are started again here, except for
							// live or non-downloadable items.
							if (wifiOnly &&
									itemStatus == CacheItem.ItemStatus.QUEUED) {
								if (audioItem.isDownloadable() &&
										!audioItem.type.isLive()) {
									owner.audioCacheService.startDownload(audioItem.uri);
								}
							} else if (itemStatus == CacheItem.ItemStatus.PLAYING ||
									itemStatus == CacheItem.ItemStatus.STREAMING) {
								if (!samePlaylist ||
										!isCurrent) {
									owner.audioCacheService.setItemStatus(
											uri,
											CacheItem.ItemStatus.STOPPED);

									cacheChanged = true;
								}
							}
						}

						// The current item's status mirrors the service. A stopped service leaves
						// it unchanged.
						if (samePlaylist &&
								isCurrent) {
							CacheItem.ItemStatus newStatus;

							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									newStatus = CacheItem.ItemStatus.STREAMING;
								} else {
									newStatus = CacheItem.ItemStatus.PLAYING;
								}

								owner.audioCacheService.setItemStatus(uri, newStatus);
								cacheChanged = true;
							} else if (owner.audioService.isPaused()) {
								newStatus = CacheItem.ItemStatus.PAUSED;

								owner.audioCacheService.setItemStatus(
										uri,
										newStatus);
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without a service only file presence is reconciled; playback statuses are
					// left as they are.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = owner.playlist.get(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;

						boolean isCached = owner.audioCacheService.containsItem(uri);
						if (isCached) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

							if (cacheItem.keepAlways) {
								boolean saved = cacheEnabled &&
										owner.cachedFileExists(cacheItem.fileName);
								if (!saved) {
									owner.audioCacheService.setItemFlag(uri, false);
									cacheChanged = true;
								}
							} else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
								boolean saved = cacheEnabled &&
										owner.cachedFileExists(cacheItem.fileName);
								if (saved) {
									owner.audioCacheService.setItemFlag(uri, true);
								} else {
									owner.audioCacheService.setItemStatus(
											uri,
											CacheItem.ItemStatus.NONE);
								}

								cacheChanged = true;
							}
						}
					}
				}
			}

			return cacheChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast cannot fail.
			boolean cacheChanged = (Boolean) result;

			// A cancelled task does not touch the views.
			if (!isCancelled()) {
				if (cacheChanged) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Pause shows only while playing and the service is on this playlist; otherwise play shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlaylistInService();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Visibility is restored because the blinker may stop on the hidden phase.
	 */
	private void stopBlinkingStatus() {
		if (blinker != null &&
				currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primary. Other modes reset the shuffle
	 * drawable and tint it secondary.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}

				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}

				default: {
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
			}
		}

	}

	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Clearing these marks the fetch as finished, so the progress dialog's cancel listener
		// finds no task to cancel.
		infoTask = null;
		pendingInfoItem = null;

		if (mainHandler != null) {
			// Posted to the main handler so the dialog work runs on the UI thread, whichever
			// thread calls showTrackInfo.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the progress dialog, so the next showDialog builds it
					// afresh.
					Audio295024.this.removeDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);

					String metadataText = "";

					// A result from StreamMetadata.empty() counts as no metadata; the comparison
					// is by reference.
					if (metadata != null &&
							metadata != StreamMetadata.empty()) {
						String lineSeparator =
								System.getProperty("line.separator");

						// Stream title example: item "Radio" with stream title "Song" gives
						// "Radio", a blank line, then "Song".
						if (metadata.getTitle().length() > 0) {
							trackInfoTitle = audioItem.title +
									lineSeparator +
									lineSeparator +
									metadata.getTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						metadataText += getString(metadata.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						metadataText += lineSeparator;
						metadataText += getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners);
						metadataText += lineSeparator;
						metadataText += getString(
								R.string.metadata_peak_listeners,
								metadata.peakListeners);
						metadataText += lineSeparator;
						metadataText += getString(
								R.string.metadata_max_listeners,
								metadata.maxListeners);
						metadataText += lineSeparator;
						metadataText += getString(
								R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = metadataText;
					// Artist, album and year are cleared so that onPrepareDialog hides those
					// sections for this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					Audio295024.this.showDialog(Audio295024.TRACK_DETAILS_DIALOG);
				}
			});
		}
	}

	private boolean differsFromLastFailedStream(String uri) {
		if (uri != null &&
				!uri.equals(lastFailedStreamUri)) {
			return true;
		}

		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_DETAILS_DIALOG) {
			// Each section's heading, rule and text are shown together when the field is
			// non-empty. Otherwise they are hidden together with GONE, so no empty heading is
			// left.
			if (showingTrackInfo &&
					trackInfoView != null) {
				boolean haveField;

				TextView textView = (TextView)trackInfoView.findViewById(
						R.id.title_text);
				if (textView != null) {
					String title;

					// A null or empty title falls back to track_has_no_title.
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}

					textView.setText(title);
				}

				View header = trackInfoView.findViewById(
						R.id.artist_heading);
				View underLine = trackInfoView.findViewById(
						R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(
						R.id.artist_text);
				haveField = (trackInfoArtist != null &&
						trackInfoArtist.length() > 0);

				if (haveField) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (underLine != null) {
						underLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (underLine != null) {
						underLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(
						R.id.album_heading);
				underLine = trackInfoView.findViewById(
						R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(
						R.id.album_text);
				haveField = (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0);

				if (haveField) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (underLine != null) {
						underLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (underLine != null) {
						underLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(
						R.id.year_heading);
				underLine = trackInfoView.findViewById(
						R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(
						R.id.year_text);
				haveField = (trackInfoYear != null &&
						trackInfoYear.length() > 0);

				if (haveField) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (underLine != null) {
						underLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (underLine != null) {
						underLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				underLine = trackInfoView.findViewById(
						R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(
						R.id.shoutcast_text);
				haveField = (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0);

				if (haveField) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (underLine != null) {
						underLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (underLine != null) {
						underLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(
						R.id.description_heading);
				underLine = trackInfoView.findViewById(
						R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(
						R.id.description_text);
				haveField = (trackInfoDescription != null &&
						trackInfoDescription.length() > 0);

				if (haveField) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (underLine != null) {
						underLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(
								R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll happens after the new text is laid out. A
							// scroll before layout would be limited to the old content height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (underLine != null) {
						underLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DETAILS_TASK_PROGRESS_DIALOG) {
			if (pendingInfoItem != null) {
				final AudioItem audioItem = pendingInfoItem;

				// A live stream is sent to the metadata fetch only when its URI differs from
				// lastFailedStreamUri. Otherwise the dialog opens with empty metadata.
				if (audioItem.type.isLive()) {
					if (differsFromLastFailedStream(audioItem.uri)) {
						pendingInfoItem = audioItem;

						MetadataFetchTask.TrackListener metadataCallback = new Shoutcastradio_1618518420_5c70d9b0d5TrackListener(this, audioItem);

						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
						infoTask = metadataTask;
						metadataTask.execute(new String[] {audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					pendingInfoItem = audioItem;

					InfoCallback infoCallback = new Shoutcastradio_1618518420_5c70d9b0d5InfoCallback(this, audioItem);

					if (audioItem.isAsset()) {
						LocalInfoTask localInfoTask = new LocalInfoTask(infoCallback);
						infoTask = localInfoTask;

						try {
							String fileName = audioItem.uri;

							String rootFolder = playlist.folder;
							String pathName = fileName;

							// Asset path example: folder "audio" with uri "a.mp3" opens
							// "audio/a.mp3". A null or empty folder opens the uri as given.
							if (rootFolder != null &&
									!("".equals(rootFolder))) {
								pathName = rootFolder +
										"/" +
										fileName;
							}

							AssetFileDescriptor assetDescriptor = getAssets().openFd(pathName);
							localInfoTask.execute(new AssetFileDescriptor[] {assetDescriptor});
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingInfoItem = null;

							if (mainHandler != null) {
								mainHandler.post(new Shoutcastradio_1618518420_5c70d9b0d5ShowTrackRunnable(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
						infoTask = remoteInfoTask;

						remoteInfoTask.execute(new String[] {audioItem.uri});
					}
				}
			} else {
				// With no pending item, Shoutcastradio_1618518420_5c70d9b0d5ErrorRunnable is posted instead of starting a fetch.
				if (mainHandler != null) {
					mainHandler.post(new Shoutcastradio_1618518420_5c70d9b0d5ErrorRunnable(this));
				}
			}
		}
	}

	private void showPermissionDialogRequest(final int permissionType, final int position) {
		// Remembered so onActivityResult can resume the request after the settings screen.
		pendingPermissionType = permissionType;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								Intent permissionIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the write-settings screen for this app's package.
								permissionIntent.setData(
										Uri.parse("package:com.obvavik.mohamedtablawi"));

								startActivityForResult(
										permissionIntent,
										REQUEST_ID_MANAGE_WRITE_SETTINGS);

								break;
							}

							case Dialog.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;

								break;
							}

							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * permissionType 1, 2 or 3 stands for ringtone, notification or alarm. It also serves as the
	 * permission request code, so onRequestPermissionsResult can tell which sound to set.
	 */
	private void requestStoragePermission(final int permissionType, final int position) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the system request follows only a positive answer in the
			// activity's own dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Audio295024.this,
												new String[] {
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingPermissionType);
										break;
									}

									case Dialog.BUTTON_NEGATIVE: {
										pendingPermissionType = -1;
										pendingTrackIndex = -1;

										break;
									}

									default: {
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						permissionType);
			}
		} else {
			// Already granted: the sound is set now and the pending request is cleared.
			switch (permissionType) {
				case 1: {
					startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);

					break;
				}

				case 2: {
					startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);

					break;
				}

				case 3: {
					startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);

					break;
				}
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;

			// Switching to SHUFFLE reorders at once. Switching back to SEQUENTIAL only changes the
			// mode field here.
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = playlistMode;

			// The service copy is reshuffled only when its content differs from the activity's
			// list. When both hold the same content, as when onServiceConnected made them one
			// instance, it is not shuffled a second time.
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE &&
					((playlist != null) ? !servicePlaylist.sameContent(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}

				// ONE_TRACK uses the repeat-one drawable. Only OFF and unknown values use
				// secondaryColor.
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}

				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ScreenUtils.getThemeColor(
									this,
									R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}

				default: {
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
			}
		}

	}

	/**
	 * Service, playlist, indicator and preferences are all updated, so the mode holds across
	 * restarts. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private View trackInfoView;

	final static int TRACK_DETAILS_DIALOG = 2;
	final static int DETAILS_TASK_PROGRESS_DIALOG = 3;

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts from the playlist's current index, or from 0 when there is no playlist.
				playIntent.putExtra("com.obvavik.mohamedtablawi.extra.TRACK_INDEX",
						playlist != null ? playlist.currentIndex() : 0);
				playIntent.putExtra("com.obvavik.mohamedtablawi.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			// While the service holds this playlist, prev and next go through it; otherwise only
			// the list selection moves.
			if (isPlaylistInService()) {
				Intent prevIntent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistInService()) {
				Intent nextIntent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.PlaylistMode playlistMode = getShuffleModeOrDefault();

			// Anything other than SEQUENTIAL counts as shuffle on, so one tap turns it off.
			if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));

					break;
				}

				case ONE_TRACK: {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));

					break;
				}

				case ALL_TRACKS: {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));

					break;
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int secondaryColorDark) {
		// -1 means no swatch, and the controls background is left as is.
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		applyThemeColors(secondaryColorDark);
	}

	/**
	 * -1 means no color was supplied, so the toolbar theme's primary is used. If no toolbar theme
	 * is set, primaryColor keeps its earlier value. Secondary defaults to primary unless the theme
	 * provides one.
	 */
	private void applyThemeColors(int provisionalPrimaryColor) {
		if (provisionalPrimaryColor == -1) {
			int toolbarThemeId = ScreenUtils.getThemeResId(
					this,
					R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				provisionalPrimaryColor = ScreenUtils.getThemePrimary(
						ScreenUtils.getThemeById(this, toolbarThemeId));
				primaryColor = provisionalPrimaryColor;
			}
		} else {
			primaryColor = provisionalPrimaryColor;
		}

		secondaryColor = primaryColor;

		int toolbarThemeId = ScreenUtils.getThemeResId(
				this,
				R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			secondaryColor = ScreenUtils.getThemeSecondary(
					ScreenUtils.getThemeById(this, toolbarThemeId), primaryColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio295024_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private String getListeningToText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details go in parentheses, comma separated. Example: title "Song", artist "A",
				// year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)".
				// Without a title the URI is used; a web URI is appended after a space.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details = details + artist;

						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;

						if (hasYear) {
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				if (item.hasWebUri()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * maxAgeMillis is passed to the manager as the MAX_AGE_MILLISECS extra.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loaderIntent = new Intent("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.action.LOAD",
				null,
				this,
				Audio295024_PlaylistManager.class);

		loaderIntent.putExtra(
				"com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME",
				"Audio295024_playlist.json");
		loaderIntent.putExtra(
				"com.obvavik.mohamedtablawi.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(loaderIntent);
	}

	// Checks that a cached file with the given name is present on disk.
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping the track that is currently playing selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.validate();

				// When the service does not hold the activity's current playlist, it is updated
				// only if it holds the same playlist as the new one. A service busy with some
				// other playlist is left untouched by the early return.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.sameAs(newPlaylist)) {
						return;
					}

					int trackIndex = servicePlaylist.currentIndex();
					// The service index may be -1, or may name a different entry than the item
					// really playing. The playing item is then looked up in the new list, first as
					// an equal item and then by URI, so the selection follows the item rather than
					// its old position.
					if (trackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.get(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);

							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// A lookup result of -1 fails this check, so the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list inherits the service's player state, so saveListScroll persists
				// what the service is really doing.
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no playlist at all; the new list is then handed
			// over with no index remapping.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void startBlinkingStatus() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleModeOrDefault());
		updateRepeatIndicator(getRepeatModeOrDefault());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as NO_POSITION are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Only valid track positions get a menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.get(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// The group id encodes the action and the item id carries the track position: 6
				// info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
				// decodes both.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone needs a phone radio, so that entry is hidden on devices without one.
			// Notification and alarm sounds have no such limit.
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ID_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Back from the settings screen. If the permission is now granted, the request
				// goes on to the storage check; otherwise it is dropped.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track position, so the item goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// The fetch itself starts in onPrepareDialog of the progress dialog, which reads
		// pendingInfoItem. The field must therefore be set before showDialog.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.get(itemId);
				if (audioItem != null) {
					pendingInfoItem = audioItem;
					showDialog(DETAILS_TASK_PROGRESS_DIALOG);
				}
			}

			return true;
		}

		// Groups 11 to 19 follow the same rule: the item id is the track position.
		switch (groupId) {
			case 1: {
				if (ringtoneAllowed) {
					// Permission to write system settings is checked first. Without it the user is
					// sent to the system screen, and onActivityResult resumes the request.
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						showPermissionDialogRequest(1, itemId);
					}
				}

				break;
			}

			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						showPermissionDialogRequest(2, itemId);
					}
				}

				break;
			}

			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						showPermissionDialogRequest(3, itemId);
					}
				}

				break;
			}

			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.get(itemId);
						if (audioItem != null) {
							String shareText = getListeningToText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getName(this, appNameId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;
			}

			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(itemId);
					// Live streams and items that are not downloadable are ignored.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Each PendingIntent gets its own request code. PendingIntent matching
						// ignores extras, so a shared code could return one created earlier that
						// carries other extras.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.obvavik.mohamedtablawi.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.obvavik.mohamedtablawi.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.obvavik.mohamedtablawi.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.obvavik.mohamedtablawi.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.obvavik.mohamedtablawi.extra.PLAYLIST_MANAGER_PREFIX",
								Audio295024_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obvavik.mohamedtablawi.extra.TITLE", title);
						}

						Intent loadIntent = Audio295024_PlaylistManager.createLoadIntent(this,
								"Audio295024_playlist.json");
						playIntent.putExtra("com.obvavik.mohamedtablawi.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						// The autoplay intent travels with the download request. It goes through
						// the bound cache service, or inside a DOWNLOAD intent when no binding
						// exists.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.obvavik.mohamedtablawi.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obvavik.mohamedtablawi.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.obvavik.mohamedtablawi.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obvavik.mohamedtablawi.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.obvavik.mohamedtablawi.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obvavik.mohamedtablawi.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.obvavik.mohamedtablawi.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}

				break;
			}

			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.get(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15: {
				playTrackAt(itemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case 16: {
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service holds.
				if (audioService != null && playlist != null &&
						playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case 17: {
				if (audioService != null && playlist != null &&
						playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;

					// Restart from the beginning. The playing track is seeked to 0, and the saved
					// resume position is reset for the current track and for other cached tracks
					// alike.
					if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setCachedPosition(playlist.uriAt(itemId), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setCachedPosition(playlist.uriAt(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.get(itemId);
					if (audioItem != null) {
						// Without a bound cache service, download and delete requests go out as
						// intents to AudioCacheService; with one, the method is called directly.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.obvavik.mohamedtablawi.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.obvavik.mohamedtablawi.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio295024_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout already has.
			controlsStub.setInflatedId(View.NO_ID);

			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getNameId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A restored pendingInfoItem counts as pending track info even if the dialog itself
			// was not showing.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				trackInfoPending = true;
			}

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// While the playlist manager is idle, the activity decides for itself whether the list is
		// expandable. Expandable lists are loaded from the saved JSON; others are built straight
		// from the resource arrays.
		if (!Audio295024_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio295024_track_types,
					R.array.Audio295024_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is one day. 0 is passed instead
				// when the track info dialog was showing or a track info request was pending
				// across the restart.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Built with the same id string and owner that expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio295024/playlist_2";

				Playlist.PlaylistExpander filledBuilder = builder.fromResources(this,
						R.array.Audio295024_track_files,
						R.array.Audio295024_track_titles,
						R.array.Audio295024_track_descriptions,
						R.array.Audio295024_track_types);
				filledBuilder.policy = Playlist.ExpandPolicy.AUTOMATIC;
				filledBuilder.playlistMode = getShuffleModeOrDefault();
				filledBuilder.repeatMode = getRepeatModeOrDefault();
				filledBuilder.owner = getClass().getName();

				playlist = filledBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the flags restored from saved state are kept; only a
			// fresh start recomputes them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio295024_track_types,
						R.array.Audio295024_track_files);
			}

			// Resumes the refresh animation for an expansion that was started before this instance
			// was created.
			if (Audio295024_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ContentAdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_DETAILS_DIALOG: {
				// Kept in a field because onPrepareDialog and onSaveInstanceState reach the
				// dialog's views through it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case DETAILS_TASK_PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch with interruption. The dialog is
				// removed so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;

							removeDialog(DETAILS_TASK_PROGRESS_DIALOG);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Resumes an animation that was requested before the menu existed.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		ContentAdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Stops any running track info fetch before the activity goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (audioService != null && audioService.getCurrentItem() != null && playlist != null &&
						audioService.getState() != AudioService.PlayerState.Stopped) {
					layoutManager.scrollToPosition(playlist.currentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;

				break;
			}

			case R.id.refresh: {
				// The scroll is saved first so restoreListScroll can bring the list back when the
				// expanded playlist arrives.
				saveListScroll();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}

				break;
			}

			// The share text prefers the service's now-playing text and web URI, then the
			// playlist's current item, then the app name.
			case R.id.share: {
				String shareText = "";

				if (audioService != null && audioService.isReady()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is never shared.
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					shareText = getListeningToText(playlist.currentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getName(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;

				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = true;

				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = true;

				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;

				break;
			}

			default: {
				handled = false;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListScroll();
		retainingConfig = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(
						getShuffleModeOrDefault() == Playlist.PlaylistMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;

						break;
					}

					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;

						break;
					}

					default: {
						break;
					}
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// The track position comes from pendingTrackIndex. Pending state is cleared after
				// any result.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the activity, a finished expansion is run again and a saved list is
		// reloaded with the one-day max age.
		if (playlistExpandable) {
			ContentAdHelper.refresh();

			PlaylistStatus status = Audio295024_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog is up; otherwise the last stored
		// value is kept.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bindService while a bind from playTrackAt or an earlier
		// onStart is still open.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent startIntent = new Intent("com.obvavik.mohamedtablawi.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.obvavik.mohamedtablawi.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
		// this process arrive. Each one is unregistered in onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.mohamedtablawi.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.mohamedtablawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.mohamedtablawi.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.mohamedtablawi.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.mohamedtablawi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.mohamedtablawi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.mohamedtablawi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once; the service callback refreshes them again once bound.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable lists are saved on stop unless a save is already running.
		if (playlistExpandable && !Audio295024_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Playback started through startService keeps running after this unbind.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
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

		// The cached views are dropped and looked up again when next needed.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.obvavik.mohamedtablawi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obvavik.mohamedtablawi.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// This is decided against the old playlist, before it is replaced. The loaded list
				// is pushed to the service only if the service had no playlist or was holding the
				// one being replaced.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist))) {
					updateService = false;
				}

				// Modes are read before the swap and written onto the loaded list, so the stored
				// shuffle and repeat choice overrides whatever the file carried.
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.PlaylistMode playlistMode = getShuffleModeOrDefault();

				Playlist loadedPlaylist = Audio295024_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded list is handed back to the playlist manager to be saved to the
					// same JSON file.
					savePlaylistToFile();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlayerUi();

					// A paused track starts the blinking time as soon as the list arrives, as
					// onServiceConnected does.
					if (audioService != null && isPlaylistInService() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinkingStatus();
					}
				}

				return;
			}

			// When no saved playlist could be loaded, the list is built by expanding instead.
			if ("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Handled like PLAYLIST_LOADED but without saving, because expandPlaylist already asks
			// the manager to save after expanding.
			if ("com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist))) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.PlaylistMode playlistMode = getShuffleModeOrDefault();

				Playlist expandedPlaylist = Audio295024_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// This runs even when no playlist came back, so the refresh animation always ends.
				stopRefreshAnimation();
				return;
			}

			if (!"com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.obvavik.mohamedtablawi.Audio295024.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.obvavik.mohamedtablawi.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();

							break;
						}

						default: {
							break;
						}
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

	/**
	 * Relays playback broadcasts to the controls. Broadcasts are ignored unless the service holds
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistInService()) {
				return;
			}

			if ("com.obvavik.mohamedtablawi.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.obvavik.mohamedtablawi.extra.STATE");
				intent.getIntExtra("com.obvavik.mohamedtablawi.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlayerState.valueOf(stateExtra)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinkingStatus();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}

					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinkingStatus();

						// A real title is blanked on stop; the no_track text is kept.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinkingStatus();

						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startBlinkingStatus();

						break;
					}

					default: {
						break;
					}
				}

				// Every state change redraws the list so that the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.obvavik.mohamedtablawi.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.obvavik.mohamedtablawi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

				return;
			}

			if ("com.obvavik.mohamedtablawi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.obvavik.mohamedtablawi.extra.NOW_PLAYING_TEXT");

				if (nowPlaying != null && nowPlaying.length() != 0) {
					// While the service is stopped and a real title is showing, incoming text is
					// blanked. Empty or missing text shows no_track.
					if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
				return;
			}

			if (!"com.obvavik.mohamedtablawi.broadcast.TRACK_CHANGED".equals(action) &&
					"com.obvavik.mohamedtablawi.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.obvavik.mohamedtablawi.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
