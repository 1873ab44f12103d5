package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache gives for EXTRA_FILENAME to that file in the
 * app's files folder, on a worker thread and in the foreground, and reports to AudioCacheService
 * by local broadcast with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends Service
{
	public static final String BROADCAST_SAVED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
	/** The service was destroyed before the save started */
	public static final String BROADCAST_CANCELLED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
	/** No map is registered under the name, or the file could not be written */
	public static final String BROADCAST_ERROR =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
	/**
	 * Set on the main thread by onDestroy and read by the worker thread, so it is volatile.
	 */
	private volatile boolean destroyed;

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Started with startForegroundService, so it must enter the foreground at once
		startForeground(R.id.audio_cache_saver_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				AudioCacheMap cache = AudioCacheService.getCache(fileName);
				String action = BROADCAST_ERROR;

				// Checked only before the write. Once begun, a write is not stopped.
				if (destroyed) {
					action = BROADCAST_CANCELLED;
				} else if (cache != null) {
					try {
						// write holds the map's lock, so setters on other threads wait until the
						// file is written.
						cache.write(getFileStreamPath(fileName));
						action = BROADCAST_SAVED;
					} catch (IOException e) {
						// Reported as BROADCAST_ERROR
					}
				}
				Intent result = new Intent(action);

				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
				LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(result);
				// Removes the notification before the service stops. The result has already been
				// sent.
				stopForeground(true);
				// Stops only if no later start came in, so a save queued after this one keeps
				// running.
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
