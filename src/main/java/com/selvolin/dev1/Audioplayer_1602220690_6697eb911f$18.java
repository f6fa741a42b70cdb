package com.selvolin.dev1;

final class Audioplayer_1602220690_6697eb911f$18
	implements Runnable
{
	final Audioplayer_1602220690_6697eb911f this$0;
	final AudioItem item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1602220690_6697eb911f.access$5300(this$0);
		Audioplayer_1602220690_6697eb911f.access$5500(this$0);
		// Fallback with the same result as a track info callback that got no data: item title and
		// description only, the other fields empty.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = item.description;
		Audioplayer_1602220690_6697eb911f.access$5100(this$0);
		this$0.boolTrackInfoRequested = true;
		this$0.showDialog(2);
	}

	Audioplayer_1602220690_6697eb911f$18(Audioplayer_1602220690_6697eb911f this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}
}
