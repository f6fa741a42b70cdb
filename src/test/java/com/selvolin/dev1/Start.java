/*
 * For each launcher activity the run sets it up, drains the services it started, lays out its
 * decor view at its current size, prints visible texts and writes a PNG, using native graphics so
 * views are really drawn.
 */
package com.selvolin.dev1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on the device that Robolectric stands for (not part of the test run): each
 * launcher activity is started, the services that it starts are run, and its screen is printed
 * and drawn to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            // setup() takes the activity through create, start, resume and visible; the intent
            // names the exact class it was resolved to.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    new Intent(launcher).setClassName(info.activityInfo.packageName, name)).setup().get();
            // Runs before drawing so views that show service results have them.
            runStartedServices();
            View screen = activity.getWindow().getDecorView();
            // Measured EXACTLY at the decor view's current size and laid out at the same bounds;
            // createBitmap below throws if either size is 0.
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, screen.getWidth(), screen.getHeight());
            System.out.println("== " + name);
            printTexts(screen);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Uses the class name after its last dot, so a.b.Main gives target/screen-Main.png;
            // FileOutputStream does not create the target folder.
            String png = "target/screen-" + name.substring(name.lastIndexOf('.') + 1) + ".png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   drawn to " + png);
        }
    }

    /** Runs each service that the app started, as the device would, until none is left. */
    private static void runStartedServices() {
        Intent intent;
        // Idled first so services started by work posted during setup are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one recorded start; services started by those run here join the queue,
        // so the loop ends only when none is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // All loopers, not just main, so work queued on service worker threads finishes before
            // the next start.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View view) {
        // Only shown, non-empty TextViews print; ViewGroups are then searched depth first in child
        // order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
