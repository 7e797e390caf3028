package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 8).
public final class CacheSettings {
	public static boolean isEnabled() {
		return true;
	}

	public static boolean isAutoDownload() {
		return false;
	}
}
