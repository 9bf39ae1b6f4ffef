/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, checks its age
 * against the file's modification time, and on success stores it as the static current playlist.
 * An expand rebuilds that current playlist with tracks from four string-array resources, replaces
 * it, and can then save it. A save writes the current playlist to a file. Each step records a
 * PlaylistStatus in the instance field and in private shared preferences, so the static query
 * methods can report progress to other components. A cancel intent is handled on the main thread
 * in onStartCommand, which marks the active storage and builder cancelled before the worker checks
 * them.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1612149444_13b38a039b_PlaylistManager extends IntentService {
	/**
	 * Also serves as the shared preferences file name used by readStatus and saveStatus.
	 */
	private static final String ACTION_PREFIX = "com.Fenvovex.djlagugalau.kamudankenangan.Audioplayer_1612149444_13b38a039b.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

	private static final String EXTRA_BASENAME = "com.Fenvovex.djlagugalau.kamudankenangan.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASENAME + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASENAME + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASENAME + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASENAME + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASENAME + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASENAME + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASENAME + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_BASENAME = ACTION_PREFIX + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASENAME + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASENAME + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASENAME + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASENAME + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_BASENAME + "ERROR";
	private static final String EXTRA_STATUS = EXTRA_BASENAME + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASENAME + "PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set this to
	 * cancelled while the worker thread reads or writes through it.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives this service instance and later expand and save requests
	 * can use it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set it is never cleared on this instance, so every later request handled by the same
	 * service instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audioplayer_1612149444_13b38a039b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		// a maximum age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	/**
	 * Reads the last status written by setStatus, so callers outside the service can check
	 * progress without binding to it; returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX,Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusString = preferences.getString("STATUS",PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	/**
	 * Counts EXPANDING as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts saving and expanding as busy; loading alone does not.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and is young enough. A
	 * cancelled or failed open leaves the status as set by the caller. Stored in this.storage so
	 * cancel and onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		Playlist.PlaylistStorage loader = new Playlist.PlaylistStorage();
		this.storage = loader;

		try {
			// The time is taken before reading, so the age is measured from when the request
			// started rather than when the read finished.
			long nowMillis = System.currentTimeMillis();
			loader.readFromFile(this,filename);
			if (!loader.isCancelled() && !loader.hasError()) {					
				// For example, with the default one day of 86400000 ms and a file modified two
				// hours earlier, elapsed is 7200000, which is within range, so the result is
				// FRESH. A modification time in the future gives a negative elapsed value and
				// STALE, unless the age check is disabled.
				long elapsedMillis = nowMillis - loader.lastModified;
				if (maxAgeMillis <= 0 || (elapsedMillis >= 0 && elapsedMillis <= maxAgeMillis)) {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);					
					// Notifies the audio service here, before onHandleIntent decides which
					// broadcast to send.
					AudioService.onPlaylistLoaded(result);
				} else
					setStatus(PlaylistStatus.STALE);
			}				
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The broadcast carries the current status name, so receivers can tell which failure or
	 * cancellation happened; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME,filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A null playlist, or a null or empty filename, skips writing and goes straight to
	 * ERROR_SAVING with an error broadcast. A successful write returns early so that only the
	 * SAVED broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistStorage playlistStorage = new Playlist.PlaylistStorage(playlist);
			this.storage = playlistStorage;
			try {
				playlistStorage.writeToFile(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = this.getSharedPreferences(ACTION_PREFIX,Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key,value.name());
				// commit writes synchronously, so a status read from another component right after
				// this call already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory status used by broadcasts and onDestroy in step with the persisted copy
	 * read by the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS",status);
	}

	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

    public void onDestroy() {
        // A write in SAVING status is left to finish; any other active read or write is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting()))
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
    }

	public Audioplayer_1612149444_13b38a039b_PlaylistManager() {
		super("Audioplayer_1612149444_13b38a039b_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread, so it can flag a job the worker thread is still running.
			// The cancel intent is still passed to super below and queued, but onHandleIntent
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is written first so that isLoading reports true for the whole read,
            // including the empty-filename rejection just below.
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}

				// May leave the status at LOADING when the read is cancelled or reports an error
				// without throwing; the not-loaded broadcast then carries that status.
				Playlist playlist = loadPlaylist(filename,maxAgeMillis);

				// The result is treated as cancelled if the flag, the storage or a leftover
				// expander reports cancellation.
				if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						Intent nextIntent = new Intent();
						nextIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						setCurrentPlaylist(playlist);
						nextIntent.putExtra(EXTRA_FILENAME,filename);
						nextIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
						broadcaster.sendBroadcast(nextIntent);
					} else {
			            Intent nextIntent = new Intent();
			            nextIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
						nextIntent.putExtra(EXTRA_STATUS,status.name());
						nextIntent.putExtra(EXTRA_FILENAME,filename);
						broadcaster.sendBroadcast(nextIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding works only on a playlist already set by a load or an earlier expand.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				String playlistID = playlistToExpand.id;
				// Resource ids default to 0 when the extra is absent. All four arrays are passed
				// together to the builder, which pairs them up.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off here; savePlaylist itself rejects a null
				// filename with ERROR_SAVING.
				boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// Assigned to the field before the arrays are read, so a cancel during the
						// build reaches this builder. The new builder starts from the old
						// playlist's id, title and metadata.
						this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id,playlistToExpand.title);
						String files[] = res.getStringArray(filesResID);
						String titles[] = res.getStringArray(titlesResID);
						String descriptions[] = res.getStringArray(descriptionsResID);
						String trackTypes[] = res.getStringArray(trackTypesResID);
						expander.description = playlistToExpand.description;
						expander.creator = playlistToExpand.creator;
						expander.category = playlistToExpand.category;
						expander.coverArt = playlistToExpand.coverArt;
						expandedPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
					}
				}
				// A null expander means no resources were available, and expandedPlaylist is then
				// also null, which leads to ERROR_EXPANDING.
				if (expander == null || (!expander.isCancelled())) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent nextIntent = new Intent();
						nextIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						nextIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
						broadcaster.sendBroadcast(nextIntent);
						// The save runs only after the expanded broadcast, so receivers see
						// EXPANDED first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistID);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Sets SAVING even when savePlaylist then rejects the input, so the status moves
				// from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
        }
    }
}
