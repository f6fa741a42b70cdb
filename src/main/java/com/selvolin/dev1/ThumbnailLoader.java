package com.selvolin.dev1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes, in the background, the thumbnail of the track whose path is given to execute: the
 * image file beside it with the extension .jpg. Tells the listener on the main thread; result -1
 * when the image file is missing, -3 when it cannot be decoded.
 */
class ThumbnailLoader extends AsyncTask<String, Void, Bitmap>
{
    interface Listener
    {
        void onThumbnailLoaded(Thumbnail thumbnail);

        void onThumbnailResult(String filename, int result);
    }

    private final Listener listener;
    private String path;
    private int result;

    ThumbnailLoader(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... trackPaths)
    {
        String trackPath = trackPaths[0];
        int dot = trackPath.lastIndexOf('.');
        // The extension is stripped only if its dot is in the file name: "/music/song.mp3" gives
        // "/music/song.jpg", while "/a.b/track" gives "/a.b/track.jpg".
        path = ((dot > trackPath.lastIndexOf('/')) ? trackPath.substring(0, dot) : trackPath) + ".jpg";
        if (!new File(path).exists())
        {
            result = -1;
            return null;
        }
        Bitmap bitmap = null;
        try (FileInputStream in = new FileInputStream(path))
        {
            // Undecodable data returns null and is reported as -3.
            bitmap = BitmapFactory.decodeStream(in);
        }
        catch (IOException e)
        {
            // An IOException before decoding leaves bitmap null, so it is also reported as -3.
            e.printStackTrace();
        }
        if (bitmap == null)
        {
            result = -3;
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            listener.onThumbnailLoaded(new Thumbnail(bitmap));
        }
        else
        {
            // path is the .jpg path that was tried, not the track path.
            listener.onThumbnailResult(path, result);
        }
    }
}
