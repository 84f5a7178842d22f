/*
 * Runnable that Audio455121 runs when an item's track info is not fetched. It closes dialog 3,
 * stops the blinking and fills the track fields from the item before opening dialog 2.
 */
package com.garlevel.alossi;

final class Audio455121_NoTrackInfo implements Runnable {
   final Audio455121 audio;
   final AudioItem item;

   Audio455121_NoTrackInfo(Audio455121 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Shows the same display as a null-info result: title and description from the item, every
    * other field blank. Here refreshPlaylistView runs before the fields are set.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.stopBlinking();
      // This refresh comes before showingTrackInfo is set to true, so it runs with the flag's
      // earlier value, unlike Audio455121_TrackInfoListener.
      this.audio.refreshPlaylistView();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoViews();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
