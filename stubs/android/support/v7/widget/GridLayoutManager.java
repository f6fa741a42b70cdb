/*
 * Stand-in for the support library's GridLayoutManager, which is not served in any support-library
 * version on Maven Central. A small replacement with only the members this app calls: the span
 * count, which the constructor sets through setSpanCount.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

  private int spanCount;

  public GridLayoutManager(Context context, int spanCount) {
    setSpanCount(spanCount);
  }

  /**
   * Takes any count. The support class throws below 1.
   */
  public void setSpanCount(int spanCount) {
    this.spanCount = spanCount;
  }

  public int getSpanCount() {
    return spanCount;
  }
}
