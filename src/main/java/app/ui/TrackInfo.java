package app.ui;

public final class TrackInfo
{
	public final c.z0_2 track;
	public final int index;
	public final int channels;
	public final String language;

	public TrackInfo(c.z0_2 track, int index)
	{
		this.track = track;
		this.index = index;
		this.channels = track.b.c_3;
		String language = track.b.d_3[index].d_3;
		// A missing language becomes "und", the ISO 639 code for undetermined.
		this.language = language == null ? "und" : language;
	}
}
