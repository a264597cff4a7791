package com.obvavik.mohamedtablawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach work already running. The status is also
 * kept in SharedPreferences, so other components can read it through getStatus.
 */
public class Audioplayer_1586706465_1d9c861292_PlaylistManager extends IntentService {

	/**
	 * Fields are volatile because the worker thread writes them and the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the last loaded or expanded playlist outlives this service instance, which ends
	 * once its queue drains; later EXPAND and SAVE intents read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Never reset, so once a cancel arrives every later intent handled by this instance sees it.
	 */
	private volatile boolean cancelled;

	/** Prefix of the actions and broadcasts handled by this service */
	private static final String ACTION_PREFIX = "com.example.sampleapp.Audioplayer_1586706465_1d9c861292.PlaylistManager.";

	/** Prefix of the extra fields */
	private static final String EXTRA_PREFIX = "com.example.sampleapp.PlaylistManager.";

	/** Action for loading a new playlist */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** Action for expanding the currently loaded playlist */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** Action for saving the currently loaded/expanded playlist */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** Action for cancelling an outstanding operation */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Outgoing broadcast action indicating that saving has completed */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Outgoing broadcast action indicating that loading has completed */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Outgoing broadcast action indicating that loading of the playlist was not completed */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** Outgoing broadcast action indicating that expanding has completed */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Outgoing broadcast action indicating an error was encountered */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** Filename basename where the caching PlaylistManager info is stored */
	private static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));

	/** Extra field: identifier of the current playlist */
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** Extra field: indicates whether the playlist should be saved after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** Extra field: the string array resource ID containing the files for expanding the playlist */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/** Extra field: the string array resource ID containing the titles for expanding the playlist */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/** Extra field: the string array resource ID containing the descriptions for expanding the playlist */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/** Extra field: the string array resource ID containing the track types for expanding the playlist */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/** Extra field: the name of the playlist file */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/** Extra field: the maximum age of an existing playlist, after which it will be regarded as stale */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** Cached info field: the status enum value of the playlist manager */
	private static final String PREFS_STATUS_FIELD = "STATUS";

	/** Extra field: the status of the playlist manager when the broadcast was sent */
	protected static final String STATUS_KEY = EXTRA_PREFIX + "extra.STATUS";

	/** Default maximum age of a playlist file: one day */
	protected static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so the file is not cut off mid-write; loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public Audioplayer_1586706465_1d9c861292_PlaylistManager() {
		super(Audioplayer_1586706465_1d9c861292_PlaylistManager.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even while intents are still
				// queued.
				stopSelf();
			}
		}
		// The intent is still queued, CANCEL included; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after the load, so a cancel during the read wins over any result. The flag,
			// the loader or the expander may carry the cancel.
			final boolean interrupted = cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled());
			if (interrupted) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
			} else {
				// Playlist wasn't loaded. It may not exist yet, or it may not be fresh enough.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(STATUS_KEY, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot, because a broadcast or setCurrentPlaylist can replace the static field
			// during expansion.
			final Playlist unexpandedPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (unexpandedPlaylist != null) {
				// A missing extra yields 0, and getStringArray throws Resources.NotFoundException
				// for 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then sets ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					expandedPlaylist = null;
					return;
				} else if (unexpandedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsResId);
							String[] types = resources.getStringArray(typesResId);
							playlistExpander.currentIndex = unexpandedPlaylist.currentIndex;
							playlistExpander.shuffle = unexpandedPlaylist.shuffle;
							playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
							playlistExpander.position = unexpandedPlaylist.position;
							expandedPlaylist = playlistExpander.expand(files, titles, descs, types).build();
						}
					}
				}
				final boolean interrupted = (playlistExpander != null) && playlistExpander.isCancelled();
				if (interrupted) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
				} else if (expandedPlaylist != null) {
					// Playlist is okay. Signal that it's ready for use.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or missing filename ends as ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			//do nothing here. Handled in onStartCommand
		}
	}

	/**
	 * commit() writes synchronously, so another thread's getStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS_FIELD, newStatus);
	}

	/** Creates an intent that loads the given playlist file regardless of its age */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586706465_1d9c861292_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. The value survives process restarts, so a
	 * killed process can leave LOADING behind. valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_FIELD)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/** Checks if the playlist is being expanded at the time this call is made */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Checks if the playlist is being loaded or expanded at the time this call is made */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/** Checks if the playlist is being saved or expanded at the time this call is made */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void saveStatus(String fieldName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(fieldName, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable, with the status set to
	 * match. Example with the default max age of 86,400,000 ms: a file cached 25 hours ago has an
	 * age of 90,000,000 ms, which exceeds the limit and gives STALE. A negative age, meaning
	 * savedDate lies in the future, is also stale. A max age of 0 or less always reads the file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open(), so time spent opening the file does not count toward its
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					playlist = null;
				} else {
					long ageInMillisecs = now - playlistLoader.savedDate;
					if ((maxAgeInMillisecs > 0) && ((ageInMillisecs < 0) || (ageInMillisecs > maxAgeInMillisecs))) {
						// Playlist file is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here; currentPlaylist is set only later,
						// in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader lets CANCEL mark this writer, while onDestroy leaves it alone
		// during SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first. Filename and id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_KEY, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
