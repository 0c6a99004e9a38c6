/*
 * Keeps the items, whose indices never move, and the order list, a permutation of those indices
 * that next and previous walk under SHUFFLE. currentIndex always refers to items; moveBy converts
 * it to a position in the walk, steps, applies the repeat mode at either end and converts back.
 * Whether one list replaces another depends on the id alone.
 */
package fr.lornelio.ahkamttajwid;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play order, repeat mode and playback state.
 * Under SHUFFLE the tracks follow a shuffled order of the indices; the indices themselves never
 * change, so list rows and saved indices stay valid.
 */
final class Playlist {
	private final String id;
	private final String folder;
	private final PlaylistType type;
	private final String source;
	private final List<AudioItem> items;
	/**
	 * Filled with 0..size-1 by the constructor and only ever permuted after that; setPlayOrder
	 * leaves it untouched, so switching to SHUFFLE reuses whatever permutation it last had.
	 */
	private final List<Integer> order = new ArrayList<Integer>();
	private PlayOrder playOrder;
	private RepeatMode repeatMode;
	/**
	 * An index into items, not a position in order; -1, as PlaylistExpander.build passes, means no
	 * current track, and getCurrentItem then returns null.
	 */
	private int currentIndex;
	private PlaybackState playbackState = PlaybackState.Stopped;

	Playlist(String id, String folder, PlaylistType type, PlayOrder playOrder, RepeatMode repeatMode,
			String source, List<AudioItem> items, int currentIndex) {
		this.id = id;
		this.folder = folder;
		this.type = type;
		this.playOrder = playOrder;
		this.repeatMode = repeatMode;
		this.source = source;
		this.items = items;
		this.currentIndex = currentIndex;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		if (playOrder == PlayOrder.SHUFFLE) {
			shuffle();
		}
	}

	/** True when the track types name an entry of the playlist kind, which the manager expands */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter of the two arrays; an unknown type name makes TrackType.valueOf
		// throw IllegalArgumentException.
		for (int i = 0; (i < types.length) && (i < files.length); i++) {
			if (TrackType.valueOf(types[i]) == TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	String getId() {
		return id;
	}

	String getFolder() {
		return folder;
	}

	PlaylistType getType() {
		return type;
	}

	/** Class name of the screen the playlist belongs to */
	String getSource() {
		return source;
	}

	List<AudioItem> getItems() {
		return items;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return currentIndex == index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Every stored URI must be non-null, since equals is called on it; a null argument
			// matches nothing and gives -1.
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same list: the same id, whatever the object */
	boolean isSameAs(Playlist other) {
		return (other != null) && id.equals(other.id);
	}

	/** The very same object */
	boolean matches(Object other) {
		return this == other;
	}

	/** The service's list replaces the screen's when it is the same list, as it holds the playback state */
	boolean shouldReplaceWith(Playlist other) {
		return isSameAs(other);
	}

	boolean hasSameOrder(Playlist other) {
		return (other != null) && order.equals(other.order);
	}

	void shuffle() {
		Collections.shuffle(order);
	}

	PlayOrder getPlayOrder() {
		return playOrder;
	}

	void setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	void setPlaybackState(PlaybackState playbackState) {
		this.playbackState = playbackState;
	}

	/**
	 * Moves to the next track of the play order. A completed track plays again under ONE_TRACK;
	 * past the last track the list wraps under ALL_TRACKS and otherwise stays, returning false.
	 */
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a natural end repeats the track; with any other reason ONE_TRACK still advances,
		// and an invalid current index falls through to moveBy.
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return true;
		}
		return moveBy(1);
	}

	/** Moves to the previous track of the play order; wraps only under ALL_TRACKS */
	boolean previous() {
		return !items.isEmpty() && moveBy(-1);
	}

	private boolean moveBy(int step) {
		// Under SHUFFLE the current index is looked up in order to find its position: with order
		// [2, 0, 1] and currentIndex 0 the position is 1, so next moves to position 2 and
		// currentIndex becomes 1.
		int position = (playOrder == PlayOrder.SHUFFLE) ? order.indexOf(currentIndex) : currentIndex;
		if (position < 0) {
			// No current track: next starts at the first position and previous at the last, e.g.
			// with size 3, -1+1 gives 0 and 3-1 gives 2.
			position = (step > 0) ? -1 : items.size();
		}
		position += step;
		if ((position < 0) || (position >= items.size())) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Under ALL_TRACKS stepping past an end wraps, so position 3 of 3 becomes 0 and -1
			// becomes 2; otherwise currentIndex is left unchanged and false is returned.
			position = (position < 0) ? items.size() - 1 : 0;
		}
		currentIndex = (playOrder == PlayOrder.SHUFFLE) ? order.get(position) : position;
		return true;
	}
}
