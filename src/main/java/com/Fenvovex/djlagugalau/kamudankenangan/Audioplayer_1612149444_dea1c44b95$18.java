package com.Fenvovex.djlagugalau.kamudankenangan;

final class Audioplayer_1612149444_dea1c44b95$18  implements Runnable {
	
	Audioplayer_1612149444_dea1c44b95$18(final Audioplayer_1612149444_dea1c44b95 outer_this, final AudioItem item){
		outer = outer_this;
		this.item = item;
	}

	/**
	 * Gives the same fields as onTrackInfo with null info, but access$5500 runs before they are
	 * set rather than after.
	 */
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1612149444_dea1c44b95.access$5300(outer);
		Audioplayer_1612149444_dea1c44b95.access$5500(outer);
		outer.infoTitle = item.title;
		final String empty = "";
		outer.infoArtist = empty;
		outer.infoAlbum = empty;
		outer.infoGenre = empty;
		outer.infoComment = empty;
		outer.infoPath = item.path;
		Audioplayer_1612149444_dea1c44b95.access$5100(outer);
		outer.infoDialogRequested = true;
		outer.showDialog(2);
	}

	private final AudioItem item;
	private final Audioplayer_1612149444_dea1c44b95 outer;
}
