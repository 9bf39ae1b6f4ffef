package com.Fenvovex.djlagugalau.kamudankenangan;

/**
 * Gets a track's tags once they are read; null when the track has none.
 */
interface TrackInfoListener {

	void onTrackInfo(TrackInfo info);
}
