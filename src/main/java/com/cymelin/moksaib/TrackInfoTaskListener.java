package com.cymelin.moksaib;

/** Receives the result of a track-info task on the main thread. */
public interface TrackInfoTaskListener {
    /** @param info the result, or null when the lookup failed */
    void onTrackInfoLoaded(TrackInfo2 info);
}
