package com.dranelix.LaguThomasAryaOffline;

/**
 * The status of a SHOUTcast live stream, as its server's status page (/7.html) reports it.
 */
public class StreamMetadata {
    /**
     * The one "no metadata" instance, compared by identity.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /**
     * The counts stay 0 until parse sets them. The shared EMPTY instance is public and mutable, so
     * writing to it would change it for every caller.
     */
    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;

    /**
     * The song title field of the status page.
     */
    String songTitle = "";

    /**
     * Returns the shared instance that stands for a track without stream metadata.
     *
     * @return The empty metadata.
     */
    public static StreamMetadata empty() {
        // Callers tell "no metadata" apart by comparing with == against this instance, so it must
        // never be written to.
        return EMPTY;
    }

    /**
     * Returns the name to show under the track's title. The status page carries no station name,
     * only the title of the song being streamed, so that is what names the stream's content.
     *
     * @return The song title, or an empty string if the server reports none.
     */
    public String getStreamName() {
        return songTitle;
    }
}
