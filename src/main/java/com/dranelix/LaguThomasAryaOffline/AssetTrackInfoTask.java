package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 6).
public class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoResultListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
