package unnamed;

import android.view.View;
import android.widget.ImageView;


/**
 * Parallax effect: the image moves at 40% of the scroll speed.
 */
public final class TranslateOnScrollListener implements View.OnScrollChangeListener {
    public final ImageView imageView;

    public TranslateOnScrollListener(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // scrollY is the new vertical scroll position. Scrolling to 500 moves the image down 200 px.
        this.imageView.setTranslationY(scrollY * 0.4f);
    }
}
