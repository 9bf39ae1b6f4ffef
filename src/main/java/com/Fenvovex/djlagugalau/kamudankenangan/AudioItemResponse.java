package com.Fenvovex.djlagugalau.kamudankenangan;

/**
 * What an AudioItemRequest got: the local file that holds the item's audio, ready to play.
 */
final class AudioItemResponse {

	final String path;

	AudioItemResponse(String path) {
		this.path = path;
	}
}
