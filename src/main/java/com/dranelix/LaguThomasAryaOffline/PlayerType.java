package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 4).
public enum PlayerType {
    STREAM
}
