package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: EXTRA_KEY is marked
 * downloaded at EXTRA_PATH in the cache file EXTRA_AUDIO_CACHE_FILENAME, which is then written.
 * Runs on a worker thread and in the foreground, and reports to AudioCacheService by local
 * broadcast with the start intent's extras.
 */
public class AudioCacheUpdater extends Service
{
	public static final String BROADCAST_SAVED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
	/** The service was destroyed before the file was written */
	public static final String BROADCAST_CANCELLED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";
	/** The cache file could not be read or written */
	public static final String BROADCAST_ERROR =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";
	/** The cache key of the downloaded item */
	public static final String EXTRA_KEY =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
	/** Where the downloaded item was saved */
	public static final String EXTRA_PATH =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";
	/**
	 * Written by onDestroy on the main thread and read by the worker thread.
	 */
	private volatile boolean destroyed;

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Started with startForegroundService, so it must enter the foreground at once
		startForeground(R.id.audio_cache_updater_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String fileName =
						intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
				String cacheKey = intent.getStringExtra(EXTRA_KEY);
				String action = BROADCAST_ERROR;

				try {
					// The registered map if there is one, else the file as saved, else a new map
					File file = getFileStreamPath(fileName);
					AudioCacheMap cache = AudioCacheService.getCache(fileName);

					if (cache == null) {
						// A map read from the file may already drop items past capacity, deleting
						// their files.
						cache = file.exists()
								? AudioCacheMap.read(file, AudioCacheService.defaultCapacity())
								: new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
					}
					// On a registered map these change it in place, and setItemStatus tells its
					// status listener if one is set.
					cache.setItemPath(cacheKey, intent.getStringExtra(EXTRA_PATH));
					cache.setItemFlag(cacheKey, true);
					cache.setItemStatus(cacheKey, CacheItem.ItemStatus.DOWNLOADED);
					// From here on, a registered map keeps the change even when the write is
					// cancelled.
					action = BROADCAST_CANCELLED;
					if (!destroyed) {
						// Writes the file even for a registered map, so the saved file holds the
						// download.
						cache.write(file);
						action = BROADCAST_SAVED;
					}
				} catch (IOException e) {
					// Reported as BROADCAST_ERROR
				}
				Intent result = new Intent(action);

				result.addCategory(Intent.CATEGORY_DEFAULT);
				// All start extras are copied, so the receiver gets the key, path and file name
				// back.
				result.putExtras(intent);
				LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(result);
				stopForeground(true);
				stopSelf(startId);
			}
		}).start();

		return START_NOT_STICKY;
	}
	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
