/*
 * Shows track info for one item without tag data. After removing dialog 3, it sets the title and
 * description from the item, blanks the artist, album, year and shoutcast fields, and shows dialog
 * 2.
 */
package com.cymelin.moksaib;

final class Audio625043$18 implements Runnable
   {
      final Audio625043 outer;
      final AudioItem item;

      Audio625043$18(Audio625043 activity, AudioItem audioItem)
         {
            outer = activity;
            item = audioItem;
         }

      @Override
      public final void run()
         {
            outer.removeDialog(3);
            Audio625043.access$5300(outer);
            Audio625043.access$5500(outer);

            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio625043.access$5100(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
         }
   }
