/*
 * Sends StreamInfoTask's result for the bound item to Audio455098.showTrackInfo. It keeps in
 * lastFailedStreamUri the uri whose status page gave code -1 or -3.
 */
package com.garlevel.alossi;

final class Audio455098_StreamInfoCallback
		implements AudioCallbacks.Callback {
	final Audio455098 activity;
	final AudioItem item;

	Audio455098_StreamInfoCallback(Audio455098 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onRawResponse(String uri, int code) {
		if (code == -3 || code == -1) {
			activity.lastFailedStreamUri = uri;
		}
	}
}
