/*
 * Stand-in for the support library's RecyclerView, which is not served in any support-library
 * version on Maven Central. A small replacement with only the members this app calls: a ViewGroup
 * that holds a LayoutManager and hands its own attach and detach on to it.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

  private final Recycler recycler = new Recycler();
  private LayoutManager layout;

  public RecyclerView(Context context) {
    super(context);
  }

  public void setLayoutManager(LayoutManager layout) {
    this.layout = layout;
  }

  public LayoutManager getLayoutManager() {
    return layout;
  }

  /**
   * Empty here, so no children are laid out, unlike the support RecyclerView.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (layout != null) layout.onAttachedToWindow(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (layout != null) layout.onDetachedFromWindow(this, recycler);
  }

  public abstract static class LayoutManager {

    public void onAttachedToWindow(RecyclerView view) {
    }

    public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
    }
  }

  public final class Recycler {
  }
}
