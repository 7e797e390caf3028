package com.dranelix.LaguThomasAryaOffline;

/**
 * The cache settings of the app: caching is on, automatic download is off.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/**
	 * @return Whether remote tracks may be downloaded to the cache.
	 */
	public static boolean isEnabled() {
		// These are fixed answers: no setting changes them while the app runs.
		return true;
	}

	/**
	 * @return Whether queued tracks are downloaded without being asked for.
	 */
	public static boolean isAutoDownload() {
		return false;
	}
}
