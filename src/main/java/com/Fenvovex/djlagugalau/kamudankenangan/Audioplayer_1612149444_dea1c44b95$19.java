package com.Fenvovex.djlagugalau.kamudankenangan;

import android.widget.Toast;

final class Audioplayer_1612149444_dea1c44b95$19 implements Runnable {
	
	Audioplayer_1612149444_dea1c44b95$19(final Audioplayer_1612149444_dea1c44b95 outer_this){
		outer = outer_this;
	}

	/**
	 * Only closes dialog 3 and shows a toast; no info fields change.
	 */
	public final void run() {
		outer.removeDialog(3);
		int duration = Toast.LENGTH_LONG;
		Toast.makeText(outer, R.string.unable_to_get_track_info, duration).show();
	}

	private final Audioplayer_1612149444_dea1c44b95 outer;
}
