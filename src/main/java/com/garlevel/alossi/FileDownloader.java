/*
 * Queues each non-CANCEL intent on one worker thread, so downloads run strictly in request order,
 * while a CANCEL is handled at once on the main thread by recording a cancel time for its uri. The
 * worker checks that time before connecting and again after every chunk it reads. A pending
 * counter, touched only on the main thread, tracks queued downloads and stops the service when it
 * reaches zero.
 */
package com.garlevel.alossi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other on a worker thread. Each
 * download reports through local broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES)
 * and then exactly one of DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); every report carries the
 * request's extras. A CANCEL request stops the downloads of its FROM_URI that were requested no
 * later than its TIMESTAMP. The file is written beside TO_PATH and renamed once it is complete.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.garlevel.alossi.extra.";
	private static final String BROADCAST = "com.garlevel.alossi.FileDownloader.broadcast.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Latest cancel time per uri, written on the main thread and read on the worker, hence the
	 * concurrent map.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Changed only on the main thread: raised in onStartCommand and lowered through handler after
	 * each download.
	 */
	private int pending;
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		if ("com.garlevel.alossi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null) {
				// Without a TIMESTAMP the cancel takes the current time, so it covers every
				// download of that uri requested so far.
				cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
			// With nothing queued no completion will stop the service, so it stops here.
			if (pending == 0) {
				stopSelf(startId);
			}
		}
		else {
			pending++;
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// The decrement is posted to the main thread so pending is never changed
					// concurrently; lastStartId holds the newest start id, so
					// stopSelf(lastStartId) stops the service.
					handler.post(new Runnable() {
						@Override
						public void run() {
							pending--;
							if (pending == 0) {
								stopSelf(lastStartId);
							}
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts the running download and drops queued ones, which then send no
		// reports.
		worker.shutdownNow();
		super.onDestroy();
	}

	private boolean isCancelled(String uri, long requestTime) {
		Long cancelTime = uri == null ? null : cancelTimes.get(uri);
		// A cancel covers requests made at or before it: a cancel at 1500 stops requests stamped
		// 1000 or 1500 but not one stamped 2000.
		return cancelTime != null && cancelTime >= requestTime;
	}

	private Intent reply(Intent request, String what) {
		Intent i = new Intent(BROADCAST + what);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(request);
		return i;
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void download(Intent request) {
		String from = request.getStringExtra(EXTRA + "FROM_URI");
		String to = request.getStringExtra(EXTRA + "TO_PATH");
		// A request without TIMESTAMP counts as made at 0, so any cancel for its uri stops it.
		long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		// TO_PATH "/c/a.mp3" is written as "/c/a.mp3.part", so a half-written file never sits at
		// the final path.
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			if (isCancelled(from, requestTime)) {
				send(reply(request, "CANCELLED"));
				return;
			}
			send(reply(request, "DOWNLOADING"));

			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// A non-2xx answer becomes an IOException whose message, e.g. "HTTP 404 Not Found",
			// goes out as ERROR_MESSAGE.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> rejected = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Parameters and case are dropped first: "Audio/MPEG; charset=x" is compared with the
			// list as "audio/mpeg".
			if (type != null && rejected != null && rejected.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type);
			}

			// -1 when the server sends no length, which TOTAL_BYTES reports as 0.
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastReport = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					// Checked before the chunk is written, so a cancel takes effect within one
					// read.
					if (isCancelled(from, requestTime)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// At most one PROGRESS per 500 ms; lastReport starts at 0, so the first chunk
					// always reports.
					if (now - lastReport >= 500) {
						lastReport = now;
						send(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)));
					}
				}
			}
			// The streams are closed by this point, so the partial file can be deleted or renamed.
			if (cancelled) {
				part.delete();
				send(reply(request, "CANCELLED"));
				return;
			}
			if (!part.renameTo(new File(to))) {
				throw new IOException("Unable to write " + to);
			}
			send(reply(request, "DOWNLOADED"));
		} catch (Exception e) {
			part.delete();
			// A failure that follows a cancel, such as a dropped connection, is reported as
			// CANCELLED rather than ERROR.
			if (isCancelled(from, requestTime)) {
				send(reply(request, "CANCELLED"));
			}
			else {
				send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
