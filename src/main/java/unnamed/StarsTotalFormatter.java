/*
 * Formats an integer with the held activity's stars_total string resource, boxing the number as
 * its only format argument.
 */
package unnamed;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.util.function.IntFunction;

public final class StarsTotalFormatter
implements IntFunction {
    public final MainActivity activity;

    public StarsTotalFormatter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object apply(int stars) {
        return activity.getString(R.string.stars_total, stars);
    }
}
