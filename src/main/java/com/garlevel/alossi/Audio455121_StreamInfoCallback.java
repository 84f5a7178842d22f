/*
 * Each instance holds its own item, so showTrackInfo always receives the item the request was made
 * for. onRawResponse comes before onResult, so lastFailedStreamUri is already set when
 * showTrackInfo runs.
 */
package com.garlevel.alossi;

/**
 * Passes fetch results for one item back to Audio455121 and records the uri of a stream whose
 * status page failed.
 */
final class Audio455121_StreamInfoCallback implements AudioCallbacks.Callback {
   final Audio455121 audio;
   final AudioItem item;

   Audio455121_StreamInfoCallback(Audio455121 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onRawResponse(String uri, int code) {
      switch(code) {
      // Only codes -3 and -1 store the uri; every other code is ignored.
      case -3:
      case -1:
         this.audio.lastFailedStreamUri = uri;
      // The store falls through into the empty default, which does nothing.
      default:
      }
   }
}
