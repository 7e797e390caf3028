package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 6).
public class StreamMetadata {
    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return "";
    }
}
