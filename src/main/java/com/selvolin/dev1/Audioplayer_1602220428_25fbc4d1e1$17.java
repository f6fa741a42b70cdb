package com.selvolin.dev1;

final class Audioplayer_1602220428_25fbc4d1e1$17
    implements TrackInfoListener
{
    final /* synthetic */ Audioplayer_1602220428_25fbc4d1e1 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1602220428_25fbc4d1e1$17(Audioplayer_1602220428_25fbc4d1e1 outer, AudioItem item)
    {
        this$0 = outer;
        val$item = item;
    }

    /**
     * Fills the info fields from the track info and shows dialog 2 in place of dialog 3. When
     * trackInfo is null, artist, album and genre become empty strings rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1602220428_25fbc4d1e1.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        }
        else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$item.location;
        Audioplayer_1602220428_25fbc4d1e1.access$5100(this$0);
        // The flag is set before dialog 2 is shown, so the code that builds the dialog sees it as
        // shown.
        this$0.trackInfoShown = true;
        Audioplayer_1602220428_25fbc4d1e1.access$5500(this$0);
        this$0.showDialog(2);
    }
}
