package com.dranelix.LaguThomasAryaOffline;

/**
 * A holder of cache entries whose state changes can be listened to. AudioCacheService is one.
 */
public interface AdSlot {

	/**
	 * Told of each state change of a cache entry.
	 */
	interface StatusListener {
		/**
		 * @param uri The entry's uri.
		 * @param state Its new state.
		 */
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}
}
