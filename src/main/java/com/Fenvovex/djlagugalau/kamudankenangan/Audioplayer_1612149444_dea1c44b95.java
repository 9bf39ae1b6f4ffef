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
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: lists the tracks of its playlist. A tap plays a track, readied through the
 * audio cache; a long press shows the track's tags (dialog 2), read while dialog 3 shows.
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
	 * A tap plays the track once the cache service has it; PlayRequestCallback hands the file to play.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AudioItem item = playlist.tracks.get(position);
		new AudioItemRequest(this, item, new PlayRequestCallback(this, item)).start();
	}

	/**
	 * Dialog 2 is built only once a callback asked for it, from the text that composeInfoText made.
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
	 * Shows dialog 3 while the tags are read; the first of the tags (TrackInfoCallback) and the
	 * timeout (TrackInfoTimeout) shows dialog 2.
	 */
	private void readTrackInfo(AudioItem item) {
		stopTrackInfo();
		showDialog(DIALOG_READING_TRACK_INFO);
		trackInfoTimeout = new TrackInfoTimeout(this, item);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
		trackInfoTask = new TrackInfoTask(new TrackInfoCallback(this, item));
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

	/**
	 * Reads a track's artist, album and genre off the main thread and hands them to TrackInfoCallback on
	 * it; when reading throws, TrackInfoFailure is posted instead (and the timeout goes). Nothing is handed on once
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
				handler.post(new TrackInfoFailure(Audioplayer_1612149444_dea1c44b95.this));
			} else {
				listener.onTrackInfo(info);
			}
		}
	}

	/**
	 * A tap's item request: plays the item once it is ready, or keeps the error.
	 */
	private static final class PlayRequestCallback implements AudioItemRequest.Callback {

		PlayRequestCallback(final Audioplayer_1612149444_dea1c44b95 outer, final AudioItem item){
			this.outer = outer;
			this.item = item;
		}

		/**
		 * Passes this item and its response to the outer object.
		 */
		public final void onResult(final AudioItemResponse result) {
			outer.play(item, result);
		}

		public final void onError(final String message, int code) {
			// Only codes -3 and -1 store the message; other codes are ignored.
			if (code == -3 || code == -1) {
				outer.errorMessage = message;
			}
		}

		private final Audioplayer_1612149444_dea1c44b95 outer;
		private final AudioItem item;
	}

	/**
	 * The tags read: dialog 2 shows them.
	 */
	private static final class TrackInfoCallback implements TrackInfoListener {

		TrackInfoCallback(final Audioplayer_1612149444_dea1c44b95 outer, final AudioItem item){
			this.outer = outer;
			this.item = item;
		}

		/**
		 * Null info gives empty artist, album and genre instead of null. The comment is always empty.
		 * infoDialogRequested is set before dialog 2 is shown.
		 */
		public final void onTrackInfo(final TrackInfo info) {
			outer.removeDialog(DIALOG_READING_TRACK_INFO);
			outer.stopTrackInfo();
			outer.infoTitle = item.title;
			if (info != null) {
				outer.infoArtist = info.artist;
				outer.infoAlbum = info.album;
				outer.infoGenre = info.genre;
			} else {
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoComment = "";
			outer.infoPath = item.path;
			outer.composeInfoText();
			outer.infoDialogRequested = true;
			outer.dropInfoDialog();
			outer.showDialog(DIALOG_TRACK_INFO);
		}

		private final Audioplayer_1612149444_dea1c44b95 outer;
		private final AudioItem item;

	}

	/**
	 * The tags took too long: dialog 2 shows the track without them.
	 */
	private static final class TrackInfoTimeout implements Runnable {

		TrackInfoTimeout(final Audioplayer_1612149444_dea1c44b95 outer, final AudioItem item){
			this.outer = outer;
			this.item = item;
		}

		/**
		 * Gives the same fields as onTrackInfo with null info, but dropInfoDialog runs before they
		 * are set rather than after.
		 */
		public final void run() {
			outer.removeDialog(DIALOG_READING_TRACK_INFO);
			outer.stopTrackInfo();
			outer.dropInfoDialog();
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoComment = "";
			outer.infoPath = item.path;
			outer.composeInfoText();
			outer.infoDialogRequested = true;
			outer.showDialog(DIALOG_TRACK_INFO);
		}

		private final AudioItem item;
		private final Audioplayer_1612149444_dea1c44b95 outer;
	}

	/**
	 * The tags could not be read: a toast says so.
	 */
	private static final class TrackInfoFailure implements Runnable {

		TrackInfoFailure(final Audioplayer_1612149444_dea1c44b95 outer){
			this.outer = outer;
		}

		/**
		 * Only closes dialog 3 and shows a toast; no info fields change.
		 */
		public final void run() {
			outer.removeDialog(DIALOG_READING_TRACK_INFO);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		private final Audioplayer_1612149444_dea1c44b95 outer;
	}
}
