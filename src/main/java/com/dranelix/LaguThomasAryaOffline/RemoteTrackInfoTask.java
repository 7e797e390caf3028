package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 6).
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(TrackInfoResultListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return null;
    }
}
