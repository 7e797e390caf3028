package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 6).
public class ShoutcastTrackInfoTask extends TrackInfoTask<String> {
    public ShoutcastTrackInfoTask(TrackInfoResultListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return null;
    }
}
