/*
 * Runnable that removes child from parent when run; mode 1 and every other mode do the same, and
 * if child is not in parent, the parent is left unchanged.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

/** Deferred removal of a child view from its parent. */
public final class ViewRemoveTask implements Runnable {
  public final int mode;
  public final FrameLayout parent;
  public final View child;
  public ViewRemoveTask(FrameLayout p, View c, int m) { mode = m; parent = p; child = c; }
  @Override public void run() {
    switch (mode) {
      default:
        parent.removeView(child); break;
      case 1:
        parent.removeView(child); break;
    }
  }
}
