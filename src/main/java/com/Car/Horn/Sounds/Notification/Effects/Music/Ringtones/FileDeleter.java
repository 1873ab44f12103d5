package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path given to execute off the main thread, then calls back on it. */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback {
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}
	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when the file is missing or could not
		// be deleted.
		return new File(paths[0]).delete();
	}
	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread.
		callback.onComplete(deleted);
	}
}
