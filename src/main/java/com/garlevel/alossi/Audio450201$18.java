package com.garlevel.alossi;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blanked so
 * earlier values do not persist.
 */
final class Audio450201$18 implements Runnable {
    final Audio450201 this$0;
	final AudioItem val$ai;
	
	Audio450201$18(Audio450201 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$ai = item;
	}
	
    		@Override
    		public final void run() {
    			this.this$0.removeDialog(3);
    			
    			this.this$0.stopBlinking();
				
    			this.this$0.refreshAdapter();
    			
    			this.this$0.trackTitle = this.val$ai.title;
				this.this$0.trackArtist = "";
				this.this$0.trackAlbum = "";
				this.this$0.trackYear = "";
				this.this$0.trackShoutcast = "";
				this.this$0.trackDescription = this.val$ai.description;
    			this.this$0.updateTrackInfoViews();
    			
				this.this$0.showingTrackInfo = true;
    			this.this$0.showDialog(2);
    		}
    	}
