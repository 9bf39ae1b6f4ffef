package com.Fenvovex.djlagugalau.kamudankenangan;

/**
 * One track of a playlist: what the player shows (title) and plays (path, the track's URL), and
 * what the playlist keeps of it besides (description and track type).
 */
public class AudioItem {
	public final String title;
	public final String path;
	public final String description;
	public final String trackType;

	public AudioItem(String title, String path, String description, String trackType) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}
}
