/*
 * AudioLoadListener bound to one item of Audio455121. When MetadataTask delivers the tags,
 * onLoaded closes dialog 3, stops the blinking, rewrites all six track-info fields, updates the
 * views and opens dialog 2.
 */
package com.garlevel.alossi;

final class Audio455121_TrackInfoListener implements AudioLoadListener {
   final Audio455121 audio;
   final AudioItem item;

   Audio455121_TrackInfoListener(Audio455121 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * A null trackInfo blanks artist, album and year, so values from an earlier track never show.
    * Title and description always come from the item.
    */
   @Override
   public final void onLoaded(AudioInfo trackInfo) {
      // Dialog 3 is removed first, so it is gone before dialog 2 is shown.
      this.audio.removeDialog(3);
      this.audio.stopBlinking();
      this.audio.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Cleared on both branches, because AudioInfo carries no shoutcast value.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoViews();
      // The flag is set before refreshPlaylistView and showDialog(2) run.
      this.audio.showingTrackInfo = true;
      this.audio.refreshPlaylistView();
      this.audio.showDialog(2);
   }
}
