/*
 * Collects AudioItems from parallel resource arrays or from a copied template. build then walks
 * them once, copying ordinary tracks and replacing each PLAYLIST entry with the tracks read from
 * its M3U list, and wraps the result in a Playlist with no current track. build can block on
 * network reads; cancel may be called from another thread, and the volatile flags let isPending,
 * isRunning and isCancelled report progress.
 */
package fr.lornelio.ahkamttajwid;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist from a screen's track arrays. The screens use the set* chain; the playlist
 * managers copy a template playlist with the from/with chain and expand each entry of the
 * playlist kind: an M3U list, an asset of the playlist folder or an http URL, whose entries take
 * its place (#EXTINF titles, relative names as assets of the folder, URLs as remote files).
 */
final class PlaylistExpander {
	private final Context context;
	private String id;
	private String source;
	/**
	 * Empty by default; it also becomes the playlist id when none was given, and is the asset
	 * folder an M3U list is opened from.
	 */
	private String folder = "";
	private PlaylistType type = PlaylistType.AUTOMATIC;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * running is true only inside build; done is set when build ends, however it ends, so
	 * isPending means build has not started.
	 */
	private volatile boolean running;
	private volatile boolean done;
	private volatile boolean cancelled;

	PlaylistExpander(Context context) {
		this.context = context;
	}

	PlaylistExpander(Context context, String id, String source) {
		this.context = context;
		this.id = id;
		this.source = source;
	}

	PlaylistExpander setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	PlaylistExpander from(String folder) {
		return setFolder(folder);
	}

	PlaylistExpander setType(PlaylistType type) {
		this.type = type;
		return this;
	}

	PlaylistExpander with(PlaylistType type) {
		return setType(type);
	}

	PlaylistExpander setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
		return this;
	}

	PlaylistExpander with(PlayOrder playOrder) {
		return setPlayOrder(playOrder);
	}

	PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistExpander with(RepeatMode repeatMode) {
		return setRepeatMode(repeatMode);
	}

	PlaylistExpander setActivityClassName(String source) {
		this.source = source;
		return this;
	}

	PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources resources = context.getResources();
		return withTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	/** Adds one track per index; an entry of the playlist kind is expanded by build */
	PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Indices follow files: titles, descriptions and types must be at least as long, and every
		// type must name a TrackType constant.
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
		}
		return this;
	}

	/** The playlist, or null when cancelled or an M3U list could not be read */
	Playlist build() {
		running = true;
		try {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (AudioItem item : items) {
				// Checked before each entry, so a cancel between entries stops without reading any
				// further list.
				if (cancelled) {
					return null;
				}
				if (item.getType() == TrackType.PLAYLIST) {
					readM3u(item, tracks);
				}
				else {
					tracks.add(item);
				}
			}
			// The id falls back to the folder, and -1 leaves the new playlist with no current
			// track; a cancel during the last list still gives null.
			return cancelled ? null : new Playlist((id != null) ? id : folder, folder, type, playOrder, repeatMode, source, tracks, -1);
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			running = false;
			done = true;
		}
	}

	private void readM3u(AudioItem entry, List<AudioItem> tracks) throws IOException {
		String uri = entry.getUri();
		// The list comes over HTTP when its URI says so and otherwise from the assets under
		// folder, e.g. folder "a" with entry "b.m3u" opens "a/b.m3u"; its bytes are read as UTF-8.
		InputStream in = uri.startsWith("http:") || uri.startsWith("https:") ?
				new URL(uri).openStream() :
				context.getAssets().open(folder + "/" + uri);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String title = null;
			String line;
			while (((line = reader.readLine()) != null) && !cancelled) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					// The title is the text after the first comma, so "#EXTINF:120,Surah" gives
					// "Surah"; with no comma indexOf gives -1 and the whole line is kept.
					title = line.substring(line.indexOf(',') + 1).trim();
				}
				else if ((line.length() > 0) && !line.startsWith("#")) {
					boolean remote = line.startsWith("http:") || line.startsWith("https:");
					tracks.add(new AudioItem(line, (title != null) ? title : line, entry.getDescription(),
							remote ? TrackType.REMOTE_FILE : TrackType.ASSET));
					// A title applies only to the next track line, which otherwise uses its own
					// path as its title.
					title = null;
				}
			}
		}
		finally {
			reader.close();
		}
	}

	void cancel() {
		cancelled = true;
	}

	boolean isCancelled() {
		return cancelled;
	}

	boolean isPending() {
		return !running && !done;
	}

	boolean isRunning() {
		return running;
	}

	boolean isExpanding() {
		return running;
	}
}
