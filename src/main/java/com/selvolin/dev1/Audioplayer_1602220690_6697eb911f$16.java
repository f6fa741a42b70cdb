package com.selvolin.dev1;

final class Audioplayer_1602220690_6697eb911f$16 implements ThumbnailLoader.Listener
{
	final com.selvolin.dev1.Audioplayer_1602220690_6697eb911f this$0;
	final AudioItem item;

	@Override
	public final void onThumbnailLoaded(Thumbnail thumbnail)
	{
		Audioplayer_1602220690_6697eb911f.access$3300(this$0, item, thumbnail);
	}

	@Override
	public final void onThumbnailResult(String filename, int result)
	{
		// Only result codes -3 and -1 record the filename; every other result is ignored.
		switch (result)
		{
			default:
				break;

			case -3: 
			case -1: 
				// Stores the filename on the outer activity for later use.
				this$0.thumbnailFilename = filename;
				break;
		}
	}

	Audioplayer_1602220690_6697eb911f$16(com.selvolin.dev1.Audioplayer_1602220690_6697eb911f this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}
}
