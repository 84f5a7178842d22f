package com.garlevel.alossi;

/**
 * Passes fetch results for one item back to Audio455121 and keeps certain messages for the track
 * info view.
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
   public final void onRawResponse(String message, int code) {
      switch(code) {
      // Only codes -3 and -1 store the message; every other code is ignored.
      case -3:
      case -1:
         this.audio.lastTrackInfoHtml = message;
      default:
      }
   }
}
