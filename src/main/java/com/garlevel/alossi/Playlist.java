/*
 * Holds a section's tracks as AudioItems, with a current item index, the shuffle and repeat
 * settings, and the player state that the adapter shows. Expander builds a Playlist, either at
 * once from resource arrays with addTracks or on a worker thread with expand, which downloads M3U
 * playlists; build then copies its items into a new Playlist. Loader saves a Playlist as JSON in
 * the app's private files and reads it back in two steps, read then toPlaylist. The static folders
 * map ties playlist ids to asset folders, so every later Expander of the same id gets its folder
 * back.
 */
package com.garlevel.alossi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A section's list of tracks, shared by an audio screen, its playlist manager and AudioService.
 * The current index is an item index; next() and previous() walk the play order, which is the
 * list order in SEQUENTIAL mode and the order made by shuffle() in SHUFFLE mode.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	// MANUAL is a user's Next; AUTOMATIC is the end of a track.
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	// Asset folder of each playlist id, so the manager's Expander(id, title) keeps it.
	private static final Map<String, String> folders = Collections.synchronizedMap(new HashMap<String, String>());
	private static final Random random = new Random();

	public String id;
	public String title;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public String folder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Loader never saves this, so a loaded playlist starts as Stopped; PlaylistAdapter reads it to
	 * pick the current row's icon.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * A permutation of item indexes; null until the first shuffle, and rebuilt by playOrder() once
	 * its length no longer matches the item count.
	 */
	private int[] order;
	/**
	 * -1 means no current track. setCurrentIndex, next and previous store only -1 or an index
	 * taken from the list.
	 */
	private int currentIndex = -1;

	// Types first, then files: true when an entry is a remote playlist the manager must expand.
	public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
		// Returns at the first entry whose type parses as PLAYLIST; an empty types array gives
		// false.
		for (String type : context.getResources().getStringArray(trackTypesRes))
			if (AudioItem.Type.of(type) == AudioItem.Type.PLAYLIST)
				return true;
		return false;
	}

	public static boolean logState() {
		// True only when the "Playlist" tag is loggable at DEBUG level on the device.
		return Log.isLoggable("Playlist", Log.DEBUG);
	}

	public int size() { return items.size(); }

	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() { return currentIndex; }

	public void setCurrentIndex(int index) {
		// Any other value is ignored: with three items, setCurrentIndex(5) leaves the index as it
		// was. Loader relies on this to drop a saved index that no longer fits.
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	/**
	 * The -1 check keeps the no-track state from matching any row.
	 */
	public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	public int indexOf(AudioItem item) {
		// Compares items with isSameAs and returns the first match; a null item gives -1 without
		// scanning.
		for (int i = 0; item != null && i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++)
			if (uri.equals(items.get(i).uri))
				return i;
		return -1;
	}

	// The same logical playlist: the same id.
	public boolean isSameAs(Playlist other) {
		// Two separate objects whose ids are both null never count as the same.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	// The very same object.
	public boolean isIdenticalTo(Object other) { return other == this; }

	public boolean hasSameOrder(Playlist other) {
		// In SHUFFLE mode, playOrder() may reshuffle either playlist as a side effect when its
		// order is missing or stale. Two SEQUENTIAL playlists of equal size always match.
		return other != null && (other == this || (shuffleMode == other.shuffleMode
				&& java.util.Arrays.equals(playOrder(), other.playOrder())));
	}

	// A new random play order; the current track, if any, comes first.
	public void shuffle() {
		int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++)
			newOrder[i] = i;
		// Fisher-Yates: each position i, from the end down, swaps with a random position in 0..i,
		// so every permutation is equally likely.
		for (int i = newOrder.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = t;
		}
		// Swaps the current track to the front: [2, 0, 1] with current index 1 becomes [1, 0, 2].
		// With no current track (-1) nothing matches and the order stays as shuffled.
		for (int i = 0; i < newOrder.length; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
			}
		}
		order = newOrder;
	}

	private int[] playOrder() {
		// The shuffled order is cached, and that same array is returned to callers; the sequential
		// order is a fresh 0..n-1 array on every call.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order == null || order.length != items.size())
				shuffle();
			return order;
		}
		int[] natural = new int[items.size()];
		for (int i = 0; i < natural.length; i++)
			natural[i] = i;
		return natural;
	}

	private int positionInOrder(int[] playOrder, int index) {
		// Linear search; -1 when the index is not in the order, as with no current track.
		for (int i = 0; i < playOrder.length; i++)
			if (playOrder[i] == index)
				return i;
		return -1;
	}

	// The repeat rules: the index that next(mode) moves to, or -1 when playback stops there.
	// AUTOMATIC: ONE_TRACK repeats the current track, ALL_TRACKS wraps after the last, OFF stops
	// after the last. MANUAL always moves on: it wraps after the last unless the mode is OFF.
	public int getNextIndex(AdvanceMode mode) {
		int[] playOrder = playOrder();
		if (playOrder.length == 0)
			return -1;
		int position = positionInOrder(playOrder, currentIndex);
		// Without a current track, both next and previous go to the first track of the play order.
		if (position == -1)
			return playOrder[0];
		// Example with order [0, 1, 2] and current index 2: AUTOMATIC gives -1 with OFF, 0 with
		// ALL_TRACKS and 2 with ONE_TRACK. MANUAL with ONE_TRACK skips this line and wraps to 0.
		if (mode != AdvanceMode.MANUAL && repeatMode == RepeatMode.ONE_TRACK)
			return currentIndex;
		if (position + 1 < playOrder.length)
			return playOrder[position + 1];
		return repeatMode == RepeatMode.OFF ? -1 : playOrder[0];
	}

	// The index that previous() moves to, or -1 before the first track (wraps with ALL_TRACKS).
	public int getPreviousIndex() {
		int[] playOrder = playOrder();
		if (playOrder.length == 0)
			return -1;
		int position = positionInOrder(playOrder, currentIndex);
		if (position == -1)
			return playOrder[0];
		if (position > 0)
			return playOrder[position - 1];
		// Unlike getNextIndex, ONE_TRACK does not wrap here: at the first track, only ALL_TRACKS
		// moves to the last one.
		return repeatMode == RepeatMode.ALL_TRACKS ? playOrder[playOrder.length - 1] : -1;
	}

	// Moves the current index; false (index unchanged) when there is no track to go to.
	public boolean next(AdvanceMode mode) {
		int index = getNextIndex(mode);
		if (index == -1)
			return false;
		currentIndex = index;
		return true;
	}

	public boolean previous() {
		int index = getPreviousIndex();
		if (index == -1)
			return false;
		currentIndex = index;
		return true;
	}

	/** Builds a playlist: from the four track arrays on a screen, or expanded by a manager. */
	public static class Expander {
		/**
		 * isStarted() is true only from the start of expand until the first remote fetch sets
		 * RUNNING, and DONE follows in every case. addTracks never changes the state.
		 */
		private static final int NEW = 0, STARTED = 1, RUNNING = 2, DONE = 3;

		public String path;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String id;
		public String title;
		public String creator;
		public String info;
		public String annotation;
		public String image;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile int state = NEW;
		/**
		 * volatile because cancel() and the state queries run on the main thread while expand runs
		 * on the worker.
		 */
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		public Expander(Context context) {
		}

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
			// Restores the asset folder that an earlier build() or Loader.toPlaylist() recorded
			// for this id; an unknown or null id leaves path null.
			this.path = id != null ? folders.get(id) : null;
		}

		// Adds one item per array entry, without network work.
		public Expander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// files sets the count; a shorter titles, descriptions or types array yields null for
			// the missing entries. Each call appends, so several sets of arrays can be chained.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.of(entry(types, i))));
			return this;
		}

		// Runs on the manager's worker thread: each remote playlist entry is fetched and its
		// entries become items (an M3U file: "#EXTINF:seconds,title" lines, -1 seconds for a live
		// stream, then the uri, relative to the playlist's address or absolute).
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = STARTED;
			try {
				// An IOException from any fetch ends the whole loop; the items gathered so far
				// stay, but build() then returns null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.of(entry(types, i));
					// A PLAYLIST entry is replaced by the tracks it lists. Its title is not used,
					// while its description goes to each of those tracks.
					if (type == AudioItem.Type.PLAYLIST)
						fetch(files[i], entry(descriptions, i));
					else
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
				}
			} catch (IOException e) {
				// After cancel(), the disconnect makes the blocking read throw; that exception is
				// expected and is neither logged nor counted as a failure.
				if (!cancelled) {
					Log.w("Playlist", "Expanding failed: " + e);
					failed = true;
				}
			} finally {
				// Cleared on every exit, so a later cancel() has no stale connection to
				// disconnect.
				connection = null;
				state = DONE;
			}
			return this;
		}

		private void fetch(String address, String description) throws IOException {
			URL base = new URL(address);
			HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			// Published before the cancel check. A cancel() from the main thread therefore either
			// sees this connection and disconnects it, or has already set cancelled, which the
			// check catches before getResponseCode sends the request.
			connection = conn;
			state = RUNNING;
			if (cancelled) {
				return;
			}
			try {
				// 15 seconds for connecting and 15 seconds for each read.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				// Any status other than 200 fails the whole expansion.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String entryTitle = null;
				AudioItem.Type entryType = AudioItem.Type.AUDIO;
				for (String line; !cancelled && (line = reader.readLine()) != null; ) {
					line = line.trim();
					// "#EXTINF:" is 8 characters long, so the duration starts at index 8.
					// "#EXTINF:-1,Live" gives seconds "-1", type STREAM and title "Live";
					// "#EXTINF:240" has no comma and gives AUDIO with no title.
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						String seconds = line.substring(8, comma < 0 ? line.length() : comma).trim();
						entryType = "-1".equals(seconds) ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO;
						entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A uri line takes the title and type of the #EXTINF line before it, and
						// both are then reset, so a uri without one becomes plain AUDIO with no
						// title. Blank lines and other # lines are skipped. new URL(base, line)
						// resolves a relative line against the playlist's address and keeps an
						// absolute one as it is.
						items.add(new AudioItem(new URL(base, line).toString(), entryTitle, description, entryType));
						entryTitle = null;
						entryType = AudioItem.Type.AUDIO;
					}
				}
				reader.close();
			} finally {
				conn.disconnect();
			}
		}

		private static String entry(String[] array, int index) {
			// Null for a missing array or for an index past its end, so the other arrays may be
			// shorter than files.
			return array != null && index < array.length ? array[index] : null;
		}

		// Called from the main thread while expand runs on the worker thread.
		public void cancel() {
			// Set before the disconnect, so that when the disconnect makes the worker's read
			// throw, the worker already sees a cancel.
			cancelled = true;
			// Read once into a local because the worker may set connection to null at any moment.
			HttpURLConnection conn = connection;
			if (conn != null)
				conn.disconnect();
		}

		public boolean isCancelled() { return cancelled; }

		public boolean isStarted() { return state == STARTED; }

		public boolean isRunning() { return state == RUNNING; }

		// The playlist, or null when expanding failed or was cancelled.
		public Playlist build() {
			// A failed or cancelled expansion yields no partial playlist.
			if (cancelled || failed)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.folder = path;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The items are copied into the playlist's own list; the AudioItem objects themselves
			// are shared.
			playlist.items.addAll(items);
			// Records the folder so later Expanders of the same id find it.
			if ((id != null) && (path != null))
				folders.put(id, path);
			return playlist;
		}
	}

	/** Reads and writes a playlist as JSON in the app's files, with the time it was saved. */
	public static class Loader {
		public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile: another thread cancels a read by setting CANCELLED, and read()
		 * checks for it after each 4096-character chunk.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		// When the playlist was saved, in milliseconds since the epoch.
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() { return state == LoaderState.READING; }

		public boolean isWriting() { return state == LoaderState.WRITING; }

		public boolean isCancelled() { return state == LoaderState.CANCELLED; }

		public boolean hasFailed() { return state == LoaderState.FAILED; }

		// Throws FileNotFoundException when there is no such file; stops early on a cancel.
		public void read(Context context, String filename) throws IOException {
			// Overwrites any earlier state, so a CANCELLED that was set before read() starts is
			// lost.
			state = LoaderState.READING;
			StringBuilder text = new StringBuilder();
			Reader reader;
			try {
				reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
			} catch (IOException e) {
				// A missing file arrives here as FileNotFoundException from openFileInput and is
				// rethrown after the state is marked FAILED.
				state = LoaderState.FAILED;
				throw e;
			}
			try {
				char[] buffer = new char[4096];
				for (int n; (n = reader.read(buffer)) != -1; ) {
					// A cancel returns early; the finally still closes the reader, and json keeps
					// whatever an earlier read left in it.
					if (state == LoaderState.CANCELLED)
						return;
					text.append(buffer, 0, n);
				}
			} finally {
				reader.close();
			}
			try {
				json = new JSONObject(text.toString());
				// A file without a numeric timestamp counts as bad and throws.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			// A cancel that arrives during parsing keeps the state CANCELLED, even though json has
			// been filled.
			if (state != LoaderState.CANCELLED)
				state = LoaderState.DONE;
		}

		public Playlist toPlaylist(Context context) throws IOException {
			// Works only after a read() that got as far as parsing.
			if (json == null)
				throw new FileNotFoundException("No playlist read");
			try {
				Playlist result = new Playlist();
				// Absent keys come back as null. write() never stores null values, because
				// JSONObject.put with a null value removes the key.
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.creator = json.optString("creator", null);
				result.info = json.optString("info", null);
				result.annotation = json.optString("annotation", null);
				result.image = json.optString("image", null);
				result.folder = json.optString("folder", null);
				// An unknown mode name makes valueOf throw IllegalArgumentException, which becomes
				// an IOException below. A missing tracks array or a track without a uri also
				// becomes that IOException.
				result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.Type.of(track.optString("type", null)));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					result.items.add(item);
				}
				// setCurrentIndex ignores a saved index that is out of range, so the current index
				// then stays -1.
				result.setCurrentIndex(json.optInt("currentIndex", -1));
				if ((result.id != null) && (result.folder != null))
					folders.put(result.id, result.folder);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist", e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			// Works only on a Loader built with a playlist.
			state = LoaderState.WRITING;
			try {
				JSONObject root = new JSONObject();
				// Stamped at save time; read() requires this key.
				root.put("timestamp", System.currentTimeMillis());
				root.put("id", playlist.id);
				root.put("title", playlist.title);
				root.put("creator", playlist.creator);
				root.put("info", playlist.info);
				root.put("annotation", playlist.annotation);
				root.put("image", playlist.image);
				root.put("folder", playlist.folder);
				root.put("shuffleMode", playlist.shuffleMode.name());
				root.put("repeatMode", playlist.repeatMode.name());
				root.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					// The type is stored by name and read back through AudioItem.Type.of.
					track.put("type", item.type.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				root.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(root.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}
	}
}
