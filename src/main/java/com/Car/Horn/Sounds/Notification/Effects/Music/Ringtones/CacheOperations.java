package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache. AudioCacheService implements it, and a client
 * gets the service through ServiceBinder.
 */
public interface CacheOperations
{
	/** Told of every status change of an item in the cache */
	interface StatusListener {
		/**
		 * AudioCacheMap calls it from setItemStatus on whichever thread set the status, while
		 * holding the map's lock.
		 */
		void onStatusChanged(String cacheKey, CacheItem.ItemStatus status);
	}

	void setItemFlag(String cacheKey, boolean set);
	void setItemSize(String cacheKey, int size);
	void setItemSizeAndStatus(String cacheKey, int size, CacheItem.ItemStatus status);
	void setItemStatus(String cacheKey, CacheItem.ItemStatus status);
	boolean downloadFile(String sourceUri);
	boolean download(String sourceUri, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent);
	boolean deleteCachedItem(String sourceUri);
	String getCacheDirectory();
	CacheItem getItem(String cacheKey);
	String getItemFileName(String cacheKey);
	String getItemPath(String cacheKey);
	boolean hasCachedItem(String cacheKey);
	boolean isItemLoaded(String cacheKey);
}
