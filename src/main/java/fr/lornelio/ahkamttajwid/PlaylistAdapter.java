/*
 * Adapts a Playlist to a list view: the row count and items come straight from the playlist, and
 * each row shows the item's title plus a mark that is visible only on the current index.
 * setPlaylist swaps the source and asks the list to redraw.
 */
package fr.lornelio.ahkamttajwid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's list, one row layout per screen, with a mark on the
 * current track.
 */
final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist shows as an empty list.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Recycled rows are reused as given; the title and the mark's visibility are set every
		// time, so no value from an earlier position survives.
		if (row == null) {
			row = inflater.inflate(rowLayoutId, parent, false);
		}
		((TextView)row.findViewById(R.id.row_title)).setText(playlist.getItem(position).getTitle());
		row.findViewById(R.id.current_track_mark).setVisibility(
				playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
