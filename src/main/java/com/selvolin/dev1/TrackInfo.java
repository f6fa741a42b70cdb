package com.selvolin.dev1;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Artist, album and genre of a track, as read from its tags.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of the track at path. Slow: call it off the main thread. Throws a
     * RuntimeException (IllegalArgumentException for a bad path) when the file cannot be read.
     */
    static TrackInfo read(String path) throws IOException
    {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
        {
            retriever.setDataSource(path);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        }
    }
}
