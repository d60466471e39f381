/*
 * A consumer with two behaviors picked by mode. Mode 0 appends each map entry to a StringBuilder
 * target as a count line. Any other mode fills the given LinearLayout with the safety explanation,
 * using a MainActivity target. accept casts the target, so its type must match the mode.
 */
package unnamed;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.util.Map;
import java.util.function.Consumer;

public final class SafetyDialogFiller implements Consumer {
    public final int mode;
    public final Object target;

    public SafetyDialogFiller(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void accept(Object obj) {
        Object obj2 = this.target;
        switch (this.mode) {
            // Mode 0: an entry with key "foo" and value 3 appends "3x foo" and a newline. The key
            // must be a String.
            case 0:
                ((StringBuilder) obj2).append(((Map.Entry) obj).getValue()).append('x').append(' ').append((String) ((Map.Entry) obj).getKey()).append('\n');
                return;
            default:
                // Any other mode receives a LinearLayout and adds its views in order: the safety
                // label, the title, three paragraphs, then the genuineness row.
                MainActivity activity = (MainActivity) obj2;
                LinearLayout linearLayout = (LinearLayout) obj;
                boolean z = MainActivity.devModeEnabled;
                linearLayout.addView(WidgetFactory.createLabel(activity, activity.getString(R.string.safety), -871100), new LinearLayout.LayoutParams(-2, -2));
                TextView createDisplayText = WidgetFactory.createDisplayText(activity, activity.getString(R.string.why_title), 28.0f);
                WidgetFactory.applyTextStyle(createDisplayText);
                linearLayout.addView(createDisplayText, WidgetFactory.createTopMarginParams(activity, 12));
                linearLayout.addView(activity.createStyledText(activity.getString(R.string.why_p1), 15.0f, -3551268, false), WidgetFactory.createTopMarginParams(activity, 16));
                linearLayout.addView(activity.createStyledText(activity.getString(R.string.why_p2), 15.0f, -3551268, false), WidgetFactory.createTopMarginParams(activity, 12));
                linearLayout.addView(activity.createStyledText(activity.getString(R.string.why_p3), 15.0f, -3551268, false), WidgetFactory.createTopMarginParams(activity, 12));
                // A non-null tamper warning replaces the genuine subtitle and switches the row to
                // the warning color. A null warning keeps the genuine subtitle and color.
                String tamperWarning = DeviceAttestation.getTamperWarning(activity);
                linearLayout.addView(activity.buildIconRow(R.drawable.ic_shield, activity.getString(R.string.safety_genuine), tamperWarning == null ? activity.getString(R.string.safety_genuine_sub) : tamperWarning, tamperWarning == null ? -13315175 : -298619), WidgetFactory.createTopMarginParams(activity, 20));
                return;
        }
    }
}
