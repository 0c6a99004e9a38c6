/*
 * Returns the stream_type setting as a StreamType, STREAM when it is unset; a stored name that
 * matches no constant makes valueOf throw.
 */
package fr.lornelio.ahkamttajwid;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's audio settings.
 */
final class PodcastPreferences {
	static StreamType getStreamType(Context context) {
		return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("stream_type", StreamType.STREAM.name()));
	}
}
