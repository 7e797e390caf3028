package com.dranelix.LaguThomasAryaOffline;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result to a listener.
 *
 * @param <Params> What the lookup is executed with.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    /**
     * Receives the outcome of a lookup.
     */
    public interface TrackInfoResultListener {
        /**
         * Called when the track could be read.
         *
         * @param metadata The stream metadata, or StreamMetadata.empty() for a track without any.
         */
        void onTrackInfoReady(StreamMetadata metadata);

        /**
         * Called when the track could not be read.
         */
        void onBadTrackInfo();
    }

    private final TrackInfoResultListener listener;

    /**
     * Creates a lookup that reports to the specified listener.
     *
     * @param listener The listener.
     */
    protected TrackInfoTask(TrackInfoResultListener listener) {
        this.listener = listener;
    }

    /**
     * Hands the result to the listener. Not called once the task is cancelled.
     *
     * @param metadata The metadata, or null if the track could not be read.
     */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Null is the only failure signal. StreamMetadata.empty() is non-null, so a track without
        // metadata still counts as ready. AsyncTask runs this on the main thread.
        if (metadata != null) {
            listener.onTrackInfoReady(metadata);
        } else {
            listener.onBadTrackInfo();
        }
    }
}
