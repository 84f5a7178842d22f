package com.garlevel.alossi;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Audio450201$19 implements Runnable {
    final Audio450201 this$0;
    
    Audio450201$19(Audio450201 activity) { this.this$0 = activity; }
    
			@Override
    		public final void run() {
    			this.this$0.removeDialog(3);
    			
        		Toast sToast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        		sToast.show();
    		}
    	}
