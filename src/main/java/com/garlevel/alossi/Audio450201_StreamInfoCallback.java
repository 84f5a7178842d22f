/*
 * Connects StreamInfoTask's results for one item to Audio450201. onResult hands the item and the
 * result to showTrackInfo. onRawResponse, which comes first, stores the failing stream's uri in
 * lastFailedStreamUri.
 */
package com.garlevel.alossi;

/**
 * Callback bound to one AudioItem; each result goes back to the activity together with that item.
 */
final class Audio450201_StreamInfoCallback implements AudioCallbacks.Callback {
    final Audio450201 activity;
	final AudioItem item;
	
	Audio450201_StreamInfoCallback(Audio450201 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
    		@Override
    		public final void onResult(AudioResult ar) {
    			this.activity.showTrackInfo(this.item, ar);
    		}
    		
    		@Override
    		public final void onRawResponse(String uri, int code) {
				// The uri is only kept for the codes -3 and -1
				if((code == -3) || (code == -1))
					this.activity.lastFailedStreamUri = uri;
    		}
    	}
