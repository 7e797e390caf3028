package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 8).
public interface AdSlot {

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}
}
