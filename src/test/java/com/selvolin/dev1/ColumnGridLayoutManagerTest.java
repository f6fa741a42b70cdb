/*
 * Tests when the grid layout manager changes its column count. On a normal screen the initial
 * count stays. On a large screen, once laid out, it takes the count whose column width comes
 * closest to a third of the screen width. A view taken out of its parent before layout keeps the
 * initial count.
 */
package com.selvolin.dev1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
  private Activity activity;
  private int screen;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    screen = activity.getResources().getDisplayMetrics().widthPixels;
  }

  /**
   * Shows the view in the activity at the given width and a height of 600 pixels.
   */
  private RecyclerView show(ColumnGridLayoutManager manager, int width) {
    RecyclerView view = new RecyclerView(activity);
    view.setLayoutManager(manager);
    activity.setContentView(view, new ViewGroup.LayoutParams(width, 600));
    return view;
  }

  @Test
  public void normalScreenKeepsInitialCount() {
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    show(manager, 2 * screen);
    shadowOf(getMainLooper()).idle();
    assertEquals(3, manager.getSpanCount());
  }

  @Test
  @Config(qualifiers = "large-port-mdpi")
  public void largeScreenTakesClosestItemWidthOnceLaidOut() {
    // Wider and narrower than the screen: more and fewer columns than the initial count.
    for (int viewWidth : new int[] {2 * screen, 2 * screen / 3}) {
      ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
      RecyclerView view = show(manager, viewWidth);
      // Before the looper runs a layout pass, the initial count is still in place.
      assertEquals(3, manager.getSpanCount());
      shadowOf(getMainLooper()).idle();
      // Picks the n from 1 to 99 whose width / n is closest to screen / 3, keeping the smaller n
      // on ties. For a width of 2 * screen that gives 6, and for 2 * screen / 3 it gives 2.
      int width = view.getWidth(), target = screen / 3, best = 1;
      for (int n = 2; n < 100; n++) {
        if (Math.abs(width / n - target) < Math.abs(width / best - target)) best = n;
      }
      // Guards that each case really changes the count away from 3.
      assertNotEquals(3, best);
      assertEquals(best, manager.getSpanCount());
    }
  }

  @Test
  @Config(qualifiers = "large-port-mdpi")
  public void detachedBeforeLayoutIgnoresTheView() {
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    RecyclerView view = show(manager, 2 * screen);
    ((ViewGroup) view.getParent()).removeView(view);
    view.layout(0, 0, 2 * screen, 600);
    shadowOf(getMainLooper()).idle();
    assertEquals(3, manager.getSpanCount());
  }
}
