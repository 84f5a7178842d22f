/*
 * Exercises AudioCacheService by sending it action intents, running every service it starts in
 * this process and observing the outcome through local broadcasts and the service's own queries. A
 * local HTTP server on PORT, started once for the class, serves the downloaded files. setUp points
 * java.io.tmpdir at the app's cache directory, registers the cache, listens for every cache
 * broadcast and creates the service; tearDown destroys every service created and restores the
 * property. pump hands started intents to their services, and runUntil repeats it with short
 * sleeps until a condition holds or 10 seconds pass.
 */
package com.garlevel.alossi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

/**
 * AudioCacheService driven by intents, as the audio screens drive it, with the services it starts
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) run as Android would run
 * them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The three prefixes are joined to short names, e.g. ACTION + "DOWNLOAD" or EXTRA +
	 * "FROM_URI", to form the actions and extra keys the service reads and sends.
	 */
	private static final String ACTION = "com.garlevel.alossi.AudioCache.action.";
	private static final String BROADCAST = "com.garlevel.alossi.AudioCache.broadcast.";
	private static final String EXTRA = "com.garlevel.alossi.extra.";
	/**
	 * Can be overridden with -Dstandin.port; otherwise 8765.
	 */
	private static final int PORT = Integer.getInteger("standin.port", 8765);
	private static final String FILE = "remote_one.mp3";
	/**
	 * The served file's content is compared byte for byte with the copy of the same name under
	 * stubs/standin/files.
	 */
	private static final String URI = "http://localhost:" + PORT + "/files/" + FILE;
	private static StandInServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller is kept, including those pump creates on demand, so that tearDown can
	 * destroy them all.
	 */
	private final List<ServiceController<? extends Service>> created = new ArrayList<>();
	/**
	 * One instance per service class name, reused for every later intent, so a service keeps its
	 * state across starts as it would in a running app.
	 */
	private final Map<String, Service> started = new HashMap<>();
	/**
	 * Filled by the receiver in arrival order; last scans it for the newest match.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private String tmpDir;
	/**
	 * Incremented for every onStartCommand, so each delivery gets a distinct start id.
	 */
	private int startId;
	private AudioCacheService service;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the whole class; every test downloads from the same port.
		server = new StandInServer(PORT).start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// Android points java.io.tmpdir at the app's cache directory; Robolectric does not.
		tmpDir = System.getProperty("java.io.tmpdir");
		// The JVM's own value was saved just above and is put back in tearDown.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// The first test calls this again before creating a second service, to begin as a new
		// process would.
		AudioCacheService.registerCache("audio_cache.dat", null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(BROADCAST + action);
		}
		// An intent with CATEGORY_DEFAULT matches a filter only when the filter lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Created through the helper, so tearDown destroys it with the services the tests start.
		service = create(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> controller : created) {
			// Destroyed in creation order: the cache service first, then the services that pump
			// and the tests created.
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private <T extends Service> T create(Class<T> type) {
		// create only runs onCreate; the tests call onStartCommand themselves.
		ServiceController<T> controller = Robolectric.buildService(type).create();
		created.add(controller);
		return controller.get();
	}

	private static Intent request(String action, String extra, String value) {
		// The value is always a String extra; boolean and PendingIntent extras are added by the
		// caller.
		return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
	}

	/**
	 * Runs the main looper and hands every service intent that the code started to its service.
	 */
	private void pump() throws Exception {
		// Idling first lets posted work start its services before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Intents started while a service handles an earlier one join the queue and are handled in
		// the same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!started.containsKey(name)) {
				// A service is created on its first intent, from the class name the intent
				// carries.
				started.put(name, create(Class.forName(name).asSubclass(Service.class)));
			}
			started.get(name).onStartCommand(intent, 0, ++startId);
		}
	}

	private void runUntil(BooleanSupplier done) throws Exception {
		// The deadline bounds every wait to 10 seconds; the assert below then fails the test with
		// "timed out".
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			pump();
			// Sleeping 10 ms between rounds keeps the loop from spinning while it waits.
			Thread.sleep(10);
		}
	}

	private BooleanSupplier received(String action) {
		return () -> last(action) != null;
	}

	/**
	 * The newest match wins, so a test that triggers an action twice sees the later broadcast;
	 * null when none was received.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent i : broadcasts) {
			if ((BROADCAST + action).equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	private void download(Intent request) throws Exception {
		service.onStartCommand(request, 0, ++startId);
		// Either outcome ends the wait, so a download that fails returns as promptly as one that
		// succeeds.
		runUntil(() -> last("DOWNLOADED") != null || last("ERROR") != null);
	}

	@Test
	public void downloadedFileIsCachedAndKeptAcrossSaveAndLoad() throws Exception {
		download(request("DOWNLOAD", "FROM_URI", URI));

		assertEquals(URI, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// getFilePath is the service's chosen path, and the next assert pins it to audio_cache
		// under the directory setUp made java.io.tmpdir.
		File file = new File(service.getFilePath(URI));
		assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
		// The expected bytes are read relative to the working directory, so the test must run from
		// the project root.
		assertArrayEquals(Files.readAllBytes(new File("stubs/standin/files", FILE).toPath()), Files.readAllBytes(file.toPath()));
		assertTrue(service.isReady(URI));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(URI).state);
		// the queue is empty: the download notification is gone
		assertTrue(shadowOf(service).isForegroundStopped());

		// SAVED must arrive before the second service loads the same file name.
		service.onStartCommand(request("SAVE_CACHE", "FILENAME", "audio_cache.dat"), 0, ++startId);
		runUntil(received("SAVED"));

		// a new process: nothing registered, a new service that loads the saved file
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService loaded = create(AudioCacheService.class);
		loaded.onStartCommand(request("LOAD_CACHE", "FILENAME", "audio_cache.dat"), 0, ++startId);
		runUntil(received("LOADED"));

		assertTrue(loaded.isReady(URI));
		assertEquals(file.getPath(), loaded.getFilePath(URI));
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getCacheItem(URI).state);

		// a file never saved: its map starts empty, and the loaded entries stay under their own name
		loaded.onStartCommand(request("LOAD_CACHE", "FILENAME", "unsaved_cache.dat"), 0, ++startId);
		runUntil(received("ERROR"));
		assertFalse(loaded.isReady(URI));
	}

	@Test
	public void cachedFileIsNotDownloadedAgain() throws Exception {
		download(request("DOWNLOAD", "FROM_URI", URI));
		// A second request for a cached uri is answered straight away: one idle is enough for
		// ALREADY_IN_CACHE, and no service is started.
		service.onStartCommand(request("DOWNLOAD", "FROM_URI", URI), 0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(service.getFilePath(URI), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// A null here means no downloader or other service was started for the cached file.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void autoplayIntentIsSentOnceAfterTheDownload() throws Exception {
		// The request code 1 and the action name identify this PendingIntent; the broadcasts it
		// sends are counted by action below.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		Intent request = request("DOWNLOAD", "FROM_URI", URI).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
		download(request);
		// About 200 ms of extra pumping gives a second send time to happen before the count.
		for (int i = 0; i < 20; i++) {
			pump();
			Thread.sleep(10);
		}

		int sent = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("test.AUTOPLAY".equals(i.getAction())) {
				sent++;
			}
		}
		assertEquals(1, sent);
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
		download(request("DOWNLOAD", "FROM_URI", URI));
		File file = new File(service.getFilePath(URI));

		service.onStartCommand(request("DELETE", "FROM_URI", URI), 0, ++startId);
		runUntil(received("DELETED"));

		assertFalse(file.exists());
		assertFalse(service.isReady(URI));
		// The entry survives the delete and returns to READY instead of being removed.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(URI).state);
	}

	@Test
	public void unreachableUriGivesError() throws Exception {
		// Nothing listens on port 1 here, so the connection fails and the download ends in ERROR.
		String uri = "http://localhost:1/" + FILE;
		download(request("DOWNLOAD", "FROM_URI", uri));

		Intent error = last("ERROR");
		assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
		assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
		assertFalse(service.isReady(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		// the live stream never ends by itself
		String uri = "http://localhost:" + PORT + "/stream";
		service.onStartCommand(request("DOWNLOAD", "FROM_URI", uri), 0, ++startId);
		// Waiting for DOWNLOADING makes the cancel hit a download that is already running.
		runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);

		// Called directly on the service rather than through an intent.
		service.cancelDownload(uri);
		runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);

		File file = new File(service.getFilePath(uri));
		assertFalse(file.exists());
		// The .part name is checked too, so neither a finished nor a partial file remains.
		assertFalse(new File(file.getPath() + ".part").exists());
		assertTrue(shadowOf(service).isForegroundStopped());
		Service downloader = started.get(FileDownloader.class.getName());
		// The FileDownloader instance that pump created must eventually stop itself.
		runUntil(() -> shadowOf(downloader).isStoppedBySelf());
	}
}
