package com.selvolin.dev1;

/**
 * What ItemInfoLoader reads about an item: its duration in milliseconds.
 */
final class ItemInfo
{
    /**
     * Duration in milliseconds, parsed from the file's metadata.
     */
    final long duration;

    ItemInfo(long duration)
    {
        this.duration = duration;
    }
}
