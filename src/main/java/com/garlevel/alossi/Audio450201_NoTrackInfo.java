/*
 * Runnable for the path where no track info is fetched. It closes dialog 3, stops the blinking and
 * refreshes the list before setting the track fields, then sets showingTrackInfo and opens dialog
 * 2.
 */
package com.garlevel.alossi;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blanked so
 * earlier values do not persist.
 */
final class Audio450201_NoTrackInfo implements Runnable {
    final Audio450201 activity;
	final AudioItem item;
	
	Audio450201_NoTrackInfo(Audio450201 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
    		@Override
    		public final void run() {
    			this.activity.removeDialog(3);
    			
    			this.activity.stopBlinking();
				
    			// refreshAdapter runs before showingTrackInfo is set to true, so it runs with the
    			// flag still at its earlier value. Audio450201_TrackInfoListener refreshes after
    			// setting the flag.
    			this.activity.refreshAdapter();
    			
    			this.activity.trackTitle = this.item.title;
				this.activity.trackArtist = "";
				this.activity.trackAlbum = "";
				this.activity.trackYear = "";
				this.activity.trackShoutcast = "";
				this.activity.trackDescription = this.item.description;
    			this.activity.updateTrackInfoViews();
    			
				this.activity.showingTrackInfo = true;
    			this.activity.showDialog(2);
    		}
    	}
