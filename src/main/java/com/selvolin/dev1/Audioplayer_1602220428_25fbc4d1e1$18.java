package com.selvolin.dev1;

final class Audioplayer_1602220428_25fbc4d1e1$18
    implements Runnable
{
    final /* synthetic */ Audioplayer_1602220428_25fbc4d1e1 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1602220428_25fbc4d1e1$18(Audioplayer_1602220428_25fbc4d1e1 outer, AudioItem item)
    {
        this$0 = outer;
        val$item = item;
    }

    /**
     * Shows dialog 2 with only the title and location, leaving the other fields empty. It follows
     * the same steps as $17, but access$5500 runs before the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1602220428_25fbc4d1e1.access$5300(this$0);
        Audioplayer_1602220428_25fbc4d1e1.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$item.location;
        Audioplayer_1602220428_25fbc4d1e1.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
