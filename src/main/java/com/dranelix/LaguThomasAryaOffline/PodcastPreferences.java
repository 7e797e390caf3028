package com.dranelix.LaguThomasAryaOffline;

import android.content.Context;

/**
 * The player preferences of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Gets the kind of player to use. The app has one player, AudioService, so there is no setting to read.
     *
     * @param context The context.
     * @return PlayerType.STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        // Callers that branch on the player type only ever get STREAM from here.
        return PlayerType.STREAM;
    }
}
