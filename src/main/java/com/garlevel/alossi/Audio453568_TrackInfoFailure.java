/*
 * Failure path of the track-info fetch. Unlike the success and no-info paths, it stops no blinking
 * and leaves the track fields and showingTrackInfo as they were.
 */
package com.garlevel.alossi;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Audio453568_TrackInfoFailure implements Runnable {
    final Audio453568 activity;
    
    Audio453568_TrackInfoFailure(Audio453568 activity) { this.activity = activity; }
    
			@Override
    		public final void run() {
    			this.activity.removeDialog(3);
    			
        		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    		}
    	}
