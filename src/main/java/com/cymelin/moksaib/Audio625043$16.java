/*
 * Progress listener tied to one activity and one audio item. Track info is passed to the activity
 * together with the item, and page HTML is stored in the activity's lastHtml only for scraper site
 * types -3 and -1.
 */
package com.cymelin.moksaib;

final class Audio625043$16 implements TrackInfoScraper.ProgressListener
   {
      final Audio625043 outer;
      final AudioItem item;

      Audio625043$16(Audio625043 activity, AudioItem audioItem)
         {
            outer = activity;
            item = audioItem;
         }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
         {
            Audio625043.access$3300(outer, item, trackInfo);
         }

      @Override
      public final void onPageLoaded(String html, int scraperWebSiteType)
         {
            if ((scraperWebSiteType == -3) ||
                  (scraperWebSiteType == -1))
               outer.lastHtml = html;
         }
   }
