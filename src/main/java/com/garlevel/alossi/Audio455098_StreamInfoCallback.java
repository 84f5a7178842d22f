package com.garlevel.alossi;

final class Audio455098_StreamInfoCallback
		implements AudioCallbacks.Callback {
	final Audio455098 this$0;
	final AudioItem val$aitemLocal;

	Audio455098_StreamInfoCallback(Audio455098 audio455098, AudioItem audioitem) {
		this$0 = audio455098;
		val$aitemLocal = audioitem;
	}

	@Override
	public final void onResult(AudioResult audioresult) {
		this$0.showTrackInfo(val$aitemLocal, audioresult);
	}

	@Override
	public final void onRawResponse(String s, int i) {
		if (i == -3 || i == -1) {
			this$0.lastTrackInfoHtml = s;
		}
	}
}
