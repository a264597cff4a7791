package com.obvavik.mohamedtablawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audioplayer_1604665585_7e56843154_PlaylistManager extends IntentService {

	/** Action to load a playlist. */
	private static final String ACTION_LOAD = "com.obvavik.mohamedtablawi.Audioplayer_1604665585_7e56843154.PlaylistManager.action.LOAD";

	/** Action to expand the current playlist. */
	private static final String ACTION_EXPAND = "com.obvavik.mohamedtablawi.Audioplayer_1604665585_7e56843154.PlaylistManager.action.EXPAND";

	/** Action to save the current playlist. */
	private static final String ACTION_SAVE = "com.obvavik.mohamedtablawi.Audioplayer_1604665585_7e56843154.PlaylistManager.action.SAVE";

	/** Action to cancel loading or expanding a playlist. */
	private static final String ACTION_CANCEL = "com.obvavik.mohamedtablawi.Audioplayer_1604665585_7e56843154.PlaylistManager.action.CANCEL";

	/**
	 * Intent: playlist has been loaded.
	 * Passes the filename in EXTRA_FILENAME and the Playlist ID in EXTRA_PLAYLIST_ID.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.mohamedtablawi.Audioplayer_1604665585_7e56843154.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Intent: playlist has NOT been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.mohamedtablawi.Audioplayer_1604665585_7e56843154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Intent: playlist has been expanded.
	 * Pass Playlist ID in EXTRA_PLAYLIST_ID.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.mohamedtablawi.Audioplayer_1604665585_7e56843154.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Intent: playlist error.
	 * Passes the status in EXTRA_STATUS, and a Playlist ID in EXTRA_PLAYLIST_ID and/or a filename in EXTRA_FILENAME when known.
	 */
	private static final String BROADCAST_ERROR = "com.obvavik.mohamedtablawi.Audioplayer_1604665585_7e56843154.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent: playlist has been saved.
	 * Passes the filename in EXTRA_FILENAME.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.obvavik.mohamedtablawi.Audioplayer_1604665585_7e56843154.PlaylistManager.broadcast.PLAYLIST_SAVED";


	/** Key for a String that is a playlist filename. */
	private static final String EXTRA_FILENAME = "com.obvavik.mohamedtablawi.PlaylistManager.extra.FILENAME";

	/** Key for maximum age of the playlist in milliseconds */
	// Loaded playlists older than this are reported as stale; a value of 0 or less disables the age check.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.mohamedtablawi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Key for a String that is a playlist ID */
	private static final String EXTRA_PLAYLIST_ID = "com.obvavik.mohamedtablawi.PlaylistManager.extra.PLAYLIST_ID";

	/** Key for a boolean indicating if a playlist should be saved after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.mohamedtablawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Key for a PlaylistStatus enum name. */
	private static final String EXTRA_STATUS = "com.obvavik.mohamedtablawi.PlaylistManager.extra.STATUS";

	/** Key for a string array resource ID that lists the files to expand. */
	private static final String EXTRA_FILES_RES_ID = "com.obvavik.mohamedtablawi.PlaylistManager.extra.FILES_RES_ID";

	/** Key for a string array resource ID that lists the track titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.obvavik.mohamedtablawi.PlaylistManager.extra.TITLES_RES_ID";

	/** Key for a string array resource ID that lists the track descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.mohamedtablawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Key for a string array resource ID that lists the track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.mohamedtablawi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Set when a cancel request arrives; stops results from being broadcast. */
	private volatile boolean cancelled = false;

	/** Status for the play list. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Playlist loader object. */
	// Kept so the loader can be cancelled by onStartCommand or onDestroy.
	private volatile Playlist.PlaylistLoader loader;

	/** Playlist expander object. */
	// Kept so the expander can be cancelled by onStartCommand or onDestroy.
	private volatile Playlist.PlaylistExpander expander;

	// Application local Intent broadcasting event manager.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Get a prefix for shared preference keys.
	 * @return A String, the prefix.
	 */
	public static String getKeyPrefix() {
		// The trailing dot lets keys be built by appending a name; the preferences file name drops
		// it again.
		return "com.obvavik.mohamedtablawi.Audioplayer_1604665585_7e56843154.PlaylistManager.";
	}

	/**
	 * Create an Intent that loads the given playlist file.
	 * The maximum age is set to 0, which disables the age check.
	 * @param context The current Context or Application context.
	 * @param playlistName A playlist filename as a String.
	 * @return An Intent reference.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604665585_7e56843154_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		// 0 turns the age check off, so any saved copy loads regardless of its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Set the status.
	 * Updates SharedPrefs.
	 * @param stat A PlaylistStatus reference.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		// Persisted as well as kept in the field, so readStatus in another process sees the same
		// value.
		saveStatus("STATUS", stat);
	}

	/**
	 * Broadcast that a playlist has been saved.
	 * @param filename The filename the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save a String status to shared prefs.
	 * @param key The key as a String.
	 * @param status The PlaylistStatus.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// Must match the name used in readStatus. For example, "...PlaylistManager." gives the
		// preferences file "...PlaylistManager".
		String settingsName = getKeyPrefix().substring(0, getKeyPrefix().length() - 1);
		SharedPreferences settings = getSharedPreferences(settingsName, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; this runs on the worker thread, so the status is
				// stored before any following broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast a playlist error.
	 * @param filename A playlist filename as a String.
	 * @param extraPlaylistId A playlist ID as a String.
	 */
	private void broadcastError(String filename, String extraPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the field holds now, so callers set the status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (extraPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** The most recently loaded or expanded playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Get the current playlist instance. 
	 * @return A Playlist reference if one exists, otherwise null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Change the current playlist instance.
	 * @param p A Playlist reference.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Read the status.
	 * Reads from SharedPrefs as it may have been changed by a different instance in another process.
	 * @param context The current Context.
	 * @return the Status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		String settingsName = getKeyPrefix().substring(0, getKeyPrefix().length() - 1);
		SharedPreferences settings = context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
		if (settings != null) {
			String statusKey = "STATUS";
			// With no status stored yet, UNKNOWN is returned.
			if (settings.contains(statusKey)) {
				String statusName = settings.getString(statusKey, PlaylistStatus.UNKNOWN.name());
				// valueOf throws for a name that is not a PlaylistStatus constant, so renaming a
				// constant breaks reading values stored under the old name.
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return playlistStatus;
	}

	/**
	 * Test if a playlist is being expanded.
	 * @param context The current Context.
	 * @return true if expanding, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Test if a playlist is being loaded or expanded.
	 * @param context The current Context.
	 * @return true if loading or expanding, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test if a playlist is being saved or expanded.
	 * @param context The current Context.
	 * @return true if saving or expanding, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Constructor - the IntentService name is used for the worker thread.
	 */
	public Audioplayer_1604665585_7e56843154_PlaylistManager() {
		super("Audioplayer_1604665585_7e56843154_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running loader unless a playlist is being saved, and cancel a running expander.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// The loader field is also used by savePlaylist, so it is left alone while saving to
			// avoid cutting a save short.
			loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used only when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // Default to 1 day.

				// A null or empty filename skips loading and reports ERROR_LOADING with the
				// filename as given.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Don't broadcast if cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						final Playlist playlistRef = playlist;
						if (playlist != null) {
							if (playlistRef != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Change the current playlist.
								currentPlaylist = playlistRef;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

								// Send the broadcast.
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Broadcast not loaded.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without an
							// exception.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

							// Send the broadcast.
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						// Did not finish loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = "";
				boolean saveAfterExpand = false;
				Playlist playlist = null;
				Playlist expandingPlaylist = getCurrentPlaylist();
				String expandingPlaylistId = null;
				if (expandingPlaylist != null) {
					expandingPlaylistId = expandingPlaylist.id;
					// Each array resource ID must be supplied, because 0 is not a valid resource
					// ID for getStringArray.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The flag is set from onStartCommand on the main thread, so a cancel can land
					// before expansion starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else if (expandingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander per request means onStartCommand and onDestroy cancel
							// the one now running.
							expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
							if (expander != null) {
								// Expand the current playlist.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Need to setup the expander for the current playlist.
								expander.currentIndex = expandingPlaylist.currentIndex;
								expander.shuffle = expandingPlaylist.shuffle;
								expander.repeatMode = expandingPlaylist.repeatMode;
								expander.position = expandingPlaylist.position;
								// Expand using lists of files, titles, descriptions and the track type for each.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before using the result, so a cancelled expansion never replaces the
					// current playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							final Playlist playlistRef = playlist;
							if (playlistRef != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replace the current playlist.
								currentPlaylist = playlistRef;

								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

								// Send the broadcast.
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// The save runs after the expanded broadcast, and its own result is
							// broadcast separately.
							if (saveAfterExpand) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandingPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because onHandleIntent runs requests one at a time, and
		// a queued cancel would only arrive after the work it should stop. The flag is not
		// cleared, so later requests handled by this instance count as cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Still passed on, so the cancel intent is queued and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Attempt to load a playlist from the specified filename.
	 * @param filename A String filename.
	 * @param maximumAgeMillis A maximum age as a long, in milliseconds, playlists older than this are considered stale;
	 *                         0 or less disables the check.
	 * @return The loaded Playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maximumAgeMillis) {
		Playlist playlist = null;

		// Stored in the field so onStartCommand and onDestroy can cancel this loader.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before opening, so time spent opening does not add to the playlist's age.
				final long nowTimestamp = System.currentTimeMillis();

				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long playlistAgeMillis = nowTimestamp - loader.savedDate;
					// With a one-day limit of 86,400,000 ms, a playlist saved two hours ago has an
					// age of 7,200,000 ms and loads. A negative age, from a timestamp in the
					// future, counts as stale.
					if (maximumAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maximumAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Playlist doesn't exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// IO error reading a playlist.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Attempt to save a playlist to the specified filename.
	 * @param playlist A Playlist reference, null means don't save.
	 * @param filename A String filename.
	 * 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Reuses the loader field, which is why onDestroy does not cancel the loader while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				// IO error writing a playlist.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}
