package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH on a worker thread and reports to AudioCacheService
 * by local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Every result
 * carries the start intent's extras.
 */
public class FileDownloader extends Service
{
	public static final String BROADCAST_DOWNLOADING =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";
	/** Carries EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES */
	public static final String BROADCAST_PROGRESS =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";
	/** The service was destroyed during the download */
	public static final String BROADCAST_CANCELLED =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED";
	/** Carries EXTRA_ERROR_MESSAGE */
	public static final String BROADCAST_ERROR =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";
	/** The Accept header of the request */
	public static final String EXTRA_ACCEPT_HEADER =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";
	/** Content types that are refused, without parameters */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";
	/** The length that the server gives, or -1 */
	public static final String EXTRA_TOTAL_BYTES =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE =
			"com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
	/**
	 * Written by onDestroy on the main thread and read by the worker thread between blocks.
	 */
	private volatile boolean destroyed;

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(intent);
				// stopSelf(startId) stops only if no later start came in, so parallel downloads
				// keep the service alive.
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
	private void download(Intent intent) {
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		// A file that is there already is kept unless it is to be overwritten
		if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
			// Answered at once, without DOWNLOADING or PROGRESS.
			send(result(intent, BROADCAST_DOWNLOADED));
			return;
		}
		send(result(intent, BROADCAST_DOWNLOADING));
		HttpURLConnection connection = null;

		try {
			// A URI that does not parse throws MalformedURLException, an IOException, so it is
			// reported as ERROR.
			connection = (HttpURLConnection) new URL(
					intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// This sends the request, so the Accept header must be set before it.
			int code = connection.getResponseCode();

			// Only 2xx passes: 206 / 100 is 2, while 304 / 100 is 3 and 404 / 100 is 4.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			// "text/html; charset=utf-8" gives "text/html". With no Content-Type, the type is "".
			String mimeType = contentType == null ? ""
					: contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
			List<String> unacceptable =
					intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

			// Entries must be lower case and without parameters to match.
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType);
			}
			// The file is opened only after these checks, so a refused response writes nothing.
			if (save(connection, file, intent)) {
				send(result(intent, BROADCAST_DOWNLOADED));
			} else {
				send(result(intent, BROADCAST_CANCELLED));
			}
		} catch (IOException e) {
			send(result(intent, BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	/**
	 * Writes the response to the file with a PROGRESS broadcast per block. Returns false when the
	 * service was destroyed first. The partial file is removed then and on a failure.
	 */
	private boolean save(HttpURLConnection connection, File file, Intent intent)
			throws IOException {
		// An int, -1 when the server gives no length.
		long totalBytes = connection.getContentLength();
		long progressBytes = 0;

		try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];

			// destroyed is checked before each read, so a destroy stops the copy at the next
			// block.
			for (int count; !destroyed && (count = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, count);
				progressBytes += count;
				// One broadcast per block, so 20000 bytes take at least three.
				send(result(intent, BROADCAST_PROGRESS)
						.putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
						.putExtra(EXTRA_TOTAL_BYTES, totalBytes));
			}
		} catch (IOException e) {
			// The file was truncated on opening, so an overwritten earlier copy is lost as well.
			file.delete();
			throw e;
		}
		if (destroyed) {
			file.delete();
		}

		return !destroyed;
	}
	private Intent result(Intent intent, String action) {
		// Every result carries the start extras, so a receiver can match it to its download.
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
	}
	private void send(Intent result) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
