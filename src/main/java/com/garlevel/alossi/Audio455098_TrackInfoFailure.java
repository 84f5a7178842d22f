/*
 * Failure path of Audio455098's track-info fetch: it closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.garlevel.alossi;

import android.widget.Toast;

final class Audio455098_TrackInfoFailure
		implements Runnable {
	final Audio455098 activity;

	Audio455098_TrackInfoFailure(Audio455098 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed; blinking and the track-info fields stay as they were.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
