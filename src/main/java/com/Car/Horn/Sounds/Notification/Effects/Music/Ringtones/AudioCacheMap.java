package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: cache keys (the source URLs) mapped to CacheItems, at most capacity of them.
 * One more drops the least recently used item and deletes its file. A setter creates the item of
 * a new key. The helper services read and write the map as a JSON array, one object per item, in
 * order of use. Its methods are synchronized, as the helper services use it from worker threads.
 */
public class AudioCacheMap
{
	/** Told of the file of every item that the map drops */
	public interface DeleteListener {
		/**
		 * deleted is true when the file was already gone, and false when it existed and
		 * File.delete failed.
		 */
		void onDeleted(String cacheKey, String path, boolean deleted);
	}

	/** A map that holds nothing, marking the lack of a cache */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	CacheOperations.StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items;

	/**
	 * At capacity 0, every new item is dropped as soon as it is put.
	 */
	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// In access order, so the eldest entry is the least recently used one
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insertion. One drop per put keeps the size at capacity.
				if (size() <= capacity) {
					return false;
				}
				String path = eldest.getValue().path;
				File file = new File(path);
				boolean deleted = !file.exists() || file.delete();

				if (AudioCacheMap.this.deleteListener != null) {
					AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
				}

				// The entry leaves the map even when its file could not be deleted.
				return true;
			}
		};
	}
	/** Reads a map that write saved */
	static AudioCacheMap read(File file, int capacity) throws IOException {
		// Items are put in file order, least recently used first. A file with more items than
		// capacity drops its first ones and deletes their files, with no listener told.
		AudioCacheMap cache = new AudioCacheMap(capacity, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];

			for (int count; (count = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, count);
			}
		}
		try {
			JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// A key that appears twice ends as one item holding the later object's fields.
				CacheItem item = cache.item(object.getString("key"));

				item.path = object.getString("path");
				item.size = object.getInt("size");
				item.downloaded = object.getBoolean("downloaded");
				item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(file + " is not an audio cache", e);
		}

		return cache;
	}
	synchronized void write(File file) throws IOException {
		JSONArray array = new JSONArray();

		try {
			// Iterating does not count as a use, so items are written least recently used first.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();

				array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("path", item.path)
						.put("size", item.size)
						.put("downloaded", item.downloaded)
						.put("status", item.status.name()));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
	/** The item of the key, created if the key is new */
	private CacheItem item(String cacheKey) {
		// In access order a get counts as a use, so every setter and getItem makes the key the
		// most recent.
		CacheItem item = items.get(cacheKey);

		if (item == null) {
			item = new CacheItem();
			// The put may drop the eldest item and delete its file while the caller holds the
			// lock.
			items.put(cacheKey, item);
		}

		return item;
	}
	public synchronized void setItemFlag(String cacheKey, boolean set) {
		item(cacheKey).downloaded = set;
	}
	public synchronized void setItemSize(String cacheKey, int size) {
		item(cacheKey).size = size;
	}
	public synchronized void setItemPath(String cacheKey, String path) {
		item(cacheKey).path = path;
	}
	public synchronized void setItemStatus(String cacheKey, CacheItem.ItemStatus status) {
		item(cacheKey).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(cacheKey, status);
		}
	}
	public synchronized void setItemSizeAndStatus(String cacheKey, int size,
			CacheItem.ItemStatus status) {
		setItemSize(cacheKey, size);
		setItemStatus(cacheKey, status);
	}
	/** Whether the map holds the key */
	public synchronized boolean isItemLoaded(String cacheKey) {
		// containsKey does not count as a use and leaves the order as it is.
		return items.containsKey(cacheKey);
	}
	/** Whether the key's item is flagged as downloaded */
	public synchronized boolean hasCachedItem(String cacheKey) {
		CacheItem item = items.get(cacheKey);

		return item != null && item.downloaded;
	}
	/** The key's item, or an empty one for a key that is not in the map */
	public synchronized CacheItem getItem(String cacheKey) {
		CacheItem item = items.get(cacheKey);

		return item != null ? item : CacheItem.empty();
	}
	public String getItemPath(String cacheKey) {
		return getItem(cacheKey).path;
	}
	/** The name part of the item's path */
	public String getItemFileName(String cacheKey) {
		return new File(getItemPath(cacheKey)).getName();
	}
	/** A folder in the app's cache folder, which Android gives as java.io.tmpdir */
	public String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}
	/** A path in the cache directory whose name is the encoded URL, so each URL has its own */
	public String createItemPath(String sourceUri) {
		return new File(getCacheDirectory(), Uri.encode(sourceUri)).getPath();
	}
	/** Takes in the other map's items, which replace those under the same keys */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			// putAll counts each key as used, so merged items become the most recent and an
			// overflow drops current items first.
			items.putAll(other.items);
		}
	}
}
