package com.Fenvovex.djlagugalau.kamudankenangan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: what it is, where playback stands in it, and its tracks. Made by PlaylistBuilder;
 * PlaylistStorage writes it to and reads it from a private file of the app.
 */
public class Playlist {
	public final String id;
	public final String title;
	public final String description;
	public final String creator;
	public final String category;
	public final String coverArt;
	/**
	 * Where playback stands. Not final: these follow the player while the playlist is in use.
	 */
	public String nowPlayingTrackId;
	public int nowPlayingPosition;
	public long playerPosition;
	public int repeatMode;
	public final List<AudioItem> tracks;

	private Playlist(PlaylistBuilder builder, List<AudioItem> tracks) {
		this.id = builder.id;
		this.title = builder.title;
		this.description = builder.description;
		this.creator = builder.creator;
		this.category = builder.category;
		this.coverArt = builder.coverArt;
		this.nowPlayingTrackId = builder.nowPlayingTrackId;
		this.nowPlayingPosition = builder.nowPlayingPosition;
		this.playerPosition = builder.playerPosition;
		this.repeatMode = builder.repeatMode;
		this.tracks = tracks;
	}

	/**
	 * Takes the fields set on it and the tracks added with addTracks; build() makes the tracks
	 * and the playlist. cancel() may come from another thread (a manager's CANCEL or onDestroy)
	 * and stops a build under way.
	 */
	public static class PlaylistBuilder {
		private final String id;
		private final String title;
		public String description;
		public String creator;
		public String category;
		public String coverArt;
		public String nowPlayingTrackId;
		public int nowPlayingPosition;
		public long playerPosition;
		public int repeatMode;

		private final List<String> files = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();
		private final List<String> descriptions = new ArrayList<>();
		private final List<String> trackTypes = new ArrayList<>();
		// started: tracks are waiting for build(); running: build() is making them
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track for each entry of files, taking the entry of the same index from the
		 * other three arrays.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			Collections.addAll(this.files, files);
			Collections.addAll(this.titles, titles);
			Collections.addAll(this.descriptions, descriptions);
			Collections.addAll(this.trackTypes, trackTypes);
			started = true;
			return this;
		}

		/**
		 * Gives the playlist, or null when cancelled before it was done.
		 */
		public Playlist build() {
			running = true;
			started = false;
			List<AudioItem> tracks = new ArrayList<>();
			for (int i = 0; i < files.size() && !cancelled; i++) {
				tracks.add(new AudioItem(titles.get(i), files.get(i), descriptions.get(i), trackTypes.get(i)));
			}
			running = false;
			return cancelled ? null : new Playlist(this, tracks);
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Writes a playlist to, or reads one from, the app's private file of a given name, as a JSON
	 * object holding every field of the playlist and its tracks. A manager may set state to
	 * CANCELLED from another thread; a read that sees it then keeps no playlist.
	 */
	public static class PlaylistStorage {

		public enum StorageState {
			IDLE,
			READING,
			WRITING,
			DONE,
			ERROR,
			CANCELLED
		}

		public volatile StorageState state = StorageState.IDLE;
		/**
		 * The time the file read was last written, in milliseconds since the epoch.
		 */
		public long lastModified;
		private Playlist playlist;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist from the file. FileNotFoundException when the app has no file of
		 * that name, IOException when it cannot be read; content that is no playlist ends in
		 * state ERROR.
		 */
		public void readFromFile(Context context, String filename) throws IOException {
			state = StorageState.READING;
			InputStream in = context.openFileInput(filename);
			lastModified = context.getFileStreamPath(filename).lastModified();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && state != StorageState.CANCELLED) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (state == StorageState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
				builder.description = json.optString("description", null);
				builder.creator = json.optString("creator", null);
				builder.category = json.optString("category", null);
				builder.coverArt = json.optString("coverArt", null);
				builder.nowPlayingTrackId = json.optString("nowPlayingTrackId", null);
				builder.nowPlayingPosition = json.getInt("nowPlayingPosition");
				builder.playerPosition = json.getLong("playerPosition");
				builder.repeatMode = json.getInt("repeatMode");
				JSONArray tracks = json.getJSONArray("tracks");
				int count = tracks.length();
				String[] files = new String[count];
				String[] titles = new String[count];
				String[] descriptions = new String[count];
				String[] trackTypes = new String[count];
				for (int i = 0; i < count; i++) {
					JSONObject track = tracks.getJSONObject(i);
					files[i] = track.optString("path", null);
					titles[i] = track.optString("title", null);
					descriptions[i] = track.optString("description", null);
					trackTypes[i] = track.optString("trackType", null);
				}
				playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
				state = StorageState.DONE;
			} catch (JSONException e) {
				state = StorageState.ERROR;
			}
		}

		/**
		 * The playlist that readFromFile read (the context is not needed: the file was read
		 * already).
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist to the file, replacing it.
		 */
		public void writeToFile(Context context, String filename) throws IOException {
			state = StorageState.WRITING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject()
							.put("path", item.path)
							.put("title", item.title)
							.put("description", item.description)
							.put("trackType", item.trackType));
				}
				JSONObject json = new JSONObject()
						.put("id", playlist.id)
						.put("title", playlist.title)
						.put("description", playlist.description)
						.put("creator", playlist.creator)
						.put("category", playlist.category)
						.put("coverArt", playlist.coverArt)
						.put("nowPlayingTrackId", playlist.nowPlayingTrackId)
						.put("nowPlayingPosition", playlist.nowPlayingPosition)
						.put("playerPosition", playlist.playerPosition)
						.put("repeatMode", playlist.repeatMode)
						.put("tracks", tracks);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = StorageState.DONE;
			} catch (JSONException e) {
				// only a number that JSON cannot hold gets here
				throw new IOException(e);
			}
		}

		public boolean hasError() {
			return state == StorageState.ERROR;
		}

		public boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}

		public boolean isReading() {
			return state == StorageState.READING;
		}

		public boolean isWriting() {
			return state == StorageState.WRITING;
		}
	}
}
