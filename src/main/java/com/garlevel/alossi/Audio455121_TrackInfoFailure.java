/*
 * Failure path of Audio455121's track-info fetch. It leaves the blinking, the track fields and
 * showingTrackInfo untouched.
 */
package com.garlevel.alossi;

import android.widget.Toast;

final class Audio455121_TrackInfoFailure implements Runnable {
	final Audio455121 audio;

	Audio455121_TrackInfoFailure(Audio455121 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
