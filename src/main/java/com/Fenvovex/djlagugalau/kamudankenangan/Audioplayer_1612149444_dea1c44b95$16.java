package com.Fenvovex.djlagugalau.kamudankenangan;

final class Audioplayer_1612149444_dea1c44b95$16  implements AudioItemRequest.Callback {
	
	Audioplayer_1612149444_dea1c44b95$16(final Audioplayer_1612149444_dea1c44b95 outer_this, final AudioItem item){
		outer = outer_this;
		this.item = item;
	}

	/**
	 * Passes this item and its response to the outer object.
	 */
	public final void onResult(final AudioItemResponse result) {
		Audioplayer_1612149444_dea1c44b95.access$3300(outer, item, result);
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
