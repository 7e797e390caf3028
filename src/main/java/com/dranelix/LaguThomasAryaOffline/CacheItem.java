package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 8).
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	public boolean pinned;
	public String filePath = "";
	public int size;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
