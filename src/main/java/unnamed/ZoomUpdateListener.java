package unnamed;

import android.animation.ValueAnimator;

/**
 * One frame of ZoomImageView.animateZoom: the animated fraction (0 to 1) moves zoom and pan from
 * their start values to the targets in step, so the tapped point stays under the finger.
 */
public final class ZoomUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ZoomImageView view;
    public final float startZoom;
    public final float targetZoom;
    public final float startTx;
    public final float targetTx;
    public final float startTy;
    public final float targetTy;

    public ZoomUpdateListener(ZoomImageView view, float startZoom, float targetZoom, float startTx, float targetTx, float startTy, float targetTy) {
        this.view = view;
        this.startZoom = startZoom;
        this.targetZoom = targetZoom;
        this.startTx = startTx;
        this.targetTx = targetTx;
        this.startTy = startTy;
        this.targetTy = targetTy;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float t = (Float) animation.getAnimatedValue();
        view.zoom = startZoom + (targetZoom - startZoom) * t;
        view.translateX = startTx + (targetTx - startTx) * t;
        view.translateY = startTy + (targetTy - startTy) * t;
        view.applyMatrix();
    }
}
