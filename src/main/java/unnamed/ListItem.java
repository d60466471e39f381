/*
 * Runs a one-shot action on a view, chosen by kind: kind 0 starts an endless alpha pulse between 1
 * and 0.55 that reverses every 2.2 s, and any other kind removes the view from its parent
 * ViewGroup.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;


public final class ListItem implements Runnable {

    public final int kind;
    public final View view;

    public ListItem(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.55f);
                anim.setDuration(2200);
                anim.setRepeatMode(ValueAnimator.REVERSE);
                anim.setRepeatCount(ValueAnimator.INFINITE);
                anim.start();
                break;
            case 1:
                ViewParent vp = view.getParent();
                // A view without a ViewGroup parent is left as it is, so a second run does
                // nothing.
                if (vp instanceof ViewGroup) {
                    ((ViewGroup) vp).removeView(view);
                }
                break;
            default:
                ViewParent vp2 = view.getParent();
                if (vp2 instanceof ViewGroup) {
                    ((ViewGroup) vp2).removeView(view);
                }
                break;
        }
    }
}
