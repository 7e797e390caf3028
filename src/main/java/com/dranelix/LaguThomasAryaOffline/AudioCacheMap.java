package com.dranelix.LaguThomasAryaOffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: an entry by uri with its state, its downloaded flag, its file path relative to the
 * cache folder and its size. It holds at most capacity entries: past that the oldest entry is dropped,
 * its file deleted and deleteCallback told. The service, the loader, the saver, the updater and the
 * activity's sync task use the maps from their own threads, so every access locks the map.
 */
public class AudioCacheMap {

	/**
	 * Told when the file of an entry dropped past the capacity was deleted, or could not be.
	 */
	public interface DeleteCallback {
		void onDeleted(String uri, String path, boolean deleted);
	}

	/**
	 * A shared placeholder, never changed.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read when a delete task finishes on the main thread, so it is volatile and can be changed
	 * after construction.
	 */
	public volatile DeleteCallback deleteCallback;

	/**
	 * Told of each state change.
	 */
	public volatile AdSlot.StatusListener statusListener;

	/**
	 * Example: with capacity 3 and 3 entries, adding a fourth uri drops the first, leaving 3. At
	 * 0, as in EMPTY, each new entry first drops every existing one.
	 */
	private final int capacity;

	/**
	 * In insertion order, so the first entry is the oldest.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	/**
	 * @param capacity The most entries the map holds.
	 * @param deleteCallback Told of the files deleted past the capacity, or null.
	 */
	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Copies the other map's entries into this one; an entry of the other map replaces this map's entry
	 * for the same uri.
	 */
	public void merge(AudioCacheMap other) {
		// The copies are taken under the other map's lock and put under this one's, so the two
		// locks are never held together. A replaced entry keeps its old place in the order. No
		// state change is told to statusListener.
		for (Map.Entry<String, CacheItem> entry : other.snapshot()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * @return Whether the map has an entry for the uri.
	 */
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * @return Whether the uri's entry is marked downloaded.
	 */
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// The downloaded flag is the pinned field.
		return (item != null) && item.pinned;
	}

	/**
	 * @return A copy of the uri's entry, or an empty entry.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A copy, so callers cannot change the map's entry without its lock.
		return (item != null) ? copy(item) : CacheItem.empty();
	}

	/**
	 * @return The uri's state, NONE when it has no entry.
	 */
	public synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Sets the uri's state, adding an entry when there is none; a change is told to statusListener.
	 */
	public void setState(String uri, CacheItem.CacheState state) {
		CacheItem.CacheState old;
		synchronized (this) {
			// Adds an entry, maybe dropping the oldest, when the uri has none.
			CacheItem item = obtain(uri);
			old = item.state;
			item.state = state;
		}
		// The listener is read once and called outside the lock, so the code it runs may call back
		// into the map.
		AdSlot.StatusListener listener = statusListener;
		// A new entry's old state is what new CacheItem holds, so setting that same state tells no
		// one.
		if ((old != state) && (listener != null)) {
			listener.onStatusChanged(uri, state);
		}
	}

	/**
	 * Sets the uri's downloaded flag.
	 */
	public synchronized void setDownloaded(String uri, boolean downloaded) {
		obtain(uri).pinned = downloaded;
	}

	/**
	 * Sets the uri's download size.
	 */
	public synchronized void setDownloadsize(String uri, int size) {
		obtain(uri).size = size;
	}

	/**
	 * Sets the uri's download size and state.
	 */
	public void setDownloadsizeAndState(String uri, int size, CacheItem.CacheState state) {
		// Two separate locks: another thread can see the new size with the old state in between.
		setDownloadsize(uri, size);
		setState(uri, state);
	}

	/**
	 * @return The uri's file path relative to the cache folder, or empty.
	 */
	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.filePath : "";
	}

	/**
	 * Sets the uri's file path, relative to the cache folder.
	 */
	public synchronized void setPath(String uri, String path) {
		obtain(uri).filePath = path;
	}

	/**
	 * @return A new file name in the cache folder, with the uri's extension.
	 */
	public String generatePath(String uri) {
		// For example, a uri ending in song.mp3 gives a random UUID followed by ".mp3". A uri with
		// no extension gives the UUID alone.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		return UUID.randomUUID().toString() + ((extension.length() > 0) ? ("." + extension) : "");
	}

	/**
	 * @return The cache folder, on external storage.
	 */
	public String getCachePath() {
		// The stored paths are relative to this folder, so it has to stay the same for them to
		// keep resolving.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dranelix.LaguThomasAryaOffline/cache/audio").getAbsolutePath();
	}

	/**
	 * @return The full path of the uri's file, or empty when it has none.
	 */
	public String getCachedPath(String uri) {
		String path = getPath(uri);
		// An empty path stays empty rather than naming the folder itself.
		return (path.length() > 0) ? new File(getCachePath(), path).getAbsolutePath() : "";
	}

	/**
	 * Writes the entries to the file of that name in the app's files folder.
	 */
	void save(Context context, String filename) throws IOException {
		// The copies are taken before the file is opened, so the lock is not held while writing.
		ArrayList<Map.Entry<String, CacheItem>> entries = snapshot();
		// Without MODE_APPEND the file is replaced, not added to.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// Format: the entry count, then per entry the uri, state name, pinned, path and size.
			// load must read in this order. writeUTF throws for strings over 65535 encoded bytes.
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.pinned);
				out.writeUTF(item.filePath);
				out.writeInt(item.size);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the entries from the file of that name in the app's files folder into this map.
	 *
	 * @throws IllegalArgumentException When a state is unknown.
	 */
	void load(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			// A count of zero or less reads no entries.
			for (int count = in.readInt(); count > 0; count--) {
				String uri = in.readUTF();
				CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException for a name that is no longer in
				// CacheState.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.filePath = in.readUTF();
				item.size = in.readInt();
				// Entries go through put, so past the capacity the oldest are dropped and their
				// files deleted. Example: capacity 2 and a file holding a, b and c keep b and c.
				put(uri, item);
			}
		} finally {
			// A read that ends early leaves the entries read so far in this map.
			in.close();
		}
	}

	/**
	 * @return Copies of the entries, oldest first.
	 */
	private synchronized ArrayList<Map.Entry<String, CacheItem>> snapshot() {
		ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), copy(entry.getValue())));
		}
		return entries;
	}

	/**
	 * Puts the entry, making room for it when the uri is new.
	 */
	private synchronized void put(String uri, CacheItem item) {
		// Replacing an existing uri keeps its place in the order and drops nothing.
		if (!items.containsKey(uri)) {
			makeRoom();
		}
		items.put(uri, item);
	}

	/**
	 * @return The uri's entry, added when there is none.
	 */
	private CacheItem obtain(String uri) {
		// The caller must hold the map's lock.
		CacheItem item = items.get(uri);
		if (item == null) {
			makeRoom();
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Drops the oldest entries until one more fits, deleting their files off the main thread.
	 */
	private void makeRoom() {
		// The caller must hold the lock. Entries are dropped in insertion order, oldest first.
		Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
		// hasNext ends the loop once the map is empty, which a capacity of zero or less reaches.
		while ((items.size() >= capacity) && oldest.hasNext()) {
			final String uri = oldest.next().getKey();
			// The path is read before removal, since getCachedPath looks the entry up.
			final String path = getCachedPath(uri);
			oldest.remove();
			if ((path.length() > 0) && new File(path).exists()) {
				// The file is deleted on a background thread; the callback runs afterwards on the
				// main thread, when the entry is already gone.
				new AsyncDeleter(new AsyncDeleter.DeleteListener() {
					@Override
					public void onDoneDeleting(boolean deleted) {
						// Read at completion, so a callback set after the entry was dropped is
						// still told.
						DeleteCallback callback = deleteCallback;
						if (callback != null) {
							callback.onDeleted(uri, path, deleted);
						}
					}
				}).execute(path);
			}
		}
	}

	/**
	 * @return A copy of the entry.
	 */
	private static CacheItem copy(CacheItem item) {
		// Every field is copied; a field added to CacheItem must be added here and to save and
		// load.
		CacheItem copy = new CacheItem();
		copy.state = item.state;
		copy.pinned = item.pinned;
		copy.filePath = item.filePath;
		copy.size = item.size;
		return copy;
	}
}
