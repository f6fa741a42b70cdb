package com.selvolin.dev1;

import android.graphics.Bitmap;

/**
 * The decoded thumbnail image of a track.
 */
final class Thumbnail
{
    /**
     * Never null when built by ThumbnailLoader.
     */
    final Bitmap bitmap;

    Thumbnail(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }
}
