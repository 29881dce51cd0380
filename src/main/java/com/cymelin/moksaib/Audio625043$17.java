/*
 * Receives MP3 tag info for one audio item: it removes dialog 3, fills the activity's track-info
 * fields and then shows dialog 2. The title and description always come from the item. Artist,
 * album and year come from the tags, or are set to empty strings when mp3TrackInfo is null.
 */
package com.cymelin.moksaib;

final class Audio625043$17 implements Mp3TrackInfoListener
   {
      final Audio625043 outer;
      final AudioItem item;

      Audio625043$17(Audio625043 activity, AudioItem audioItem)
         {
            outer = activity;
            item = audioItem;
         }

      @Override
      public final void onMp3TrackInfo(Mp3TrackInfo mp3TrackInfo)
         {
            outer.removeDialog(3);
            Audio625043.access$5300(outer);

            outer.trackInfoTitle = item.title;
            if (mp3TrackInfo != null)
            {
               outer.trackInfoArtist = mp3TrackInfo.artist;
               outer.trackInfoAlbum = mp3TrackInfo.album;
               outer.trackInfoYear = mp3TrackInfo.year;
            }
            else
            {
               outer.trackInfoArtist = "";
               outer.trackInfoAlbum = "";
               outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio625043.access$5100(outer);
            outer.showingTrackInfo = true;
            Audio625043.access$5500(outer);
            outer.showDialog(2);
         }
   }
