package com.Fenvovex.djlagugalau.kamudankenangan;

final class Audioplayer_1612149444_dea1c44b95$17  implements TrackInfoListener {

	Audioplayer_1612149444_dea1c44b95$17(final Audioplayer_1612149444_dea1c44b95 outer_this, final AudioItem item){
		outer = outer_this;
		this.item = item;
	}

	/**
	 * Null info gives empty artist, album and genre instead of null. The comment is always empty.
	 * infoDialogRequested is set before dialog 2 is shown.
	 */
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1612149444_dea1c44b95.access$5300(outer);
		outer.infoTitle = item.title;
		final String empty = "";
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = empty;
			outer.infoAlbum = empty;
			outer.infoGenre = empty;
		}
		outer.infoComment = empty;
		outer.infoPath = item.path;
		Audioplayer_1612149444_dea1c44b95.access$5100(outer);
		outer.infoDialogRequested = true;
		Audioplayer_1612149444_dea1c44b95.access$5500(outer);
		outer.showDialog(2);
	}

	private final Audioplayer_1612149444_dea1c44b95 outer;
	private final AudioItem item;

}
