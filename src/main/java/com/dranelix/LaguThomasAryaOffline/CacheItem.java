package com.dranelix.LaguThomasAryaOffline;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * A new entry is NONE, not pinned, with an empty path and size 0; empty() returns just that.
	 */
	public CacheState state = CacheState.NONE;

	/**
	 * The downloaded flag: the file at filePath holds the download.
	 */
	public boolean pinned;

	/**
	 * The file's path relative to the cache folder, or empty.
	 */
	public String filePath = "";

	/**
	 * The download size in bytes.
	 */
	public int size;

	/**
	 * @return A new entry with no state, no file and no size.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
