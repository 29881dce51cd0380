/*
 * Passes stream metadata callbacks to the Audio625040 it holds: received info goes to access$3300
 * with the stored item, and for error codes -3 or -1 the html text is kept.
 */
package com.cymelin.moksaib;

final class Audio625040$16 implements StreamMetadataTask.ProgressListener {
       final Audio625040 audio;
       final AudioItem item;

        Audio625040$16(Audio625040 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
        }

        @Override
        public final void onMetadata(TrackInfo2 info)
        {
          Audio625040.access$3300(this.audio, this.item, info);
        }

        @Override
        public final void onError(String html, int error)
        {
          // Any other error code is dropped, leaving metadataError unchanged.
          if ((error == -3) || (error == -1))
            this.audio.metadataError = html;
        }
}
