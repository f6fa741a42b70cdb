package com.selvolin.dev1;

import android.widget.Toast;

final class Audioplayer_1602220428_25fbc4d1e1$19
    implements Runnable
{
    final /* synthetic */ Audioplayer_1602220428_25fbc4d1e1 this$0;

    Audioplayer_1602220428_25fbc4d1e1$19(Audioplayer_1602220428_25fbc4d1e1 outer)
    {
        this$0 = outer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
