package com.garlevel.alossi;

final class Audio455098_TrackInfoListener
		implements AudioLoadListener {
	final Audio455098 this$0;
	final AudioItem val$aitemLocal;

	Audio455098_TrackInfoListener(Audio455098 audio455098, AudioItem audioitem) {
		this$0 = audio455098;
		val$aitemLocal = audioitem;
	}

	@Override
	public final void onLoaded(AudioInfo audioinfo) {
		this$0.removeDialog(3);
		this$0.stopBlinking();

		this$0.trackInfoTitle = val$aitemLocal.title;

		// With no info, artist, album and year are blanked rather than left over from a previous
		// track.
		if (audioinfo != null) {
			this$0.trackInfoArtist = audioinfo.artist;
			this$0.trackInfoAlbum = audioinfo.album;
			this$0.trackInfoYear = audioinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, whether or not info arrived.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$aitemLocal.description;

		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.refreshPlaylistView();
		this$0.showDialog(2);
	}
}
