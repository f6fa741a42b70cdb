package com.selvolin.dev1;

/**
 * Receives the track info read for a track; info is null when none was read.
 */
interface TrackInfoListener
{
    /**
     * When called from readInBackground, this runs on the main thread.
     */
    void onTrackInfo(TrackInfo info);
}
