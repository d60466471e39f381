package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class EditorActionClickListener implements TextView.OnEditorActionListener {
   public final Button button;

   public EditorActionClickListener(Button button) {
      this.button = button;
   }

   @Override
   public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
      // Done clicks the button only when enabled and is consumed either way; other actions get
      // default handling.
      if (actionId == EditorInfo.IME_ACTION_DONE) {
         if (this.button.isEnabled()) {
            this.button.performClick();
         }

         return true;
      } else {
         return false;
      }
   }
}
