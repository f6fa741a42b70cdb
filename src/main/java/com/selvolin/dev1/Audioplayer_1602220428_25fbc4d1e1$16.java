package com.selvolin.dev1;

/**
 * Callback for item info loading. On success it passes the item and its info to the outer
 * activity.
 */
final class Audioplayer_1602220428_25fbc4d1e1$16 implements ItemInfoLoader.Callback
{
    final /* synthetic */ Audioplayer_1602220428_25fbc4d1e1 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1602220428_25fbc4d1e1$16(Audioplayer_1602220428_25fbc4d1e1 outer, AudioItem item)
    {
        this$0 = outer;
        val$item = item;
    }

    @Override
    public final void onInfoLoaded(ItemInfo info)
    {
        Audioplayer_1602220428_25fbc4d1e1.access$3300(this$0, val$item, info);
    }

    @Override
    public final void onLoadFailed(String message, int code)
    {
        // Only codes -3 and -1 keep the failure message for display; other failure codes are
        // ignored here.
        if ((code == -3) || (code == -1))
            this$0.infoErrorMessage = message;
    }
}
