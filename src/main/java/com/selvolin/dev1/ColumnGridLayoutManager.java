package com.selvolin.dev1;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose column count adapts on large screens to the RecyclerView's measured width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Last span count set through setSpanCount; used as the starting point for recomputing.
   */
  protected int spanCount;

  protected WeakReference<RecyclerView> viewRef;

  /** Registered while the view waits for its first layout, so that a detach can remove it. */
  protected LayoutListener layoutListener;

  public ColumnGridLayoutManager(Context context, int initialColumnCount) {
    super(context, initialColumnCount);
    viewRef = new WeakReference<RecyclerView>(null);
  }

  protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public LayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      // The listener removes itself on its first call, so the span is recomputed once per
      // registration.
      ViewTreeObserver obs = recyclerView.getViewTreeObserver();

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        obs.removeGlobalOnLayoutListener(this);
      } else {
        obs.removeOnGlobalLayoutListener(this);
      }
      setSpanCount(computeSpanCount(spanCount));
    }
  }

  protected final int computeSpanCount(int initialSpanCount) {
    RecyclerView rv = viewRef.get();
    if (rv == null) return initialSpanCount;
    // Before the first layout the width is 0; the count is recomputed once a layout has happened
    // and the initial count is used until then.
    if (rv.getWidth() == 0) {
      ViewTreeObserver vto = rv.getViewTreeObserver();
      vto.addOnGlobalLayoutListener(layoutListener = new LayoutListener(rv));
      return initialSpanCount;
    }
    Context context = rv.getContext();
    if (DisplayUtils.isLargeScreen(context)) {
      // Target item width is the full screen width split into the initial span count. For example,
      // a 1200 px screen with 3 spans gives 400 px.
      final int desiredItemPixelWidth = DisplayUtils.getScreenWidthPixels(context) / initialSpanCount;
      int minDiff = Integer.MAX_VALUE;
      int minDiffSpanCount = initialSpanCount;
      int oldDiff = Integer.MAX_VALUE;
      // Tries 1 up to initialSpanCount + 8 spans and keeps the count whose average item width is
      // closest to the target. For a 1000 px view with a 400 px target, 3 spans give a diff of 67
      // and 2 spans a diff of 100; the loop stops once the diff starts growing.
      for (int i = 0; i < initialSpanCount + 8; i++) {
        int newSpanCount = 1 + i;
        int avgItemWidth = rv.getWidth() / newSpanCount;
        int avgItemWidthDiff = Math.abs(avgItemWidth - desiredItemPixelWidth);
        if (avgItemWidthDiff < minDiff) {
          minDiff = avgItemWidthDiff;
          minDiffSpanCount = newSpanCount;
        } else if (avgItemWidthDiff > oldDiff) {
          // Early break: the difference to the desired width has started growing again
          break;
        }
        oldDiff = avgItemWidthDiff;
      }
      return minDiffSpanCount;
    } else {
      return initialSpanCount;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Held weakly so that the layout manager does not keep a detached view alive.
    viewRef = new WeakReference<RecyclerView>(view);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    if (layoutListener != null) {
      view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
      layoutListener = null;
    }
    viewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }
}
