package com.dranelix.LaguThomasAryaOffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that a track shipped in the assets can be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    /**
     * Creates a lookup that reports to the specified listener.
     *
     * @param listener The listener.
     */
    public AssetTrackInfoTask(TrackInfoResultListener listener) {
        super(listener);
    }

    /**
     * Opens the asset with MediaMetadataRetriever, then closes both.
     *
     * @param params The asset's file descriptor.
     * @return StreamMetadata.empty() if the asset can be read, null if not.
     */
    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read. It is taken outside the try, so an empty argument
        // list throws instead of giving null.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length pick the asset's bytes out of the file the descriptor shares.
            // A source that cannot be read throws a RuntimeException, which is reported as null.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamMetadata.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Release has its own try, so a failure there still lets the descriptor be closed.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
