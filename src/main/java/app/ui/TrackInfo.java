/*
 * Holds one track of a media3 track group together with its index, the group's track type and the
 * track's language.
 */
package app.ui;

import androidx.media3.common.Tracks;

public final class TrackInfo
{
	public final Tracks.Group track;
	public final int index;
	public final int type;
	public final String language;

	public TrackInfo(Tracks.Group track, int index)
	{
		this.track = track;
		this.index = index;
		this.type = track.getType();
		String language = track.getTrackFormat(index).language;
		// A missing language becomes "und", the ISO 639 code for undetermined, so the field is
		// never null.
		this.language = language == null ? "und" : language;
	}
}
