/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. Every step goes through setStatus, which keeps the
 * status in a field and also commits it to SharedPreferences, where the static
 * isLoading/isSaving/isExpanding helpers read it from other components. The loaded or expanded
 * playlist is kept in a static field, so callers can fetch it with getCurrentPlaylist after the
 * broadcast arrives. Cancel requests are handled in onStartCommand on the main thread. They set
 * flags that the worker checks after loading or expanding.
 */
package com.Fenvovex.djlagugalau.kamudankenangan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1612149444_dea1c44b95_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file and key that hold the status; readStatus and saveStatus must use the
	 * same pair, or callers will see UNKNOWN.
	 */
	private static final String PREFS_NAME = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the actions and broadcasts, so getPrefix matches
	 * only the latter.
	 */
	private static final String EXTRA_FILENAME = "com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age, used only when a load intent carries no max-age extra.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistStorage storage;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and stays readable through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1612149444_dea1c44b95_PlaylistManager() {
		super("Audioplayer_1612149444_dea1c44b95_PlaylistManager");
	}

	static Intent createLoadIntent(Context callingContext,
	                               String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, callingContext, Audioplayer_1612149444_dea1c44b95_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// specify 0 as the MAX_AGE (age of the playlist file on disk) so that it is always loaded, never stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; a stored value is turned back into the
	 * enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper callingContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = callingContext.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	/**
	 * EXPANDING counts as both loading and saving, because an expand may be followed by a save.
	 */
	static boolean isLoading(ContextWrapper callingContext) {
		PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper callingContext) {
		PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper callingContext) {
		PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A storage read is cancelled on destroy, but not while status is SAVING, so a file write in
	 * progress is left to finish; the builder is cancelled in every status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// cancel the storage operation in progress
			if (storage != null && (storage.isReading() || storage.isWriting())) {
				storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
		}
		if (builder != null && (builder.isStarted() || builder.isRunning())) {
			builder.cancel();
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
				// createLoadIntent always sends 0, which loadPlaylist treats as accepting any age;
				// the one-day default applies only to intents built elsewhere.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The cancel flags are checked after the load returns, so a cancel during the read
				// ends as CANCELLED_LOADING even if a playlist came back.
				Playlist playlist = loadPlaylist(filename, maxAge);
				// playlist will be null if an error occurred OR if the playlist to load was too stale
				if (cancelled || (storage != null && storage.isCancelled()) ||
						(builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// only broadcast success if success
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// The broadcast carries the status loadPlaylist left behind: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if storage reported an error.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist existingPlaylist = getCurrentPlaylist();
				if (existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Keeps the id for the error broadcasts below, which need it after the builder
				// runs.
				String existingPlaylistId = existingPlaylist.id;
				// Each resource id falls back to 0 when its extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylistAfterExpanding = false;
				// A null filename passes this test, since "".equals(null) is false, so the save
				// flag is still read; savePlaylist then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					return;
				} else if (existingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder is kept in a field so that onStartCommand and onDestroy can
						// cancel it. It copies the id, title and playback state from the current
						// playlist, then adds tracks from four parallel resource arrays.
						builder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						builder.nowPlayingTrackId = existingPlaylist.nowPlayingTrackId;
						builder.nowPlayingPosition = existingPlaylist.nowPlayingPosition;
						builder.playerPosition = existingPlaylist.playerPosition;
						builder.repeatMode = existingPlaylist.repeatMode;
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}

				// A cancelled builder takes priority over any playlist it returned.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service receives the playlist before the broadcast.
					// broadcastPlaylistExpanded also replaces currentPlaylist, and the save that
					// follows sees that change.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (savePlaylistAfterExpanding) {
						// Runs after the expanded broadcast, so status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// the playlist is not checked for null here; savePlaylist reports the error
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is initiated in the onStartCommand method
			}
		}
	}

	/**
	 * The clock is read before the file, and age is now minus the file's lastModified. Example:
	 * maxAge 86400000 and a file modified two hours ago gives an age of 7200000, which is FRESH. A
	 * future timestamp gives a negative age, which is STALE unless maxAge is 0 or less. A
	 * cancelled or failed read returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String inputFilename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		try {
			// check the date of the saved playlist file and load if it is less than MAX_AGE old
			long now = System.currentTimeMillis();
			storage.readFromFile(this, inputFilename);

			if (!storage.isCancelled() &&
					!storage.hasError()) {
				long age = now - storage.lastModified;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					// get the playlist from storage
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * storage. Otherwise a new storage object writes the file, replacing the one used for the last
	 * load.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistStorage(playlist);
		try {
			storage.writeToFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is on disk before the broadcast that follows,
	 * and readers in other components see it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist finds the
	 * new playlist. LocalBroadcastManager delivers only to receivers in this process.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// store the loaded playlist in memory for quick retrieval by clients
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// store the loaded playlist in memory for quick retrieval by clients
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The in-memory copy is read by the broadcasts and onDestroy; the persisted copy is read by
	 * the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}


	/**
	 * Always includes the current status name; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	// handle cancel action which aborts the running storage and builder operations
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as startService is called, before the intent is queued,
		// so a cancel takes effect while the worker is busy. The cancel intent is still queued by
		// super and reaches onHandleIntent, where it does nothing. The cancelled flag is not
		// reset, so later expand requests handled by this same instance report
		// CANCELLED_EXPANDING.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
