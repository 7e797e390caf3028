package com.dranelix.LaguThomasAryaOffline;

import android.content.Context;

// SKELETON: API contract only, to be filled in (issue 4).
public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
