package com.Fenvovex.djlagugalau.kamudankenangan;

/**
 * The tags read from a track's file; any of them may be null when the file has no such tag.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
