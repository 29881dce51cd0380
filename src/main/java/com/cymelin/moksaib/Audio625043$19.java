/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained. The activity is
 * used only as the toast's context.
 */
package com.cymelin.moksaib;

import android.widget.Toast;

final class Audio625043$19 implements Runnable
   {
      final Audio625043 outer;

      Audio625043$19(Audio625043 activity)
         {
            outer = activity;
         }

      @Override
      public final void run()
         {
            outer.removeDialog(3);

            Toast.makeText(outer, R
               .string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
         }
   }
