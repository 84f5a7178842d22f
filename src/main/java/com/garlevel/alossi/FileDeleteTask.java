/*
 * Runs the deletions on AsyncTask's worker thread and hands one combined result to the callback on
 * the main thread.
 */
package com.garlevel.alossi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether none of
 * them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback cb) {
		callback = cb;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File f = new File(path);
			// A path fails only if delete fails and the file still exists, so an already missing
			// file, or no paths at all, yields true.
			if (!f.delete() && f.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onComplete(success);
		}
	}
}
