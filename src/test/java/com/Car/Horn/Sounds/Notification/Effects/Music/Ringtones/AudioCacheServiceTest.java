/*
 * Drives AudioCacheService under Robolectric, one test per job of the cache. Each test sets up
 * items or a current file, sends a command through onStartCommand or a CacheOperations call, then
 * calls runUntil until the wanted broadcast is in received. The helper services the service asks
 * for are only recorded by Robolectric, so runUntil starts each of them and idles the main looper,
 * where local broadcasts are delivered. The receiver fills received and the progress snapshot;
 * tearDown unregisters it, destroys the service and stops any local HTTP server.
 */
package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The jobs of AudioCacheService, and the faults they ran into. The test plays the host: it runs
 * each service that was started, as the manifest names it, and idles the main looper so that
 * local broadcasts arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * This action string differs from AudioCacheSaver.BROADCAST_SAVED; the save and download tests
	 * wait for it as the service's own report that a file was written.
	 */
	private static final String BROADCAST_SAVED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED";
	/**
	 * Status-change and error broadcasts carry the item's cache key under this extra, as two tests
	 * check.
	 */
	private static final String EXTRA_FILE =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.FILE";
	/**
	 * 20000 bytes need at least three reads of FileDownloader's 8192-byte buffer, so a download
	 * sends several PROGRESS broadcasts.
	 */
	private static final byte[] SOUND = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notificationManager =
			app.getSystemService(NotificationManager.class);
	/**
	 * Holds every broadcast except progress, in arrival order; received(action) returns the first
	 * match, so waiting for an action already seen earlier in a test ends at once.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Overwritten at each PROGRESS broadcast, so after a download it is the notification as it
	 * stood at the last block.
	 */
	private Notification progressNotification;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Progress broadcasts are not kept; the download notification is read at that moment,
			// after the service's own receiver has handled the same broadcast.
			if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
				progressNotification = shadowOf(notificationManager)
						.getNotification(R.id.audio_download_notification);
			} else {
				received.add(intent);
			}
		}
	};

	@Before
	public void setUp() {
		// The cast wraps, so the bytes cycle 0 to 127, then -128 to -1, then start again; a
		// truncated or shifted copy fails assertArrayEquals.
		for (int i = 0; i < SOUND.length; i++) {
			SOUND[i] = (byte) i;
		}
		IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);

		for (String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
				AudioCacheService.BROADCAST_ERROR, BROADCAST_SAVED}) {
			filter.addAction(action);
		}
		// Every result intent adds CATEGORY_DEFAULT, and a filter matches only intents whose
		// categories it all lists, so without this nothing would arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Built with ACTION_START and started once, which the first test checks by finding the
		// audio_cache notification channel.
		controller = Robolectric.buildService(AudioCacheService.class,
				command(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
		service = controller.get();
		// Registered after the service's own receivers, so each broadcast reaches them first
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}
	@After
	public void tearDown() {
		// The broadcast manager outlives the test: nothing of this test may stay registered
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		if (server != null) {
			// Stopping with no delay frees the port before the next test.
			server.stop(0);
		}
	}

	@Test
	public void startsWithItsChannelAndServesABoundClient() {
		assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>)
				service.onBind(command(AudioCacheService.ACTION_START))).getService();
		List<CacheItem.ItemStatus> heard = new ArrayList<>();

		// The listener is called at once, so heard is checked before the looper is idled; the
		// broadcast comes only after idle.
		bound.setStatusListener((cacheKey, status) -> heard.add(status));
		CacheOperations operations = bound;

		operations.setItemSizeAndStatus("http://host/a.mp3", 42, CacheItem.ItemStatus.QUEUED);
		assertEquals(42, operations.getItem("http://host/a.mp3").size);
		assertEquals(CacheItem.ItemStatus.QUEUED, operations.getItem("http://host/a.mp3").status);
		assertEquals(List.of(CacheItem.ItemStatus.QUEUED), heard);
		shadowOf(Looper.getMainLooper()).idle();
		Intent statusChange = received(AudioCacheService.BROADCAST_STATUS_CHANGE);
		assertEquals("http://host/a.mp3", statusChange.getStringExtra(EXTRA_FILE));
		assertEquals("QUEUED", statusChange.getStringExtra(AudioCacheService.EXTRA_STATUS));
	}

	@Test
	public void savesTheCurrentFileAndLoadsItBack() throws Exception {
		// The first setCurrentFile asks for a load, which ends in BROADCAST_ERROR here.
		service.setCurrentFile("saved.cache", false);
		// The file is not there yet
		runUntil(() -> received(AudioCacheService.BROADCAST_ERROR) != null);
		service.setItemSizeAndStatus("http://host/a.mp3", 7, CacheItem.ItemStatus.READY);
		service.onStartCommand(command(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
		runUntil(() -> received(BROADCAST_SAVED) != null);
		assertEquals("saved.cache", received(BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// A new service, with no map registered, reads the items from the file
		controller.destroy();
		// registerCache is static, so it outlives the destroyed service; registering null under
		// the name leaves the new service with no map for it, so its load must read the file.
		AudioCacheService.registerCache("saved.cache", null);
		// Created without a start command, so no ACTION_START is needed for setCurrentFile and
		// loading.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.setCurrentFile("saved.cache", false);
		runUntil(() -> received(AudioCacheService.BROADCAST_LOADED) != null);
		assertEquals(7, service.getItem("http://host/a.mp3").size);
	}

	@Test
	public void downloadsASoundIntoTheCache() throws Exception {
		String url = serve() + "/sound.mp3";
		// A broadcast PendingIntent, so its firing shows up among the app's ordinary broadcasts,
		// apart from the local ones.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
				PendingIntent.FLAG_IMMUTABLE);

		service.setCurrentFile("download.cache", false);
		service.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 2);
		// SAVED is awaited rather than DOWNLOADED, as it is the last step after the download is
		// recorded.
		runUntil(() -> received(BROADCAST_SAVED) != null);

		String path = received(AudioCacheService.BROADCAST_DOWNLOADED)
				.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.hasCachedItem(url));
		List<String> statuses = new ArrayList<>();
		for (Intent intent : received) {
			if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
				statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
			}
		}
		// Exactly three status changes in this order: a missing or repeated one fails the list
		// comparison.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		// With the server's Content-Length of 20000, the last progress value equals the whole
		// body.
		assertEquals(SOUND.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(service.getItemFileName(url),
				progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Local broadcasts do not reach the shadow's list, so the autoplay intent is its first
		// entry.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void answersCachedSoundsOverwritesOnRequestAndRefusesHtml() throws Exception {
		String url = serve() + "/sound.mp3";
		// cacheMap is read directly, as the test is in the same package.
		File file = new File(service.cacheMap.createItemPath(url));

		file.getParentFile().mkdirs();
		// A one-byte file, so after the overwrite the full SOUND content proves a fresh download.
		Files.write(file.toPath(), new byte[] {1});
		service.cacheMap.setItemPath(url, file.getPath());
		service.setItemFlag(url, true);
		// Already cached: no download, and so no foreground
		assertTrue(service.downloadFile(url));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(file.getPath(), received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
				.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// No download was started, so the service never entered the foreground.
		assertNull(shadowOf(service).getLastForegroundNotification());

		// Overwrite fetches it again
		service.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_OVERWRITE, true), 0, 2);
		runUntil(() -> received(AudioCacheService.BROADCAST_DOWNLOADED) != null);
		assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));

		// An HTML page is refused: the error names the key and carries the message
		String page = serve() + "/page.html";
		assertTrue(service.downloadFile(page));
		runUntil(() -> received(AudioCacheService.BROADCAST_ERROR) != null);
		Intent error = received(AudioCacheService.BROADCAST_ERROR);
		assertEquals(page, error.getStringExtra(EXTRA_FILE));
		assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
		// The type is refused before save opens the file, so no file is created at the item's
		// path.
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void recordsADownloadForAFileNoLongerCurrentInThatFile() throws Exception {
		String url = serve() + "/other.mp3";

		service.setCurrentFile("first.cache", false);
		assertTrue(service.downloadFile(url));
		// Switching files while the download runs makes the result belong to a file that is no
		// longer current.
		service.setCurrentFile("second.cache", false);
		runUntil(() -> received(AudioCacheService.BROADCAST_DOWNLOADED) != null);

		assertFalse(service.isItemLoaded(url));
		// The capacity 10 is only the reader's limit and holds the one item easily.
		AudioCacheMap first = AudioCacheMap.read(app.getFileStreamPath("first.cache"), 10);
		assertTrue(first.hasCachedItem(url));
		assertArrayEquals(SOUND, Files.readAllBytes(new File(first.getItemPath(url)).toPath()));
	}

	@Test
	public void deletesACachedSound() throws Exception {
		File file = new File(service.getCacheDirectory(), "deleted.mp3");

		file.getParentFile().mkdirs();
		Files.write(file.toPath(), SOUND);
		service.cacheMap.setItemPath("http://host/deleted.mp3", file.getPath());
		service.setItemFlag("http://host/deleted.mp3", true);
		service.onStartCommand(command(AudioCacheService.ACTION_DELETE)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, "http://host/deleted.mp3"), 0, 2);
		runUntil(() -> received(AudioCacheService.BROADCAST_DELETED) != null);

		assertFalse(file.exists());
		assertFalse(service.hasCachedItem("http://host/deleted.mp3"));
	}

	/**
	 * The secondary file is written by AudioCacheMap.write and loaded by starting AudioCacheLoader
	 * directly, as an app would.
	 */
	@Test
	public void mergesASecondaryFileIntoTheCurrentOne() throws Exception {
		File secondary = app.getFileStreamPath("secondary.cache");
		AudioCacheMap items = new AudioCacheMap(10, null);

		items.setItemFlag("http://host/merged.mp3", true);
		items.write(secondary);
		service.setCurrentFile("main.cache", false);
		service.setItemFlag("http://host/current.mp3", true);
		app.startService(new Intent(app, AudioCacheLoader.class)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "secondary.cache")
				.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
		// Waiting for the file to be gone as well covers the delete step that follows the merge.
		runUntil(() -> received(AudioCacheService.BROADCAST_LOADED) != null && !secondary.exists());

		assertTrue(service.hasCachedItem("http://host/merged.mp3"));
		assertTrue(service.hasCachedItem("http://host/current.mp3"));
		// After the delete, the service counts the secondary file as not found, so a later load of
		// it is skipped.
		assertTrue(AudioCacheService.wasNotFound(app, "secondary.cache"));
	}

	/**
	 * With capacity N, used and unused are put first, and the lookup of used makes unused the
	 * eldest; N-1 more items make N+1, so unused is dropped. For N=3: unused, used, item1, item2
	 * gives four, and unused goes.
	 */
	@Test
	public void dropsTheLeastRecentlyUsedItemPastCapacity() throws Exception {
		File used = new File(service.getCacheDirectory(), "used.mp3");
		File unused = new File(service.getCacheDirectory(), "unused.mp3");

		used.getParentFile().mkdirs();
		Files.write(used.toPath(), SOUND);
		Files.write(unused.toPath(), SOUND);
		service.cacheMap.setItemPath("used", used.getPath());
		service.cacheMap.setItemPath("unused", unused.getPath());
		service.getItemPath("used");
		for (int i = 1; i < AudioCacheService.defaultCapacity(); i++) {
			service.setItemFlag("item" + i, false);
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(unused.exists());
		// The drop is announced with the cache key under EXTRA_FROM_URI.
		assertEquals("unused", received(AudioCacheService.BROADCAST_DELETED)
				.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(used.exists());
		assertTrue(service.isItemLoaded("used"));
	}

	@Test
	public void aChangeMadeWhileSavingStaysUnsaved() throws Exception {
		service.setCurrentFile("changed.cache", false);
		runUntil(() -> received(AudioCacheService.BROADCAST_ERROR) != null);
		service.setItemStatus("http://host/a.mp3", CacheItem.ItemStatus.READY);
		service.onStartCommand(command(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
		// The pause lets the saver start writing before the second change is made.
		Thread.sleep(5);
		service.setItemStatus("http://host/b.mp3", CacheItem.ItemStatus.READY);
		runUntil(() -> received(BROADCAST_SAVED) != null);

		// Started with id 3 and not run; the first saver was already taken off the started list by
		// runUntil, so the next one is the new saver.
		service.onStartCommand(command(AudioCacheService.ACTION_SAVE_CACHE)
				.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 3);
		// Another saver is started although only-if-changed is set, so a change made during a save
		// still counts as unsaved.
		assertEquals(AudioCacheSaver.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aLoadAskedForDuringASaveWaitsForIt() throws Exception {
		service.setCurrentFile("queued.cache", false);
		runUntil(() -> received(AudioCacheService.BROADCAST_ERROR) != null);
		service.setItemSizeAndStatus("http://host/a.mp3", 3, CacheItem.ItemStatus.READY);
		service.onStartCommand(command(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
		service.onStartCommand(command(AudioCacheService.ACTION_LOAD_CACHE), 0, 3);

		// Only the saver was started; the load waits and is started later by runUntil, once the
		// saver has reported.
		Intent saver = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
		assertNull(shadowOf(app).peekNextStartedService());
		start(saver);
		runUntil(() -> received(AudioCacheService.BROADCAST_LOADED) != null);
	}

	private Intent command(String action) {
		return new Intent(app, AudioCacheService.class).setAction(action);
	}
	private Intent received(String action) {
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}

		return null;
	}
	/** Serves SOUND as audio, and a page for a path that ends in .html, on 127.0.0.1 */
	private String serve() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port; one server serves all calls in a test, and
			// the URL is built from the port it got.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				boolean page = exchange.getRequestURI().getPath().endsWith(".html");
				byte[] body = page ? "<html></html>".getBytes() : SOUND;

				exchange.getResponseHeaders().set("Content-Type",
						page ? "text/html; charset=utf-8" : "audio/mpeg");
				// Giving the length sends a Content-Length, which FileDownloader reports as
				// EXTRA_TOTAL_BYTES.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}

		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
	/** Plays the host: starts every service asked for and delivers broadcasts until done */
	private void runUntil(BooleanSupplier done) throws Exception {
		// At most 1000 rounds of 10 milliseconds of sleep each; the helper services run on worker
		// threads, so the sleep gives them time between rounds.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Services started by the ones just run are started in the same round, until none is
			// left.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				start(intent);
			}
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("Timed out; received " + received);
	}
	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		Class<? extends Service> type =
				(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());

		// Each helper runs in a new instance with start id 1, so its stopSelf(startId) matches
		// that start.
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}
}
