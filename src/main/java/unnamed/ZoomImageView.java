/*
 * Image view that supports zooming and panning by driving its own image matrix. A GestureDetector
 * sees every touch, and its listener is given this view. While zoomed, drags pan the image, and
 * each new translation is clamped so the content stays centered or covers the view edges. Zoom
 * changes are animated through a ValueAnimator that interpolates zoom and translation together.
 * Resetting returns to zoom 1 and FIT_CENTER scaling, and a size change always resets without
 * animation.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public final class ZoomImageView extends ImageView {
   public ValueAnimator zoomAnimator;
   public float baseScale;
   public float pivotX;
   public float pivotY;
   public float translateX;
   public float translateY;
   public float lastTouchX;
   public float lastTouchY;
   public boolean zoomed;
   public final Matrix imageMatrix = new Matrix();
   public float zoom = 1.0F;
   public final GestureDetector gestureDetector;

   public ZoomImageView(Context context) {
      super(context);
      this.setScaleType(ImageView.ScaleType.FIT_CENTER);
      this.gestureDetector = new GestureDetector(context, new ZoomGestureListener(this));
   }

   public final void applyMatrix() {
      // The final scale is baseScale times zoom, applied before the translation, so translateX/Y
      // are in view pixels after scaling.
      float total = this.baseScale * this.zoom;
      Matrix m = this.imageMatrix;
      m.setScale(total, total);
      m.postTranslate(this.translateX, this.translateY);
      this.setImageMatrix(m);
   }

   public final float[] clampTranslation(float tx, float ty, float scaledWidth, float scaledHeight) {
      int vw = this.getWidth();
      int vh = this.getHeight();
      float minX;
      float maxX;
      // Content narrower than the view is pinned centered: with vw=1000 and width 800, tx is fixed
      // at 100. Wider content keeps its edges inside the view: with width 1500, tx is clamped to
      // [-500, 0], so 100 becomes 0.
      if (scaledWidth <= (float)vw) {
         minX = maxX = ((float)vw - scaledWidth) / 2.0F;
      } else {
         minX = (float)vw - scaledWidth;
         maxX = 0.0F;
      }

      float minY;
      float maxY;
      if (scaledHeight <= (float)vh) {
         minY = maxY = ((float)vh - scaledHeight) / 2.0F;
      } else {
         minY = (float)vh - scaledHeight;
         maxY = 0.0F;
      }

      return new float[]{Math.max(minX, Math.min(maxX, tx)), Math.max(minY, Math.min(maxY, ty))};
   }

   public final void animateZoom(float targetZoom, float targetTx, float targetTy, UiTask onEnd) {
      ValueAnimator previous = this.zoomAnimator;
      // Any running zoom animation is cancelled first, so the new one starts from the current zoom
      // and translation.
      if (previous != null) {
         previous.cancel();
      }

      float startZoom = this.zoom;
      float startTx = this.translateX;
      float startTy = this.translateY;
      this.zoomAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
      this.zoomAnimator.setDuration(240L);
      this.zoomAnimator.setInterpolator(new DecelerateInterpolator(2.0F));
      // The update listener interpolates from the captured start values to the targets, and the
      // end listener is given onEnd.
      this.zoomAnimator.addUpdateListener(new ZoomUpdateListener(this, startZoom, targetZoom, startTx, targetTx, startTy, targetTy));
      this.zoomAnimator.addListener(new CancellableEndListener(onEnd));
      this.zoomAnimator.start();
   }

   public final void resetZoom(boolean animated) {
      // Does nothing unless zoomed, and zoomed is cleared before any animation, so touches during
      // the reset are not treated as panning.
      if (this.zoomed) {
         this.zoomed = false;
         if (animated) {
            // The animated path zooms back to 1 and moves the translation to pivotX/pivotY, with a
            // UiTask run at the end. With animators disabled, the instant path below is used
            // instead.
            if (ValueAnimator.areAnimatorsEnabled()) {
               this.animateZoom(1.0F, this.pivotX, this.pivotY, new UiTask(this, 8));
               return;
            }
         }
         ValueAnimator animator = this.zoomAnimator;
         if (animator != null) {
            animator.cancel();
         }

         this.zoom = 1.0F;
         this.setScaleType(ImageView.ScaleType.FIT_CENTER);
      }
   }

   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // The clamp bounds depend on the view size, so any size change drops back to the unzoomed
      // fit.
      this.resetZoom(false);
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      // The gesture detector sees every event, zoomed or not, and the method returns true in every
      // path, so this view consumes all touches.
      this.gestureDetector.onTouchEvent(event);
      if (this.zoomed) {
         int action = event.getActionMasked();
         if (action == MotionEvent.ACTION_DOWN) {
            if (this.getParent() != null) {
               // Once zoomed, the parent is told not to intercept, so drags pan the image instead
               // of scrolling the container.
               this.getParent().requestDisallowInterceptTouchEvent(true);
            }

            this.lastTouchX = event.getX();
            this.lastTouchY = event.getY();
            return true;
         }

         if (action == MotionEvent.ACTION_MOVE) {
            ValueAnimator va = this.zoomAnimator;
            // While a zoom animation runs, only the touch point is updated, so panning resumes
            // later without a jump.
            if (va != null && va.isRunning()) {
               this.lastTouchX = event.getX();
               this.lastTouchY = event.getY();
               return true;
            }

            Drawable drawable = this.getDrawable();
            if (drawable != null) {
               float total = this.baseScale * this.zoom;
               float newTx = this.translateX + event.getX() - this.lastTouchX;
               float newTy = this.translateY + event.getY() - this.lastTouchY;
               // The drag delta is added to the current translation and clamped against the
               // drawable's intrinsic size at the current total scale.
               float[] clamped = this.clampTranslation(newTx, newTy, (float)drawable.getIntrinsicWidth() * total, (float)drawable.getIntrinsicHeight() * total);
               this.translateX = clamped[0];
               this.translateY = clamped[1];
               this.lastTouchX = event.getX();
               this.lastTouchY = event.getY();
               this.applyMatrix();
               return true;
            }
         }
      }

      return true;
   }
}
