package com.Fenvovex.djlagugalau.kamudankenangan;

/**
 * Keeps the playlist that playback follows. Only the two hooks that the playlist managers call
 * are here, and getPlaylist for the player, which takes its playlist from here when there is one.
 */
public class AudioService {

	/**
	 * Volatile because the managers call the hooks on their worker threads while the player reads
	 * it on the main thread.
	 */
	private static volatile Playlist playlist;

	/**
	 * A loaded playlist is the one playback follows from now on.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The expansion, with the added tracks, is the playlist that playback follows from now on.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * The playlist kept, or null.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
}
