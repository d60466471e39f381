/*
 * Routes a view click to one of five actions picked by kind, casting the three Object slots to the
 * types that case expects: toggling password visibility, queuing an auth request on the activity's
 * executor, dismissing a dialog and opening a game, switching the inbox category tabs, or starting
 * a checkout. Kind 0 to 3 pick the first four, and any other value falls to checkout. The
 * constructor's slot order has to match the casts in the chosen case, or onClick throws
 * ClassCastException.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import org.json.JSONArray;

public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object third;
    public final Object first;
    public final Object second;

    public ClickActionListener(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                AuthScreens authScreens = (AuthScreens) first;
                EditText editText = (EditText) second;
                ImageView imageView = (ImageView) third;
                // The field counts as visible only when its transformation is
                // HideReturnsTransformationMethod; any other method, or none, is treated as hidden
                // and switched to visible.
                boolean wasVisible = editText.getTransformationMethod() instanceof HideReturnsTransformationMethod;
                editText.setTransformationMethod(wasVisible ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
                // Keeps the cursor at the end of the text after the transformation changes.
                editText.setSelection(editText.getText().length());
                // Description and tint describe the next action: a field that was visible is now
                // masked, so the icon offers show_password.
                imageView.setContentDescription(authScreens.activity.getString(wasVisible ? R.string.show_password : R.string.hide_password));
                imageView.setImageTintList(ColorStateList.valueOf(wasVisible ? -6645085 : -871100));
                return;
            }
            case 1: {
                AuthScreens authScreens = (AuthScreens) first;
                Button button = (Button) second;
                TextView textView = (TextView) third;
                MainActivity mainActivity = authScreens.activity;
                // The button is restyled before the task is queued, so it shows the sending label
                // while the request is on the executor.
                WidgetFactory.styleButton(button, mainActivity.getString(R.string.sending), 1, false);
                // The token is read here on the click thread and handed to the task, not read
                // again inside it.
                String token = mainActivity.getToken();
                mainActivity.executor.execute(new AuthRequestTask(authScreens, token, textView, button));
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) first;
                Dialog dialog = (AlertDialog) second;
                String gameId = (String) third;
                // The dialog is dismissed before the game is opened.
                dialog.dismiss();
                mainActivity.openGame(gameId, null);
                return;
            }
            case 3: {
                MainActivity mainActivity = (MainActivity) first;
                String slug = (String) second;
                JSONArray categories = (JSONArray) third;
                // inboxGameSlug is stored before rendering, so renderCategoryTabs runs with the new
                // value.
                mainActivity.inboxGameSlug = slug;
                mainActivity.renderCategoryTabs(categories);
                return;
            }
            // Kind 4 and any other value not handled above end up here.
            default: {
                MainActivity mainActivity = (MainActivity) first;
                String productId = (String) second;
                Button button = (Button) third;
                mainActivity.startCheckout(productId, button);
                return;
            }
        }
    }
}
