package com.selvolin.dev1;

import android.widget.Toast;

final class Audioplayer_1602220690_6697eb911f$19
	implements Runnable
{
	final Audioplayer_1602220690_6697eb911f this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Closes dialog 3 and shows a long toast, the 1 being Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1602220690_6697eb911f$19(Audioplayer_1602220690_6697eb911f audioplayer_1602220690_6697eb911f)
	{
		this$0 = audioplayer_1602220690_6697eb911f;
	}
}
