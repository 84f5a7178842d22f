package com.garlevel.alossi;

/**
 * Once info for the captured item arrives, closes dialog 3, fills the track fields and shows
 * dialog 2.
 */
final class Audio450201$17 implements AudioLoadListener {
    final Audio450201 this$0;
    final AudioItem val$ai;
    
    Audio450201$17(Audio450201 activity, AudioItem item) { 
		this.this$0 = activity;
		this.val$ai = item;
	}
    
    		@Override
    		public final void onLoaded(AudioInfo ai) {
    			this.this$0.removeDialog(3);

    			this.this$0.stopBlinking();
    			
    			this.this$0.trackTitle = this.val$ai.title;
    			
				// A null info blanks artist, album and year so values from an earlier track are
				// not shown.
				if(ai != null) {
					this.this$0.trackArtist = ai.artist;
					this.this$0.trackAlbum = ai.album;
					this.this$0.trackYear = ai.year;
				}
				else {
					this.this$0.trackArtist = "";
					this.this$0.trackAlbum = "";
					this.this$0.trackYear = "";
				}

				this.this$0.trackShoutcast = "";
				this.this$0.trackDescription = this.val$ai.description;
				this.this$0.updateTrackInfoViews();
				
    			this.this$0.showingTrackInfo = true;
    			
    			this.this$0.refreshAdapter();

    			this.this$0.showDialog(2);
    		}
    	}
