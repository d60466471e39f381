/*
 * Sets the activity's header scrim alpha from vertical scroll, reaching full opacity at
 * fadeDistance pixels; a scroll of 50 with distance 200 gives 0.25.
 */
package unnamed;

import android.view.View;

import com.syvirix.app.MainActivity;

public final class ScrollFadeListener implements View.OnScrollChangeListener {

    public final MainActivity activity;
    public final int fadeDistance;

    public ScrollFadeListener(MainActivity activity, int fadeDistancePx) {
        this.activity = activity;
        this.fadeDistance = fadeDistancePx;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        activity.headerScrim.setAlpha(Math.min(1f, (float) scrollY / fadeDistance));
    }
}
