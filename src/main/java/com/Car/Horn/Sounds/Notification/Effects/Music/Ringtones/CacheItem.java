package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

/** One cached sound: its local path, its size, whether it is downloaded, and its status. */
public class CacheItem
{
	public enum ItemStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * Empty until set. new File("") does not exist, so dropping such an item counts as deleted.
	 */
	String path = "";
	int size;
	boolean downloaded;
	ItemStatus status = ItemStatus.READY;

	/** An item that is in no cache */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
