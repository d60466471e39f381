/*
 * Turns a double tap on a ZoomImageView into a zoom toggle. An already zoomed view resets with
 * animation. Otherwise the fitted scale and centering offsets are recomputed, and the view zooms
 * to 2.5x with the tapped image point held under the finger, within the bounds clampTranslation
 * allows.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.ImageView;

public final class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final ZoomImageView zoomView;

    public ZoomGestureListener(ZoomImageView zoomView) {
        this.zoomView = zoomView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        ZoomImageView view = this.zoomView;
        // Toggles: a double tap on a zoomed view resets it, animated, instead of zooming further.
        if (view.zoomed) {
            view.resetZoom(true);
            return true;
        }
        Drawable drawable = view.getDrawable();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // Each guard still returns true, so the tap counts as handled even when no zoom can be
        // computed.
        if (drawable == null) {
            return true;
        }
        if (viewWidth <= 0 || viewHeight <= 0) {
            return true;
        }
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return true;
        }
        float intrinsicWidth = drawable.getIntrinsicWidth();
        float intrinsicHeight = drawable.getIntrinsicHeight();
        // Example: a 1000x2000 view and a 500x500 image give min(2, 4) = 2, then pivotX = 0 and
        // pivotY = (2000 - 1000) / 2 = 500.
        float fittedScale = Math.min((float) viewWidth / intrinsicWidth, (float) viewHeight / intrinsicHeight);
        view.baseScale = fittedScale;
        view.pivotX = (((float) viewWidth) - (intrinsicWidth * fittedScale)) / 2f;
        view.pivotY = (((float) viewHeight) - (intrinsicHeight * fittedScale)) / 2f;
        Drawable currentDrawable = view.getDrawable();
        // Zoom to 2.5x the fitted scale, keeping the tapped point under the finger
        float localX = (x - view.pivotX) / view.baseScale;
        float localY = (y - view.pivotY) / view.baseScale;
        float targetScale = view.baseScale * 2.5f;
        // With that example, a tap at (500, 1000) maps to image point (250, 250). targetScale is
        // 5, so the unclamped translation is (-750, -250) for 2500x2500 content.
        float[] translate = view.clampTranslation(
                x - (localX * targetScale), y - (localY * targetScale),
                ((float) currentDrawable.getIntrinsicWidth()) * targetScale, targetScale * ((float) currentDrawable.getIntrinsicHeight()));
        // Resets to the fitted, centered state and applies it first, so the animation starts from
        // the image as currently shown.
        view.zoomed = true;
        view.zoom = 1f;
        view.translateX = view.pivotX;
        view.translateY = view.pivotY;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.applyMatrix();
        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        // With animators disabled, the final zoom and translation are applied in one step, and 2.5
        // matches the factor used for targetScale.
        if (ValueAnimator.areAnimatorsEnabled()) {
            view.animateZoom(2.5f, translate[0], translate[1], null);
        } else {
            view.zoom = 2.5f;
            view.translateX = translate[0];
            view.translateY = translate[1];
            view.applyMatrix();
        }
        return true;
    }
}
