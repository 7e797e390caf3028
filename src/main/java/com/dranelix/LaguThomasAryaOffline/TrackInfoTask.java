package com.dranelix.LaguThomasAryaOffline;

import android.os.AsyncTask;

// SKELETON: API contract only, to be filled in (issue 6).
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface TrackInfoResultListener {
        void onTrackInfoReady(StreamMetadata metadata);

        void onBadTrackInfo();
    }

    protected final TrackInfoResultListener listener;

    protected TrackInfoTask(TrackInfoResultListener listener) {
        this.listener = listener;
    }
}
