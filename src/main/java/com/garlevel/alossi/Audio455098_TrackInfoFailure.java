package com.garlevel.alossi;

import android.widget.Toast;

final class Audio455098_TrackInfoFailure
		implements Runnable {
	final Audio455098 this$0;

	Audio455098_TrackInfoFailure(Audio455098 audio455098) {
		this$0 = audio455098;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed; blinking and the track-info fields stay as they were.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
