package com.cymelin.moksaib;

/**
 * Fills the activity's trackInfo fields from one AudioItem alone, with empty artist, album, year
 * and shoutcast, then removes dialog 3 and shows dialog 2.
 */
final class Audio625040$18 implements Runnable {
       final Audio625040 audio;
       final AudioItem item;

        Audio625040$18(Audio625040 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
        }

        @Override
        public final void run()
        {
          this.audio.removeDialog(3);
          Audio625040.access$5300(this.audio);
          // Unlike the TrackInfoListener path, access$5500 runs here before the fields are set.
          Audio625040.access$5500(this.audio);
          this.audio.trackInfoTitle = this.item.title;
          this.audio.trackInfoArtist = "";
          this.audio.trackInfoAlbum = "";
          this.audio.trackInfoYear = "";
          this.audio.trackInfoShoutcast = "";
          this.audio.trackInfoDescription = this.item.description;
          Audio625040.access$5100(this.audio);
          this.audio.showingTrackInfo = true;
          this.audio.showDialog(2);
        }
}
