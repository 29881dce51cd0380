/*
 * Subclasses supply the lookup in doInBackground, and the final onPostExecute forwards whatever it
 * returns to the one listener fixed at construction, so every subclass reports through the same
 * path.
 */
package com.cymelin.moksaib;

import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread. The result (null on failure) goes to the listener on
 * the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo2> {
    private final TrackInfoTaskListener listener;

    protected TrackInfoTask(TrackInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected abstract TrackInfo2 doInBackground(Params... params);

    @Override
    protected final void onPostExecute(TrackInfo2 result) {
        listener.onTrackInfoLoaded(result);
    }
}
