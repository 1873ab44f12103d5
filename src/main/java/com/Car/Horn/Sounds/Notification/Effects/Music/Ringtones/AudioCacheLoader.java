package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files folder on a worker thread,
 * registers the map with AudioCacheService.registerCache and reports to AudioCacheService by
 * local broadcast. An app starts it with EXTRA_MERGE_AND_DELETE to merge a secondary cache file
 * into the current one. Every result carries EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service
{
	public static final String BROADCAST_LOADED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
	/** The file is missing, or AudioCacheService.wasNotFound flags it */
	public static final String BROADCAST_FILE_NOT_FOUND =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	/** The service was destroyed before the load finished */
	public static final String BROADCAST_CANCELLED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";
	/** The file could not be read */
	public static final String BROADCAST_ERROR =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
	/** Merge the loaded items into the current cache, then delete the file */
	public static final String EXTRA_MERGE_AND_DELETE =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";
	/**
	 * Set on the main thread by onDestroy and read by the worker thread, so it is volatile.
	 */
	private volatile boolean destroyed;

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				File file = getFileStreamPath(fileName);
				String action = BROADCAST_FILE_NOT_FOUND;

				// A file that wasNotFound flags counts as missing even while it exists.
				if (file.exists() && !AudioCacheService.wasNotFound(AudioCacheLoader.this, fileName)) {
					try {
						AudioCacheMap cache =
								AudioCacheMap.read(file, AudioCacheService.defaultCapacity());

						// Set before the check, so a destroy during the read reports CANCELLED and
						// registers nothing.
						action = BROADCAST_CANCELLED;
						if (!destroyed) {
							AudioCacheService.registerCache(fileName, cache);
							action = BROADCAST_LOADED;
						}
					} catch (IOException e) {
						// Also reached when the file is not a JSON audio cache, because read wraps
						// that in an IOException.
						action = BROADCAST_ERROR;
					}
				}
				Intent result = new Intent(action);

				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
				// Sent back so the receiver knows whether this load is a merge.
				result.putExtra(EXTRA_MERGE_AND_DELETE,
						intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
				LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(result);
				// Stops the service only if no later start came in, so a newer load keeps running.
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
