package com.selvolin.dev1;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Loads the ItemInfo of the file whose path is given to execute, in the background, and tells the
 * callback on the main thread: code -1 when the file is missing, -3 when no duration can be read.
 */
class ItemInfoLoader extends AsyncTask<String, Void, ItemInfo>
{
    interface Callback
    {
        void onInfoLoaded(ItemInfo info);

        void onLoadFailed(String message, int code);
    }

    private final Context context;
    private final Callback callback;
    private String path;
    private int code;

    ItemInfoLoader(Context context, Callback callback)
    {
        // Holds the application context, so a running task does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected ItemInfo doInBackground(String... paths)
    {
        // path and code are set here and read in onPostExecute. AsyncTask makes those writes
        // visible on the main thread.
        path = paths[0];
        if (!new File(path).exists())
        {
            code = -1;
            return null;
        }
        // closing the retriever can throw an IOException, hence the catch below.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
        {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null)
            {
                // A value that is not a number throws NumberFormatException. That is caught below
                // and reported as -3.
                return new ItemInfo(Long.parseLong(duration));
            }
        }
        catch (RuntimeException | IOException e)
        {
            e.printStackTrace();
        }
        code = -3;
        return null;
    }

    @Override
    protected void onPostExecute(ItemInfo info)
    {
        if (info != null)
        {
            callback.onInfoLoaded(info);
        }
        else
        {
            callback.onLoadFailed(context.getString((code == -1) ? R.string.item_file_missing : R.string.item_no_duration, path), code);
        }
    }
}
