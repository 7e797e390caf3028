package com.dranelix.LaguThomasAryaOffline;

// SKELETON: API contract only, to be filled in (issue 8).
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDeleted(String uri, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteCallback deleteCallback;
	public AdSlot.StatusListener statusListener;

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	public void merge(AudioCacheMap other) {
	}

	public boolean contains(String uri) {
		return false;
	}

	public boolean isCached(String uri) {
		return false;
	}

	public CacheItem getItem(String uri) {
		return CacheItem.empty();
	}

	public CacheItem.CacheState getState(String uri) {
		return CacheItem.CacheState.NONE;
	}

	public void setState(String uri, CacheItem.CacheState state) {
	}

	public void setDownloaded(String uri, boolean downloaded) {
	}

	public void setDownloadsize(String uri, int size) {
	}

	public void setDownloadsizeAndState(String uri, int size, CacheItem.CacheState state) {
	}

	public String getPath(String uri) {
		return "";
	}

	public void setPath(String uri, String path) {
	}

	public String generatePath(String uri) {
		return "";
	}

	public String getCachePath() {
		return "";
	}

	public String getCachedPath(String uri) {
		return "";
	}
}
