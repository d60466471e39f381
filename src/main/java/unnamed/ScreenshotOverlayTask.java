/*
 * Builds a full-screen black overlay with a SwipePagerLayout holding one ZoomImageView per
 * screenshot, a page-counter pill and a close button. It adds the overlay to the activity's
 * rootFrame with a fade-and-grow entry. It does nothing unless rootFrame exists and contentFrame
 * is empty, and storing the overlay in contentFrame marks it as open. After the first text is set
 * here, a PageChangeListener keeps the counter current.
 */
package unnamed;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

/** Full-screen screenshot pager overlay with a page counter and a close button.
 * startIndex is 1-based. */
public final class ScreenshotOverlayTask implements Runnable {
  public final MainActivity activity;
  public final String galleryId;
  public final int shotCount;
  public final int startIndex;
  public ScreenshotOverlayTask(MainActivity activity, String galleryId, int shotCount, int startIndex) { this.activity = activity; this.galleryId = galleryId; this.shotCount = shotCount; this.startIndex = startIndex; }
  @Override public void run() {
    // Because contentFrame is set further down, running this again while the overlay is shown does
    // nothing.
    if (activity.rootFrame != null && activity.contentFrame == null) {
      final FrameLayout overlay = new FrameLayout(activity);
      overlay.setBackgroundColor(Color.BLACK);
      // Clickable so that touches on the black background do not reach the views underneath.
      overlay.setClickable(true);
      final SwipePagerLayout pager = new SwipePagerLayout(activity);
      final int imageWidth = activity.screenWidth();
      for (int i = 1; i <= shotCount; i++) {
        final ZoomImageView page = new ZoomImageView(activity);
        page.setContentDescription(activity.getString(R.string.shot_n, i, shotCount));
        // Pages are requested as "shot1", "shot2" and so on, each at screen width, which becomes
        // part of its cache key.
        ImageLoader.loadImage(activity, "shot" + i, galleryId, activity.getToken(), page, imageWidth);
        pager.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
      }
      overlay.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
      // position indicator pill (1 / N)
      final TextView counter = WidgetFactory.createTextView(activity, "", 14, 0xFFFFFFFF, true);
      counter.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      counter.setGravity(Gravity.CENTER);
      counter.setBackground(WidgetFactory.createRoundedBackground(0x26FFFFFF, WidgetFactory.dpToPx(activity, 99), 0, 0));
      counter.setPadding(WidgetFactory.dpToPx(activity, 14), WidgetFactory.dpToPx(activity, 6),
          WidgetFactory.dpToPx(activity, 14), WidgetFactory.dpToPx(activity, 6));
      FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
      // Adding bottomInset lifts the counter above the bottom inset area; the close button does
      // the same with topInset.
      counterParams.bottomMargin = activity.bottomInset + WidgetFactory.dpToPx(activity, 24);
      overlay.addView(counter, counterParams);
      pager.pageListener = new PageChangeListener(activity, counter, shotCount, pager);
      // Clamps startIndex to a valid page: with 4 shots, startIndex 1 gives page 0, 10 gives page
      // 3 and 0 gives page 0.
      pager.currentPage = Math.max(0, Math.min(startIndex - 1, Math.max(0, pager.getChildCount() - 1)));
      pager.dragOffset = 0f;
      // The drag offset is zeroed before layoutChildren so the pages are placed for the chosen
      // page with no drag applied.
      pager.layoutChildren();
      // Shows the clamped page. The page listener updates the text after that.
      counter.setText(WidgetFactory.formatNumber(activity, pager.currentPage + 1, 0) + " / " + WidgetFactory.formatNumber(activity, shotCount, 0));
      ImageView close = WidgetFactory.createIconButton(activity, R.drawable.ic_close, activity.getString(R.string.close), Color.WHITE);
      WidgetFactory.setClickAction(close, new NavigationTask(activity, 2)); // close button
      FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(WidgetFactory.dpToPx(activity, 48), WidgetFactory.dpToPx(activity, 48), Gravity.TOP|Gravity.END);
      closeParams.topMargin = activity.topInset + WidgetFactory.dpToPx(activity, 8); closeParams.setMarginEnd(WidgetFactory.dpToPx(activity, 12));
      overlay.addView(close, closeParams);
      activity.rootFrame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
      // contentFrame is set before updateBackCallback so the back-callback update sees the overlay
      // as open.
      activity.contentFrame = overlay;
      // The overlay starts transparent at 94% scale and grows to full size over 240ms.
      overlay.setAlpha(0f); overlay.setScaleX(0.94f); overlay.setScaleY(0.94f);
      overlay.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(240).setInterpolator(new DecelerateInterpolator(2f)).start();
      activity.updateBackCallback();
    }
  }
}
