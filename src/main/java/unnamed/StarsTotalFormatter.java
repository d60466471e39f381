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

    public StarsTotalFormatter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object apply(int n) {
        boolean bl = MainActivity.devModeEnabled;
        MainActivity mainActivity = this.activity;
        Object[] arrobject = new Object[]{n};
        return mainActivity.getString(R.string.stars_total, arrobject);
    }
}
