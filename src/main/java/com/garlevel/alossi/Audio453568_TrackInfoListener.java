/*
 * AudioLoadListener bound to one item. onLoaded receives MetadataTask's result and replaces every
 * track field of the activity: title and description always come from the item, and shoutcast is
 * always blank.
 */
package com.garlevel.alossi;

/**
 * Once info for the captured item arrives, closes dialog 3, fills the track fields and shows
 * dialog 2.
 */
final class Audio453568_TrackInfoListener implements AudioLoadListener {
    final Audio453568 activity;
    final AudioItem item;
    
    Audio453568_TrackInfoListener(Audio453568 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
    
    		@Override
    		public final void onLoaded(AudioInfo info) {
    			this.activity.removeDialog(3);

    			this.activity.stopBlinking();
    			
    			this.activity.trackTitle = this.item.title;
    			
				// A null info blanks artist, album and year so values from an earlier track are
				// not shown.
				if(info != null) {
					this.activity.trackArtist = info.artist;
					this.activity.trackAlbum = info.album;
					this.activity.trackYear = info.year;
				}
				else {
					this.activity.trackArtist = "";
					this.activity.trackAlbum = "";
					this.activity.trackYear = "";
				}

				this.activity.trackShoutcast = "";
				this.activity.trackDescription = this.item.description;
				this.activity.updateTrackInfoViews();
				
    			// showingTrackInfo is set before refreshAdapter, so the list refresh runs with the
    			// flag already true, the reverse of Audio453568_NoTrackInfo.
    			this.activity.showingTrackInfo = true;
    			
    			this.activity.refreshAdapter();

    			// Dialog 2 opens last, after updateTrackInfoViews has been given the new field
    			// values.
    			this.activity.showDialog(2);
    		}
    	}
