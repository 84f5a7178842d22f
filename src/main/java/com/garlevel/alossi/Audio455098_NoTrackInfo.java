package com.garlevel.alossi;

final class Audio455098_NoTrackInfo implements Runnable {
	final Audio455098 this$0;
	final AudioItem val$aitemLocal;
	
	Audio455098_NoTrackInfo(Audio455098 audio455098, AudioItem audioitem) {
		this$0 = audio455098;
		val$aitemLocal = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopBlinking();
		// The refresh runs before showingTrackInfo is set, so it sees the earlier flag.
		this$0.refreshPlaylistView();

		// Same fields as the info-ready path with no info: title and description come from the
		// item, the rest are blanked.
		this$0.trackInfoTitle = val$aitemLocal.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$aitemLocal.description;

		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
