/*
 * Stand-in for the support library's ContextCompat, whose startForegroundService is not served in
 * any support-library version on Maven Central. A small replacement with the one member this app
 * calls, handing on to the framework.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }
}
