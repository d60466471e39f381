package unnamed;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * An inline link in auth screen text. A tap marks that it was clicked and opens the link.
 */
public final class LinkClickableSpan extends ClickableSpan {
    public final AuthScreens screens;

    public final boolean[] clicked;

    public final String link;

    public LinkClickableSpan(AuthScreens screens, boolean[] clicked, String link) {
        this.screens = screens;
        this.clicked = clicked;
        this.link = link;
    }

    @Override
    public void onClick(View v) {
        // The flag is set in the shared array before the link opens, so its owner sees the tap.
        clicked[0] = true;
        screens.activity.openUrl(link);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // The link colour overrides the default, and the underline is kept.
        tp.setColor(0xfff2b544);
        tp.setUnderlineText(true);
    }
}
