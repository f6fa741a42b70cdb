package com.selvolin.dev1;

import android.os.Environment;

import java.io.File;

/**
 * The audio cache keeps its downloaded files on external storage.
 */
public class StorageUtils {

    static boolean isStorageAvailable() {
        // Read-only media counts as unavailable, because downloads need to write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static String getCacheDirectory() {
        // Only builds the path; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }
}
