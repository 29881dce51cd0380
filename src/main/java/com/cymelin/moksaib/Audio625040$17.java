/*
 * Handles a track info result for one AudioItem by removing dialog 3, filling the activity's
 * trackInfo fields from the item and the result, and then showing dialog 2.
 */
package com.cymelin.moksaib;

final class Audio625040$17 implements TrackInfoListener {
       final Audio625040 audio;
       final AudioItem item;

        Audio625040$17(Audio625040 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
          audio.removeDialog(3);
          Audio625040.access$5300(this.audio);
          this.audio.trackInfoTitle = this.item.title;
          // A null result still leads to the dialog, with empty artist, album and year, so no
          // values from an earlier track remain.
          if (info != null)
          {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
          }
          else
          {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
          }
          this.audio.trackInfoShoutcast = "";
          this.audio.trackInfoDescription = this.item.description;
          Audio625040.access$5100(this.audio);
          // The flag is set before access$5500 and showDialog(2) run.
          this.audio.showingTrackInfo = true;
          Audio625040.access$5500(this.audio);
          this.audio.showDialog(2);
        }
}
