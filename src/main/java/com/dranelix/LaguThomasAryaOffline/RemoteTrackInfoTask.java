package com.dranelix.LaguThomasAryaOffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Checks that a remote track (an http or https file) can be read.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    /**
     * Creates a lookup that reports to the specified listener.
     *
     * @param listener The listener.
     */
    public RemoteTrackInfoTask(TrackInfoResultListener listener) {
        super(listener);
    }

    /**
     * Opens the URL with MediaMetadataRetriever, then releases it.
     *
     * @param params The track's URL.
     * @return StreamMetadata.empty() if the file can be read, null if not.
     */
    @Override
    protected StreamMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The headers form is the one that takes a network URL; the plain form wants a path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // No metadata is read; an empty result only signals that the source opened.
            return StreamMetadata.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on both paths. The catch is there because release is
            // declared to throw IOException.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
