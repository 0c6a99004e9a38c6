/*
 * The constructor turns a Playlist into a JSONObject, write saves it to a private app file, read
 * loads one back, and toPlaylist rebuilds a Playlist. write needs json, so an empty store must
 * read before it can write. state records the running operation and is polled through isCancelled
 * inside read, letting another thread stop it.
 */
package fr.lornelio.ahkamttajwid;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in an app file, with its save time in "timestamp". A manager sets
 * state to CANCELLED to cancel a running read or write.
 */
final class PlaylistStore {
	/**
	 * Volatile because a manager sets CANCELLED from another thread while read or write runs.
	 */
	volatile StoreState state = StoreState.IDLE;
	/**
	 * Milliseconds from System.currentTimeMillis at write; it is also saved under "timestamp" in
	 * the file, and read takes it back from there.
	 */
	long timestamp;
	private JSONObject json;

	PlaylistStore() {
	}

	PlaylistStore(Playlist playlist) {
		try {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.getItems()) {
				// putOpt skips a null artist, album or year, and toPlaylist reads a missing one
				// back as null through optString.
				items.put(new JSONObject()
					.put("uri", item.getUri())
					.put("title", item.getTitle())
					.put("description", item.getDescription())
					.put("type", item.getType().name())
					.putOpt("artist", item.getArtist())
					.putOpt("album", item.getAlbum())
					.putOpt("year", item.getYear()));
			}
			json = new JSONObject()
				.put("id", playlist.getId())
				.put("folder", playlist.getFolder())
				.put("type", playlist.getType().name())
				.put("playOrder", playlist.getPlayOrder().name())
				.put("repeatMode", playlist.getRepeatMode().name())
				.put("activityClassName", playlist.getSource())
				.put("currentIndex", playlist.getCurrentIndex())
				.put("items", items);
		}
		catch (JSONException e) {
			// The JSONException is rethrown unchecked, so the constructor declares no exception.
			throw new IllegalArgumentException(e);
		}
	}

	/** Reads the file; FileNotFoundException when it is absent, IOException when it is unreadable */
	void read(Context context, String filename) throws IOException {
		state = StoreState.READING;
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// Reading stops early once cancelled; json and timestamp then keep their old values
			// and state stays CANCELLED.
			while (((count = in.read(buffer)) != -1) && !isCancelled()) {
				bytes.write(buffer, 0, count);
			}
			if (!isCancelled()) {
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a numeric timestamp counts as malformed: the JSONException sets
				// state to FAILED and is rethrown as an IOException.
				timestamp = json.getLong("timestamp");
				state = StoreState.DONE;
			}
		}
		catch (JSONException e) {
			state = StoreState.FAILED;
			throw new IOException(e);
		}
		finally {
			in.close();
		}
	}

	void write(Context context, String filename) throws IOException {
		state = StoreState.WRITING;
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			timestamp = System.currentTimeMillis();
			out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
			// A cancel during the write leaves state at CANCELLED instead of DONE.
			if (!isCancelled()) {
				state = StoreState.DONE;
			}
		}
		catch (JSONException e) {
			state = StoreState.FAILED;
			throw new IOException(e);
		}
		finally {
			out.close();
		}
	}

	Playlist toPlaylist(Context context) {
		try {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				items.add(new AudioItem(item.getString("uri"), item.getString("title"), item.getString("description"),
						TrackType.valueOf(item.getString("type")), item.optString("artist", null),
						item.optString("album", null), item.optString("year", null)));
			}
			// A missing key or a wrong value type marks the store FAILED and returns null, while
			// an unknown enum name throws IllegalArgumentException instead.
			return new Playlist(json.getString("id"), json.getString("folder"),
					PlaylistType.valueOf(json.getString("type")), PlayOrder.valueOf(json.getString("playOrder")),
					RepeatMode.valueOf(json.getString("repeatMode")), json.getString("activityClassName"),
					items, json.getInt("currentIndex"));
		}
		catch (JSONException e) {
			state = StoreState.FAILED;
			return null;
		}
	}

	boolean isReading() {
		return state == StoreState.READING;
	}

	boolean isWriting() {
		return state == StoreState.WRITING;
	}

	boolean isCancelled() {
		return state == StoreState.CANCELLED;
	}

	boolean hasFailed() {
		return state == StoreState.FAILED;
	}
}
