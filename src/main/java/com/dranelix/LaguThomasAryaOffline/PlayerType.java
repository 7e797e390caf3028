package com.dranelix.LaguThomasAryaOffline;

/**
 * The kinds of player the audio screens can use.
 */
public enum PlayerType {
    /**
     * AudioService, which plays tracks from the assets, the download cache or the network.
     */
    STREAM
}
