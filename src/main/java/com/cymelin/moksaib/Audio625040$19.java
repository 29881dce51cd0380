/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.cymelin.moksaib;

import android.widget.Toast;

final class Audio625040$19 implements Runnable {
       final Audio625040 audio;

        Audio625040$19(Audio625040 audio) {
          this.audio = audio;
        }

        @Override
        public final void run()
        {
          this.audio.removeDialog(3);
          Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
