package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 4).
public final class RequestCodes {
    public static int next() {
        return 0;
    }
}
