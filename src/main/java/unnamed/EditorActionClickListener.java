package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class EditorActionClickListener implements TextView.OnEditorActionListener {
   public final Button button;

   public EditorActionClickListener(Button button) {
      this.button = button;
   }

   @Override
   public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
      // actionId 6 is IME_ACTION_DONE. It clicks the button only when enabled and consumes Done
      // either way; other actions get default handling.
      if (actionId == 6) {
         View target = this.button;
         if (target.isEnabled()) {
            target.performClick();
         }

         return true;
      } else {
         return false;
      }
   }
}
