package unnamed;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.util.function.IntFunction;

/** Formats the XP line for the displayed XP value. */
public final class XpLineFormatter implements IntFunction<String> {
    public final MainActivity activity;
    public final int needed;

    public XpLineFormatter(MainActivity activity, int needed) {
        this.activity = activity;
        this.needed = needed;
    }

    @Override
    public String apply(int displayedXp) {
        // xp_line receives the displayed XP first and needed second; it must accept two
        // integers.
        return activity.getString(R.string.xp_line, displayedXp, needed);
    }
}
