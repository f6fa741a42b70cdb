package com.selvolin.dev1;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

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
     * Reads the tags of the track at path in the background, then on the main thread hands them to
     * listener, or runs onFailure when the file or its tags cannot be read.
     */
    static void readInBackground(String path, final TrackInfoListener listener, final Runnable onFailure)
    {
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
        // so listener and onFailure always run on the main thread.
        new AsyncTask<String, Void, TrackInfo>()
        {
            @Override
            protected TrackInfo doInBackground(String... paths)
            {
                try
                {
                    return read(paths[0]);
                }
                catch (RuntimeException | IOException e)
                {
                    // Any read failure, including the IllegalArgumentException for a bad path,
                    // becomes null here rather than escaping the worker thread, and so ends in
                    // onFailure.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info)
            {
                // Only a non-null TrackInfo ever reaches the listener.
                if (info != null)
                {
                    listener.onTrackInfo(info);
                }
                else
                {
                    onFailure.run();
                }
            }
        }.execute(path);
    }

    /**
     * Reads the tags of the track at path. Slow: call it off the main thread. Throws a
     * RuntimeException (IllegalArgumentException for a bad path) when the file cannot be read.
     */
    private static TrackInfo read(String path) throws IOException
    {
        // try-with-resources releases the retriever on every exit, also when setDataSource throws;
        // its close() can throw IOException, which is why read declares it.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
        {
            retriever.setDataSource(path);
            // extractMetadata returns null for a tag the file lacks, so any of the three fields
            // may be null.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        }
    }
}
