package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 4).
public final class TimeFormatter {
    public static String format(int millis) {
        return "";
    }
}
