/*
 * Runnable for Audio455098's no-info path. It closes dialog 3, stops the blinking, refreshes the
 * playlist, fills the six track fields from the item alone, updates the views and opens dialog 2
 * with showingTrackInfo set.
 */
package com.garlevel.alossi;

final class Audio455098_NoTrackInfo implements Runnable {
	final Audio455098 activity;
	final AudioItem item;
	
	Audio455098_NoTrackInfo(Audio455098 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		// The refresh runs before showingTrackInfo is set, so it sees the earlier flag.
		activity.refreshPlaylistView();

		// Same fields as the info-ready path with no info: title and description come from the
		// item, the rest are blanked.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// The views are updated only after all six fields hold their new values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
