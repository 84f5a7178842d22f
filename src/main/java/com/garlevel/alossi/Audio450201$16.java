package com.garlevel.alossi;

/**
 * Callback bound to one AudioItem; each result goes back to the activity together with that item.
 */
final class Audio450201$16 implements AudioCallbacks.Callback {
    final Audio450201 this$0;
	final AudioItem val$ai;
	
	Audio450201$16(Audio450201 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$ai = item;
	}
	
    		@Override
    		public final void onResult(AudioResult ar) {
    			this.this$0.showTrackInfo(this.val$ai, ar);
    		}
    		
    		@Override
    		public final void onRawResponse(String html, int code) {
				// The response text is only kept for the codes -3 and -1
				if((code == -3) || (code == -1))
					this.this$0.lastHtml = html;
    		}
    	}
