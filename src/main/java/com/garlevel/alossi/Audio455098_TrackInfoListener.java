/*
 * Receives MetadataTask's tags for the bound item and replaces all six track-info fields of
 * Audio455098. It then updates the views and opens dialog 2.
 */
package com.garlevel.alossi;

final class Audio455098_TrackInfoListener
		implements AudioLoadListener {
	final Audio455098 activity;
	final AudioItem item;

	Audio455098_TrackInfoListener(Audio455098 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioInfo info) {
		activity.removeDialog(3);
		activity.stopBlinking();

		activity.trackInfoTitle = item.title;

		// With no info, artist, album and year are blanked rather than left over from a previous
		// track.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, whether or not info arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();
		// The flag is set before refreshPlaylistView, the reverse of the order in
		// Audio455098_NoTrackInfo, so this refresh sees showingTrackInfo already true.
		activity.showingTrackInfo = true;
		activity.refreshPlaylistView();
		activity.showDialog(2);
	}
}
