package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hub between the app and the helper services AudioCacheLoader, AudioCacheSaver, FileDownloader
 * and AudioCacheUpdater. Work is started with explicit intents, and results come back as local
 * broadcasts caught by the inner receivers. The active AudioCacheMap is cacheMap, and it is saved
 * under currentFileName.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheOperations
{
	// -----------------------------------------------------------------------------------------
	// Service actions
	// -----------------------------------------------------------------------------------------
	/** Start the service */
	public static final String ACTION_START =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START";
	/** Save the audio cache to a file */
	public static final String ACTION_SAVE_CACHE =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE";
	/** Load the audio cache from a file */
	public static final String ACTION_LOAD_CACHE =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM";
	/** Start downloading a file and put it in the audio cache map */
	public static final String ACTION_DOWNLOAD =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD";
	/** Delete a file's local cache */
	public static final String ACTION_DELETE =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE";
	// -----------------------------------------------------------------------------------------
	// Intent broadcasts
	// -----------------------------------------------------------------------------------------
	/** Indicates the current status of a cache item identified by the file extra */
	public static final String BROADCAST_STATUS_CHANGE =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";
	/** Indicates that an item was found in the cache and doesn't need to be downloaded again */
	public static final String BROADCAST_ALREADY_IN_CACHE =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
	/** Sent when an online resource has been downloaded to the cache */
	public static final String BROADCAST_DOWNLOADED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";
	/** Sent when an online resource has been deleted from the cache */
	public static final String BROADCAST_DELETED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED";
	/** Sent when a cache has been successfully loaded by AudioCacheLoader */
	public static final String BROADCAST_LOADED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED";
	/** Sent when loading or saving a cache has been cancelled */
	public static final String BROADCAST_CANCELLED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED";
	/** Sent when an error occurs */
	public static final String BROADCAST_ERROR =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR";
	// -----------------------------------------------------------------------------------------
	// Intent extras
	// -----------------------------------------------------------------------------------------
	/** The name of the file that is currently being managed by the AudioCacheService */
	public static final String EXTRA_AUDIO_CACHE_FILENAME =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
	/** The name of the cache file or current cache file */
	public static final String EXTRA_FILENAME =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
	/** Save the cache only if the cache was changed */
	public static final String EXTRA_ONLY_IF_CHANGED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED";
	/** The name of an item's new status in a status change broadcast */
	public static final String EXTRA_STATUS =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS";
	/** The time a download was requested */
	public static final String EXTRA_TIMESTAMP =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP";
	// -----------------------------------------------------------------------------------------
	// Downloader extras
	// -----------------------------------------------------------------------------------------
	/** The URL to download or already downloaded */
	public static final String EXTRA_FROM_URI =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
	/** The full path and file name to save the downloaded file to */
	public static final String EXTRA_TO_PATH =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
	/** Whether to download an item again although it is already cached */
	public static final String EXTRA_OVERWRITE =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE";
	/** Whether to send the autoplay PendingIntent when the download completes */
	public static final String EXTRA_AUTOPLAY =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";
	/** The PendingIntent to send when the download completes */
	public static final String EXTRA_AUTOPLAY_INTENT =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";
	// -----------------------------------------------------------------------------------------
	private static Map<String, AudioCacheMap> cacheMaps;
	/** Time of the last change to cacheMap */
	private long lastUpdateTime;
	/** Time the cache was last saved */
	private long lastSavedTime;
	/** Time the running save started; it becomes lastSavedTime when SAVED arrives */
	private long saveStartTime;
	/**
	 * All four receivers are registered in onCreate and unregistered in onDestroy. Each stays null
	 * while unregistered, so neither step runs twice.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys of downloads started or reported as downloading. Every receiver sets this back to null
	 * once it empties, so callers must treat null and empty alike, as isPending does.
	 */
	private Set<String> pendingDownloads;
	/**
	 * The file an AudioCacheLoader is reading now; empty when none. Loader results for any other
	 * name are ignored.
	 */
	private String loadingFileName;
	/**
	 * A cache file whose load waits for a running save to finish. The saver receiver starts it
	 * after SAVED, CANCELLED or ERROR for the file being saved.
	 */
	private String queuedFileName = "";
	/**
	 * The file an AudioCacheSaver is writing now; empty when none. startSaver skips a second save
	 * of the same file until the saver reports back.
	 */
	private String savingFileName;
	/** The number of foreground operations going on */
	private int foregroundCount;
	/** An intermediate listener that will do some clean up before passing the item to the
	 * external listener */
	private final AudioCacheMap.DeleteListener deleteListener =
			new AudioCacheMap.DeleteListener() {
				@Override
				public void onDeleted(final String cacheKey, final String path,
						final boolean deleted) {
					if (deleted) {
						broadcastDeleted(cacheKey, path);
					} else {
						broadcastErrorMessage(cacheKey,
								getString(R.string.unable_to_delete_file, path));
					}
				}
			};
	/**
	 * onCreate replaces this map only if it is null or AudioCacheMap.EMPTY, so the instance made
	 * here normally survives. It gets its status listener there.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
	/** An intermediate listener that will do some clean up before passing the item to the
	 * external listener */
	private final CacheOperations.StatusListener statusListener =
			new CacheOperations.StatusListener() {
				@Override
				public void onStatusChanged(String cacheKey, CacheItem.ItemStatus status) {
					// Mark the cache as changed
					lastUpdateTime = System.currentTimeMillis();
					// Send a broadcast with the new status
					{
						// Status broadcasts carry the status as the enum name and the key under
						// the FILE extra, not under EXTRA_FROM_URI.
						Intent intent = new Intent();

						intent.setAction(BROADCAST_STATUS_CHANGE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", cacheKey);

						broadcastManager.sendBroadcast(intent);
					}
					// Send the status to the external listener
					if (statusListenerExternal != null) {
						statusListenerExternal.onStatusChanged(cacheKey, status);
					}
				}
			};
	/** An external listener to use for status updates from the AudioCacheMap object */
	private StatusListener statusListenerExternal;
	/**
	 * Empty means no current cache file. Saves of the current cache are then skipped, because
	 * startSaver ignores empty names.
	 */
	String currentFileName = "";
	LocalBroadcastManager broadcastManager;
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Create the OS-specific notification channel for downloads
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id "audio_cache" must match the one given to the builder in
			// getNotificationBuilder. Otherwise the download notification has no channel on
			// Android O and later.
			NotificationChannel notificationChannel =
					new NotificationChannel(
							"audio_cache",
							getString(
									R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);

			// The low importance, hidden lock screen entry and absent badge, lights and vibration
			// keep the ongoing download notice quiet.
			notificationChannel
					.setLockscreenVisibility(
							Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Create the cache
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap =
					new AudioCacheMap(defaultCapacity(), deleteListener);
		}
		// Without this listener, status changes would not move lastUpdateTime, so isDirty would
		// stay false and nothing would be saved.
		cacheMap.statusListener = statusListener;
		// File downloader receiver
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");

			intentFilter.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver,
					intentFilter);
		}
		// Audio cache saver receiver
		if (saverReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");

			intentFilter.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver,
					intentFilter);
			// Clear the savingFileName
			savingFileName = "";
		}
		// Audio cache loader receiver
		if (loaderReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");

			intentFilter
					.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver,
					intentFilter);
			// Clear the loadingFileName
			loadingFileName = "";
		}
		// Audio cache updater receiver
		if (updaterReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");

			intentFilter.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver,
					intentFilter);
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action. A null action is not handled here.
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// Nothing to do
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName =
					intent.getStringExtra(EXTRA_FILENAME);

			// If no file name is given, the current file is used. If both are empty, startSaver
			// does nothing.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null
					&& currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// With EXTRA_ONLY_IF_CHANGED set, the save runs only while isDirty is true. Without
			// the extra, it always runs.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
					|| isDirty()) {
				saveCache(fileName);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName =
					intent.getStringExtra(EXTRA_FILENAME);

			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			startLoader(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Nothing to do
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String sourceUri =
					intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite =
					intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay =
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent =
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			download(sourceUri, overwrite, autoplay,
					autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String sourceUri =
					intent.getStringExtra(EXTRA_FROM_URI);

			deleteCachedItem(sourceUri);
		}

		// Not sticky, so the system does not restart this service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// If the cacheMap is dirty, save it now
		saveCurrentCache();
		// Unset listeners
		if (cacheMap != null) {
			// The listeners are cleared so a map kept in cacheMaps does not call back into a
			// destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Clear the cacheMap
		cacheMap = null;
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a fresh ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}
	/**
	 * Starting capacity for every AudioCacheMap the service creates.
	 */
	static int defaultCapacity() {
		return 1024;
	}
	/**
	 * Reads the flag written by markNotFound. An empty name gives false without touching the
	 * preferences. A null name is not handled.
	 */
	static boolean wasNotFound(Context context, String fileName) {
		boolean notFound = false;

		if (fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService",
					Context.MODE_PRIVATE);

			if (prefs != null) {
				notFound = prefs.getBoolean(
						"notfound_" + fileName,
						false);
			}
		}

		return notFound;
	}

	/**
	 * A process-wide registry, keyed by cache file name, that lets the loader, saver and this
	 * service share one map per file. A null cache removes the entry, and a null or empty name is
	 * ignored. The ConcurrentHashMap allows access from the helper services' threads.
	 */
	public static void registerCache(String fileName,
			AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			// Create the HashMap
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cache != null) {
				cacheMaps.put(fileName, cache);
			} else {
				cacheMaps.remove(fileName);
			}
		}
	}
	/**
	 * Returns null for an empty name, an unknown name, or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap cache = null;

		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps != null) {
				cache = cacheMaps.get(fileName);
			}
		}

		return cache;
	}
	/**
	 * Saves a lasting "notfound_" flag for the file, so wasNotFound returns true later. apply()
	 * writes it in the background.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService",
					Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null) {
					prefsEditor.putBoolean(
							"notfound_" + fileName, true);
					prefsEditor.apply();
				}
			}
		}
	}
	/**
	 * The current cache is saved only if it changed after the last completed save.
	 */
	private void saveCurrentCache() {
		// If the cacheMap is dirty, save it now
		if (isDirty()) {
			startSaver(currentFileName, cacheMap);
		}
	}
	private void broadcastAlreadyInCache(String fileName, String path) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				EXTRA_FROM_URI,
				fileName);
		intent.putExtra(
				EXTRA_TO_PATH,
				path);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Each started download adds one foreground operation. Every completion path subtracts one,
	 * clamps the count at zero and leaves the foreground once it reaches zero.
	 */
	private void startDownloadForeground(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * The cache is registered before the saver starts, because AudioCacheSaver gets only the file
	 * name and looks the map up by that name. It is started as a foreground service so it may run
	 * while the app is in the background.
	 */
	private void startSaver(String fileName,
			AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(savingFileName)) {
				Intent intent = new Intent(this,
						AudioCacheSaver.class);

				registerCache(fileName, cache);
				intent.putExtra(
						EXTRA_FILENAME,
						fileName);
				savingFileName = fileName;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	/**
	 * Changes are tracked by wall-clock time. For example, a last change at 1000 ms and a last
	 * save at 900 ms mean dirty. When SAVED arrives, lastSavedTime becomes the time the save
	 * started, so changes made while a save is running stay dirty.
	 */
	private boolean isDirty() {
		return lastUpdateTime > lastSavedTime;
	}
	/**
	 * The builder is created once and reused. Later calls only change its text and progress, so
	 * every download shares the single notification id.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}
	void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}
	@Override
	public void setItemFlag(String cacheKey, boolean set) {
		if (cacheMap != null) {
			cacheMap.setItemFlag(cacheKey, set);
		}
	}
	@Override
	public void setItemSize(String cacheKey, int size) {
		if (cacheMap != null) {
			cacheMap.setItemSize(cacheKey, size);
		}
	}
	@Override
	public void setItemSizeAndStatus(String cacheKey, int size,
			CacheItem.ItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemSizeAndStatus(cacheKey, size, status);
		}
	}
	@Override
	public void setItemStatus(String cacheKey, CacheItem.ItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemStatus(cacheKey, status);
		}
	}
	/** Lets a bound client follow the status changes of the cache's items */
	public void setStatusListener(StatusListener listener) {
		statusListenerExternal = listener;
	}
	/**
	 * Adding a key twice leaves a single entry.
	 */
	private void addPendingDownload(String fileName) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fileName);
	}
	void broadcastDeleted(String fileName, String path) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				EXTRA_FROM_URI,
				fileName);
		intent.putExtra(
				EXTRA_TO_PATH,
				path);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastError() {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastErrorMessage(String fileName, String error) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", error);
		intent.putExtra(
				"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastDownloaded(String fileName, String path) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileName);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}
	boolean isPending(String fileName) {
		return pendingDownloads != null && fileName != null
				&& pendingDownloads.contains(fileName);
	}
	/** Set the current cache file; items added to the AudioCacheMap get saved to it by default
	 *
	 * @param fileName the audio cache file name for the current operation
	 * @param replace whether to merge the items of the previous cache into the registered one
	 */
	void setCurrentFile(String fileName, boolean replace) {
		AudioCacheMap newAudioCacheMap = getCache(fileName);
		AudioCacheMap oldAudioCacheMap = cacheMap;

		if (newAudioCacheMap == null) {
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
			cacheMap.statusListener = statusListener;
			registerCache(fileName, cacheMap);
			startLoader(fileName);
		} else {
			newAudioCacheMap.deleteListener = deleteListener;
			newAudioCacheMap.statusListener = statusListener;
			if (replace && oldAudioCacheMap != null && newAudioCacheMap != oldAudioCacheMap) {
				newAudioCacheMap.merge(oldAudioCacheMap);
			}
			cacheMap = newAudioCacheMap;
		}
		currentFileName = fileName;
	}
	void startLoader(String fileName) {
		// A file already being loaded is not started again, and empty names are ignored.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			// A file being saved is loaded once the saver reports back
			if (fileName.equals(savingFileName)) {
				queuedFileName = fileName;
				return;
			}
			Intent intent = new Intent(this,
					AudioCacheLoader.class);

			intent.putExtra(
					EXTRA_FILENAME, fileName);
			// Remember the file being loaded
			loadingFileName = fileName;
			startService(intent);
			// Remove the queued file name if it is the one being loaded
			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}
	@Override
	public boolean downloadFile(String sourceUri) {
		return download(sourceUri, false, false,
				null);
	}
	@Override
	public boolean download(String sourceUri, boolean overwrite,
			boolean autoplay, PendingIntent autoplayIntent) {
		// A repeated request for a pending key reports success without starting another download
		// or raising the foreground count.
		if (isPending(sourceUri)) {
			// If the item is pending, we need to return true to indicate it is already pending
			return true;
		}
		// Download this file if it is not cached
		if (cacheMap != null && sourceUri != null && sourceUri.length() > 0) {
			// A cached entry whose file is missing on disk falls through and is downloaded again.
			if (!overwrite && cacheMap.hasCachedItem(sourceUri)) {
				String toPath = cacheMap.getItemPath(sourceUri);
				// Check if it exists on disk
				File file = new File(toPath);

				if (file.exists()) {
					// The local file exists already so it's ready
					cacheMap.setItemStatus(sourceUri, CacheItem.ItemStatus.READY);
					broadcastAlreadyInCache(sourceUri, toPath);

					return true;
				}
			}
			// Make sure we have connectivity
			if (ConnectivityChecker.isConnected()) {
				// Queue the item for download
				cacheMap.setItemStatus(sourceUri, CacheItem.ItemStatus.QUEUED);
				// Make sure the directory exists
				new File(cacheMap.getCacheDirectory()).mkdirs();
				// The item path is created and stored in the map before the downloader starts,
				// so the DOWNLOADING and DOWNLOADED broadcasts refer to a known path.
				String path = cacheMap.createItemPath(sourceUri);

				cacheMap.setItemPath(sourceUri, path);
				{
					// Download the file
					Intent intent =
							new Intent(this, FileDownloader.class);
					// Get the info for the download
					intent.putExtra(EXTRA_FROM_URI, sourceUri);
					intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(sourceUri));
					intent.putExtra(
							"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
					// The cache file name travels with the download. The receiver uses it to
					// tell whether a result belongs to the current cache or to another one.
					intent.putExtra(
							AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
							currentFileName);
					intent.putExtra(
							AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					}
					// With overwrite, the downloader fetches the file again even if it is there
					intent.putExtra(EXTRA_OVERWRITE, overwrite);
					// Set the unacceptable MIME types, reject HTML
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

					// A server that answers with an HTML page, not audio, is rejected by MIME
					// type.
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra(
							"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptableMimeTypes);
					// Start the service
					startService(intent);
					startDownloadForeground(getNotificationBuilder().setContentText("").build());
				}
				// -------------------------------------
				// Add the item to the "downloading" list
				// -------------------------------------
				addPendingDownload(sourceUri);

				return true;
			}
		}

		return false;
	}
	@Override
	public boolean deleteCachedItem(final String sourceUri) {
		if (cacheMap != null && sourceUri != null && sourceUri.length() > 0) {
			// Check if it exists in the cache
			if (cacheMap.hasCachedItem(sourceUri)) {
				final String path = cacheMap.getItemPath(sourceUri);
				// Check if the path is set
				if (path != null && path.length() > 0) {
					// Check if the path exists on disk
					File file = new File(path);

					if (file.exists()) {
						// Delete the file asynchronously
						new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onComplete(boolean deleted) {
								if (deleted) {
									cacheMap.setItemFlag(sourceUri, false);
									cacheMap.setItemStatus(sourceUri, CacheItem.ItemStatus.READY);
									broadcastDeleted(sourceUri, path);
								} else {
									broadcastErrorMessage(sourceUri,
											getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						// Just clean up the cache map
						cacheMap.setItemFlag(sourceUri, false);
						cacheMap.setItemStatus(sourceUri, CacheItem.ItemStatus.READY);
					}
				}

				// True means the key was in the cache, even when its path was empty and
				// nothing was deleted.
				return true;
			}
		}

		return false;
	}
	@Override
	public String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getCacheDirectory();
		}

		return "";
	}
	@Override
	public CacheItem getItem(String cacheKey) {
		if (cacheMap != null) {
			return cacheMap.getItem(cacheKey);
		}

		return CacheItem.empty();
	}
	@Override
	public String getItemFileName(String cacheKey) {
		if (cacheMap != null) {
			return cacheMap.getItemFileName(cacheKey);
		}

		return "";
	}
	@Override
	public String getItemPath(String cacheKey) {
		if (cacheMap != null) {
			return cacheMap.getItemPath(cacheKey);
		}

		return "";
	}
	@Override
	public boolean hasCachedItem(String cacheKey) {
		if (cacheMap != null) {
			return cacheMap.hasCachedItem(cacheKey);
		}

		return false;
	}
	/** Indicate whether the cache map reports the item as loaded.
	 *
	 * @param cacheKey the item name as the key to the cache map
	 * @return whether the item is loaded
	 */
	@Override
	public boolean isItemLoaded(String cacheKey) {
		if (cacheMap != null) {
			return cacheMap.isItemLoaded(cacheKey);
		}

		return false;
	}
	/** Receives the results of AudioCacheLoader */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED"
					.equals(action)) {
				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null && fileName.length() > 0) {
					// MERGE_AND_DELETE marks a secondary cache file. Its items go into the current
					// cache, then the file is deleted and flagged as not found, so later runs skip
					// it.
					if (intent.getBooleanExtra(
							"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
						boolean update = false;

						// This means that we have loaded a file or cache that needs to be
						// merged with the existing cache and then deleted
						// Merging the current file into itself is skipped.
						if (!fileName.equals(currentFileName)) {
							// Check if the cache is loaded
							AudioCacheMap fileCache =
									getCache(fileName);

							if (fileCache != null) {
								fileCache.deleteListener = deleteListener;
								fileCache.statusListener = statusListener;
								// Copy items from the cache we are replacing to the one
								// that is loaded
								if (fileCache != cacheMap && cacheMap != null) {
									// The map being replaced is merged into the loaded
									// one, which then becomes current.
									fileCache.merge(cacheMap);
								}
								cacheMap = fileCache;
								// The merged map is stored under the current file name, so
								// saving the current cache writes the merged items there.
								registerCache(currentFileName, cacheMap);
								// Delete the file and mark that the file was not found
								File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();

								if (file.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onComplete(boolean deleted) {
											// Nothing to do once the merged file is deleted
										}
									}).execute(path);
								}
								// The file is marked not found even if it did not exist, so
								// wasNotFound stops later loads of it.
								markNotFound(AudioCacheService.this, fileName);
								// Remove this from the cacheMaps HashMap
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								update = true;
							}
						}
						if (update) {
							// Invalidate the cacheMap so it gets saved
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// Check if this is the currentFileName
						if (fileName.equals(currentFileName)) {
							// The loader has registered the loaded map under this name, so
							// setCurrentFile picks it up and merges the previous items into it.
							setCurrentFile(fileName, true);
							// Remove the queued file name if it was loaded
							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						} else if (fileName.equals(loadingFileName)) {
							// A file loaded while another is current frees startLoader for that name
							loadingFileName = "";
						}
					}
				}
			} else if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);

				// A cancel is reported only for the load in progress, which frees startLoader for
				// that name again.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
					.equals(action)) {
				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);

				if (intent.getBooleanExtra(
						"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
					// A missing secondary file is only flagged, with no error broadcast.
					markNotFound(AudioCacheService.this, fileName);
				} else {
					// Check if the file is the loading file
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR"
					.equals(action)) {
				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);

				if (intent.getBooleanExtra(
						"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
					// Errors while merging are ignored
				} else {
					// Check if the file is the loading file
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	/** Receives the results of AudioCacheSaver */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED"
					.equals(action)) {
				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);

				// Results for any file other than the one being saved are ignored, and so is a
				// late result after onDestroy cleared savingFileName.
				if (fileName != null && fileName.equals(savingFileName)) {
					lastSavedTime = saveStartTime;
					// Send the saved broadcast
					{
						Intent savedBroadcast = new Intent();

						// Clients receive this under the service's own SAVED action, not the
						// saver's action.
						savedBroadcast.setAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
						savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						savedBroadcast.putExtra(
								EXTRA_FILENAME,
								fileName);
						broadcastManager.sendBroadcast(savedBroadcast);
					}
					savingFileName = "";
					// Load the file that was queued while saving
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					// Load the file that was queued while saving
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR"
					.equals(action)) {
				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					// Load the file that was queued while saving
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
	/** Receives the results of AudioCacheUpdater */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// AudioCacheUpdater recorded a download into a cache file that is not current.
			if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED"
					.equals(action)) {
				String cacheKey = intent.getStringExtra(
						"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

				if (cacheKey != null && cacheKey.length() > 0) {
					String path = intent.getStringExtra(
							"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

					// Start playback if requested
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// Only downloads this service counted lower the foreground count. Others are
					// just reported.
					if (isPending(cacheKey)) {
						// Remove the item from the pendingDownloads list
						if (pendingDownloads != null) {
							pendingDownloads.remove(cacheKey);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Notify the UI
						broadcastDownloaded(cacheKey, path);
						// Reduce the number of foreground operations
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// Save the cache file
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(cacheKey, path);
					}
				}
			} else if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED"
					.equals(action)) {
				String cacheKey = intent.getStringExtra(
						"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

				if (cacheKey != null && cacheKey.length() > 0) {
					if (isPending(cacheKey)) {
						// Remove the item from the pendingDownloads list
						if (pendingDownloads != null) {
							pendingDownloads.remove(cacheKey);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Reduce the number of foreground operations
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// Save the cache file
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR"
					.equals(action)) {
				String cacheKey = intent.getStringExtra(
						"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

				if (cacheKey != null && cacheKey.length() > 0) {
					if (isPending(cacheKey)) {
						// Remove the item from the pendingDownloads list
						if (pendingDownloads != null) {
							pendingDownloads.remove(cacheKey);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Reduce the number of foreground operations
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// Save the cache file
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/** Receives the progress and results of FileDownloader */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheKey = null;
			// The cache file that the download was requested for
			String cacheFileName =
					intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// True when the download was requested for the current cache file.
			boolean currentItem = null != cacheFileName
					&& cacheFileName.equals(currentFileName);

			if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING"
					.equals(action)) {
				cacheKey = intent.getStringExtra(
						EXTRA_FROM_URI);
				// Updates also apply to items from other files if cacheMap already knows the key.
				if (cacheKey != null && cacheKey.length() > 0 && (currentItem || cacheMap.isItemLoaded(cacheKey))) {
					String path = intent.getStringExtra(
							EXTRA_TO_PATH);

					// Set the status of the item
					cacheMap.setItemStatus(cacheKey, CacheItem.ItemStatus.DOWNLOADING);
					// Add the item to the pending download list
					addPendingDownload(cacheKey);
					// Tell listeners that the download started
					{
						Intent downloadingBroadcast = new Intent();

						downloadingBroadcast.setAction("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
						downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingBroadcast.putExtra(
								EXTRA_FROM_URI, cacheKey);
						downloadingBroadcast.putExtra(
								EXTRA_TO_PATH, path);
						broadcastManager.sendBroadcast(downloadingBroadcast);
					}
				}
			}
			if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED"
					.equals(action)) {
				cacheKey = intent.getStringExtra(
						EXTRA_FROM_URI);
				if (cacheKey != null && cacheKey.length() > 0) {
					if (currentItem || cacheMap.isItemLoaded(cacheKey)) {
						String path = intent.getStringExtra(
								EXTRA_TO_PATH);

						// Mark the item as downloaded
						cacheMap.setItemFlag(cacheKey, true);
						cacheMap.setItemStatus(cacheKey, CacheItem.ItemStatus.DOWNLOADED);
						// Start playback if requested
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// Remove the item from the pendingDownloads list
						{
							// This is read before the key is removed below, because isPending is
							// false after removal.
							boolean countAsForeground = currentItem || isPending(cacheKey);

							// Remove the item from the pending list
							if (pendingDownloads != null) {
								pendingDownloads.remove(cacheKey);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							// Notify the UI
							broadcastDownloaded(cacheKey, path);
							if (countAsForeground) {
								// Reduce the number of foreground operations
								foregroundCount--;
								if (foregroundCount <= 0) {
									foregroundCount = 0;
									// Save the cache file
									saveCurrentCache();
									stopForeground(true);
								}
							}
						}
					}
					// A download for another cache file is also recorded in that file by
					// AudioCacheUpdater. All extras are copied first, and then the file name, key
					// and path are set explicitly.
					if (!currentItem) {
						// The item belongs to another cache file; let AudioCacheUpdater record it there
						String savePath =
								intent.getStringExtra(
										EXTRA_TO_PATH);

						if (cacheFileName != null && !cacheFileName.isEmpty()
								&& cacheKey != null && !cacheKey.isEmpty()
								&& savePath != null && !savePath.isEmpty()) {
							Intent updaterIntent =
									new Intent("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
											null, getApplicationContext(),
											AudioCacheUpdater.class);

							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra(
									EXTRA_AUDIO_CACHE_FILENAME,
									cacheFileName);
							updaterIntent.putExtra(
									"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", cacheKey);
							updaterIntent.putExtra(
									"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", savePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				cacheKey = intent.getStringExtra(EXTRA_FROM_URI);
				if (cacheKey != null && cacheKey.length() > 0 && (currentItem || cacheMap.isItemLoaded(cacheKey))) {
					cacheMap.setItemStatus(cacheKey,
							CacheItem.ItemStatus.CANCELLED);
					// The item's status is updated above even when it was not counted as a
					// foreground operation.
					if (currentItem || isPending(cacheKey)) {
						// Remove the item from the pending list
						if (pendingDownloads != null) {
							pendingDownloads.remove(cacheKey);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Reduce the number of foreground operations
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// Save the cache file
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				// All we want to do here is update the notification to show a progress bar
				cacheKey = intent.getStringExtra(
						EXTRA_FROM_URI);
				if (cacheKey != null && cacheKey.length() > 0 && (currentItem || cacheMap.isItemLoaded(cacheKey))) {
					long progressBytes = intent.getLongExtra(
							"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
					String path =
							intent.getStringExtra(EXTRA_TO_PATH);
					// Get the name of the file
					String fileName = "";

					if (path != null) {
						fileName = path;
						// Find the last path separator
						int separator = fileName.lastIndexOf('/');

						// Both '/' and '\' are accepted as separators. A path with neither is
						// shown whole.
						if (separator < 0) {
							separator = fileName.lastIndexOf('\\');
						}
						// Keep the part after the last separator
						if (separator >= 0) {
							fileName = fileName.substring(separator + 1);
						}
					}
					// Create a notification for this download
					Notification notification =
							getNotificationBuilder()
									.setContentText(fileName)
									.setProgress(
											(int) totalBytes,
											(int) progressBytes, false)
									.build();

					// This uses the same id as startForeground, so it updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification,
							notification);
				}
			} else if ("com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				cacheKey = intent.getStringExtra(
						EXTRA_FROM_URI);
				if (cacheKey != null && cacheKey.length() > 0 && (currentItem || cacheMap.isItemLoaded(cacheKey))) {
					cacheMap.setItemStatus(cacheKey, CacheItem.ItemStatus.ERROR);
					String errorMessage =
							intent.getStringExtra(
									"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");

					// A message from the downloader is forwarded with the key. Without one, a
					// generic error with an empty FILE extra is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(cacheKey, errorMessage);
					} else {
						broadcastError();
					}
					if (currentItem || isPending(cacheKey)) {
						// Remove the item from the pending list
						if (pendingDownloads != null) {
							pendingDownloads.remove(cacheKey);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Reduce the number of foreground operations
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// Save the cache file
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
