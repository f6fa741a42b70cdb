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

  // Content view twice as wide as the screen: only a view wider than the screen asks for more columns.
  private RecyclerView show(ColumnGridLayoutManager manager) {
    RecyclerView view = new RecyclerView(activity);
    view.setLayoutManager(manager);
    activity.setContentView(view, new ViewGroup.LayoutParams(2 * screen, 600));
    return view;
  }

  @Test
  public void normalScreenKeepsInitialCount() {
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    show(manager);
    shadowOf(getMainLooper()).idle();
    assertEquals(3, manager.getSpanCount());
  }

  @Test
  @Config(qualifiers = "large-port-mdpi")
  public void largeScreenTakesClosestItemWidthOnceLaidOut() {
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    RecyclerView view = show(manager);
    assertEquals(3, manager.getSpanCount());
    shadowOf(getMainLooper()).idle();
    int width = view.getWidth(), target = screen / 3, best = 1;
    for (int n = 2; n < 100; n++) {
      if (Math.abs(width / n - target) < Math.abs(width / best - target)) best = n;
    }
    assertNotEquals(3, best);
    assertEquals(best, manager.getSpanCount());
  }

  @Test
  @Config(qualifiers = "large-port-mdpi")
  public void detachedBeforeLayoutIgnoresTheView() {
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    RecyclerView view = show(manager);
    ((ViewGroup) view.getParent()).removeView(view);
    view.layout(0, 0, 2 * screen, 600);
    shadowOf(getMainLooper()).idle();
    assertEquals(3, manager.getSpanCount());
  }
}
