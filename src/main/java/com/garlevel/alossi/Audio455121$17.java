package com.garlevel.alossi;

final class Audio455121$17 implements AudioInfoListener {
   final Audio455121 audio;
   final AudioItem item;

   Audio455121$17(Audio455121 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * A null trackInfo blanks artist, album and year, so values from an earlier track never show.
    * Title and description always come from the item.
    */
   @Override
   public final void onAudioInfo(AudioInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio455121.access$5300(this.audio);
      Audio455121 audio = this.audio;
      audio.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio455121.access$5100(this.audio);
      // The flag is set before access$5500 and showDialog(2) run.
      this.audio.showingTrackInfo = true;
      Audio455121.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}
