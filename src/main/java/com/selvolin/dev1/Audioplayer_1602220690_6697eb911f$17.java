package com.selvolin.dev1;

final class Audioplayer_1602220690_6697eb911f$17 implements TrackInfoListener
{
	final Audioplayer_1602220690_6697eb911f this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackOwnerTitles)
	{
		// Dialog 3 is removed before dialog 2 is shown with the track details.
		this$0.removeDialog(3);
		Audioplayer_1602220690_6697eb911f.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		if (trackOwnerTitles != null)
		{
			this$0.trackInfoArtist = trackOwnerTitles.artist;
			this$0.trackInfoAlbum = trackOwnerTitles.album;
			this$0.trackInfoGenre = trackOwnerTitles.genre;
		} else
		{
			// Without track info the fields become empty strings rather than null, so later code
			// reading them gets no nulls.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoGenre = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = item.description;
		Audioplayer_1602220690_6697eb911f.access$5100(this$0);
		// Marks the request as answered before the dialog is shown.
		this$0.boolTrackInfoRequested = true;
		Audioplayer_1602220690_6697eb911f.access$5500(this$0);
		this$0.showDialog(2);
	}

	Audioplayer_1602220690_6697eb911f$17(Audioplayer_1602220690_6697eb911f this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}
}
