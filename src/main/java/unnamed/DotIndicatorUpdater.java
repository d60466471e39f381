/*
 * Serves two unrelated callbacks, and the three Object fields change meaning with the method
 * called. For page changes they hold the activity, the dot container and a one-slot ClipDrawable
 * array. For downloads they hold the item, a one-slot last-notify time and the callback. Each
 * constructed instance must be used only through the method whose casts match what it was given.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.syvirix.app.MainActivity;


public final class DotIndicatorUpdater implements PageChangeListener2 {
   public final Object activity;
   public final Object container;
   public final Object activeDrawables;

   public DotIndicatorUpdater(Object activity, Object container, Object activeDrawables) {
      this.activity = activity;
      this.container = container;
      this.activeDrawables = activeDrawables;
   }

   @Override
   public void onPageSelected(int page) {
      // Records the selected page on the activity, then restyles and resizes every dot so only the
      // one at that index is shown as active.
      MainActivity activity = (MainActivity)this.activity;
      LinearLayout container = (LinearLayout)this.container;
      ClipDrawable[] active = (ClipDrawable[])this.activeDrawables;
      activity.heroIndex = page;

      for(int i = 0; i < container.getChildCount(); ++i) {
         View dot = container.getChildAt(i);
         boolean current = i == page;
         // The active dot is a layer pair: a translucent base track under a clipped fill, and the
         // fill is kept in active[0] so other code can change its level.
         if (current) {
            float r = WidgetFactory.dpToPx(activity, 99.0F);
            GradientDrawable track = WidgetFactory.createRoundedBackground(-871100, r, 0, 0);
            // Level 10000 shows the clip layer in full.
            // active[0] is replaced with this layer on each selection.
            active[0] = new ClipDrawable(track, Gravity.START, ClipDrawable.HORIZONTAL);
            active[0].setLevel(10000);
            Drawable[] layers = new Drawable[]{WidgetFactory.createRoundedBackground(1090519039, r, 0, 0), active[0]};
            dot.setBackground(new LayerDrawable(layers));
         } else {
            dot.setBackground(WidgetFactory.createRoundedBackground(1090519039, WidgetFactory.dpToPx(activity, 99.0F), 0, 0));
         }

         // Active dots are 20dp wide and inactive ones 4dp, and every dot after the first gets a
         // 6dp start margin.
         int targetW = WidgetFactory.dpToPx(activity, current ? 20.0F : 4.0F);
         LinearLayout.LayoutParams lp = dot.getLayoutParams() instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams)dot.getLayoutParams() : new LinearLayout.LayoutParams(targetW, WidgetFactory.dpToPx(activity, 4.0F));
         lp.setMarginStart(WidgetFactory.dpToPx(activity, i == 0 ? 0.0F : 6.0F));
         // A dot with no layout params, or with params of another type, starts at targetW, so it
         // is sized at once rather than animated.
         int startW = dot.getLayoutParams() == null ? targetW : lp.width;
         // The running width animator is kept in the view tag so a later selection can cancel it
         // before starting a new one.
         if (dot.getTag() instanceof ValueAnimator) {
            ((ValueAnimator)dot.getTag()).cancel();
         }

         // The width animates only when it actually changes, animators are enabled and the dot has
         // been laid out; otherwise the final width is applied at once.
         if (startW != targetW && ValueAnimator.areAnimatorsEnabled() && dot.isLaidOut()) {
            ValueAnimator va = ValueAnimator.ofInt(new int[]{startW, targetW}).setDuration(260L);
            va.setInterpolator(new DecelerateInterpolator(1.6F));
            va.addUpdateListener(new AnimationUpdateHandler(lp, dot, 0));
            dot.setTag(va);
            va.start();
         } else {
            lp.width = targetW;
            dot.setLayoutParams(lp);
         }
      }

   }

   /**
    * Stores every byte count on the item but throttles callbacks to one per 300ms, using
    * lastNotify[0] as the shared last-notify time.
    */
   public void onProgress(long bytes) {
      DownloadItem item = (DownloadItem)this.activity;
      long[] lastNotify = (long[])this.container;
      DownloadCallback callback = (DownloadCallback)this.activeDrawables;
      item.bytesDone = bytes;
      long now = SystemClock.elapsedRealtime();
      // With last notify at 1000ms, calls at 1200 are skipped and the first call at or after 1300
      // notifies and moves the mark to that time.
      if (now - lastNotify[0] >= 300L) {
         lastNotify[0] = now;
         callback.onUpdate(item);
      }

   }
}
