/*
 * Progress listener bound to one Audio625045 and one AudioItem. Progress goes to
 * Audio625045.access$3300 with the item, and statuses -3 or -1 store their HTML in lastBadHtml.
 */
package com.cymelin.moksaib;

final class Audio625045$16
        implements ProgressListener {
    final Audio625045 outer;
    final AudioItem item;

    Audio625045$16(final Audio625045 audio6250451, final AudioItem audioitem) {
        outer = audio6250451;
        item = audioitem;
    }

    @Override
    public final void onProgress(TrackInfo2 progress) {
        Audio625045.access$3300(outer, item, progress);
    }

    @Override
    public final void onStatus(String html, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = html;
        }
    }
}
