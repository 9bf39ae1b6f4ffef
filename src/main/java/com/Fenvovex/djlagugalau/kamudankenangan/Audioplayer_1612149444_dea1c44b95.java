package com.Fenvovex.djlagugalau.kamudankenangan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: lists the tracks of its playlist. A tap plays a track, readied through the
 * audio cache; a long press shows the track's tags (dialog 2), read while dialog 3 shows.
 * The callbacks $16 … $19 live in files of their own, so this class holds fewer than 16
 * anonymous classes, and the access$ methods that they call are written here under those names.
 */
public class Audioplayer_1612149444_dea1c44b95 extends ListActivity {

	/**
	 * The playlist file that the playlist manager loads, and saves the first run's playlist to.
	 */
	private static final String PLAYLIST_FILENAME = "playlist";

	/**
	 * How long the tags may take before dialog 2 shows without them.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLISECS = 3000L;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_READING_TRACK_INFO = 3;

	// Set by the callbacks: the last request's error, and what dialog 2 shows.
	String errorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean infoDialogRequested;

	private String infoText;
	private Playlist playlist;
	private MediaPlayer player;
	private final Handler handler = new Handler();
	private TrackInfoTask trackInfoTask;
	private Runnable trackInfoTimeout;

	/**
	 * The playlist manager's answers: a first run (no saved playlist) gets the shipped tracks, a
	 * loaded or expanded playlist is listed.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((Audioplayer_1612149444_dea1c44b95_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				String status = intent.getStringExtra("com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.STATUS");
				if (PlaylistStatus.NOT_FOUND.name().equals(status)) {
					expandShippedPlaylist();
				}
			} else {
				showPlaylist(Audioplayer_1612149444_dea1c44b95_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(Audioplayer_1612149444_dea1c44b95_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audioplayer_1612149444_dea1c44b95_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audioplayer_1612149444_dea1c44b95_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				readTrackInfo(playlist.tracks.get(position));
				return true;
			}
		});

		// The playlist that playback follows, if there is one; else the saved one.
		Playlist kept = AudioService.getPlaylist();
		if (kept != null) {
			showPlaylist(kept);
		} else {
			startService(Audioplayer_1612149444_dea1c44b95_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		stopTrackInfo();
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	/**
	 * A tap plays the track once the cache service has it; $16 hands the file to access$3300.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AudioItem item = playlist.tracks.get(position);
		new AudioItemRequest(this, item, new Audioplayer_1612149444_dea1c44b95$16(this, item)).start();
	}

	/**
	 * Dialog 2 is built only once a callback asked for it, from the text that access$5100 made.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			if (!infoDialogRequested) {
				return null;
			}
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == DIALOG_READING_TRACK_INFO) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * First run: the manager fills a new empty playlist from the shipped arrays and saves it, so
	 * that later runs load it.
	 */
	private void expandShippedPlaylist() {
		Audioplayer_1612149444_dea1c44b95_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistBuilder(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
		Intent intent = new Intent(Audioplayer_1612149444_dea1c44b95_PlaylistManager.getPrefix() + "action.EXPAND", null,
				this, Audioplayer_1612149444_dea1c44b95_PlaylistManager.class);
		intent.putExtra("com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
		intent.putExtra("com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra("com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra("com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra("com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Lists the playlist's track titles.
	 */
	private void showPlaylist(Playlist playlist) {
		this.playlist = playlist;
		List<String> titles = new ArrayList<>();
		for (AudioItem track : playlist.tracks) {
			titles.add(track.title);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * Shows dialog 3 while the tags are read; the first of the tags ($17) and the timeout ($18)
	 * shows dialog 2.
	 */
	private void readTrackInfo(AudioItem item) {
		stopTrackInfo();
		showDialog(DIALOG_READING_TRACK_INFO);
		trackInfoTimeout = new Audioplayer_1612149444_dea1c44b95$18(this, item);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
		trackInfoTask = new TrackInfoTask(new Audioplayer_1612149444_dea1c44b95$17(this, item));
		trackInfoTask.execute(item.path);
	}

	/**
	 * Stops what is pending of the track info work: the tag read and its timeout.
	 */
	private void stopTrackInfo() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (trackInfoTimeout != null) {
			handler.removeCallbacks(trackInfoTimeout);
			trackInfoTimeout = null;
		}
	}

	/**
	 * Dialog 2's text: a line for each info field that has a value.
	 */
	private void composeInfoText() {
		StringBuilder text = new StringBuilder();
		appendInfoLine(text, R.string.info_title, infoTitle);
		appendInfoLine(text, R.string.info_artist, infoArtist);
		appendInfoLine(text, R.string.info_album, infoAlbum);
		appendInfoLine(text, R.string.info_genre, infoGenre);
		appendInfoLine(text, R.string.info_comment, infoComment);
		appendInfoLine(text, R.string.info_path, infoPath);
		infoText = text.toString();
	}

	private void appendInfoLine(StringBuilder text, int labelResId, String value) {
		if (value != null && value.length() > 0) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(getString(labelResId, value));
		}
	}

	/**
	 * Drops a dialog 2 built for an earlier track, so that showDialog builds it anew.
	 */
	private void dropInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Plays the response's file; the player of the track before is released first.
	 */
	private void play(AudioItem item, AudioItemResponse response) {
		if (player != null) {
			player.release();
			player = null;
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(response.path);
			mediaPlayer.prepare();
			mediaPlayer.start();
			player = mediaPlayer;
			setTitle(item.title);
		} catch (IOException e) {
			mediaPlayer.release();
			errorMessage = e.getMessage();
		}
	}

	static void access$3300(Audioplayer_1612149444_dea1c44b95 outer, AudioItem item, AudioItemResponse response) {
		outer.play(item, response);
	}

	static void access$5100(Audioplayer_1612149444_dea1c44b95 outer) {
		outer.composeInfoText();
	}

	static void access$5300(Audioplayer_1612149444_dea1c44b95 outer) {
		outer.stopTrackInfo();
	}

	static void access$5500(Audioplayer_1612149444_dea1c44b95 outer) {
		outer.dropInfoDialog();
	}

	/**
	 * Reads a track's artist, album and genre off the main thread and hands them to $17 on it;
	 * when reading throws, $19 is posted instead (and the timeout goes). Nothing is handed on once
	 * the task is cancelled.
	 */
	private final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

		private final TrackInfoListener listener;
		private volatile boolean failed;

		TrackInfoTask(TrackInfoListener listener) {
			this.listener = listener;
		}

		@Override
		protected TrackInfo doInBackground(String... paths) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// the map form also takes a URL
				retriever.setDataSource(paths[0], new HashMap<String, String>());
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				if (artist == null && album == null && genre == null) {
					return null;
				}
				return new TrackInfo(artist, album, genre);
			} catch (RuntimeException e) {
				failed = true;
				return null;
			} finally {
				try {
					retriever.release();
				} catch (IOException ignored) {
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo info) {
			if (failed) {
				stopTrackInfo();
				handler.post(new Audioplayer_1612149444_dea1c44b95$19(Audioplayer_1612149444_dea1c44b95.this));
			} else {
				listener.onTrackInfo(info);
			}
		}
	}
}
