package unnamed;

import android.content.Intent;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import org.json.JSONObject;

public final class AvatarOrShareTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String subject;
    public final String text;

    /**
     * In mode 0, string2 is the avatar id and string3 the token. In other modes they are the share
     * subject and text.
     */
    public AvatarOrShareTask(MainActivity mainActivity, String string2, String string3, int n) {
        this.mode = n;
        this.activity = mainActivity;
        this.subject = string2;
        this.text = string3;
    }

    @Override
    public final void run() {
        MainActivity mainActivity;
        switch (this.mode) {
            case 0: // POST the chosen avatar id
            {
                boolean devModeEnabled = MainActivity.devModeEnabled; mainActivity = this.activity;
                String imageRef = this.subject;
                String token = this.text;
                JSONObject avatarObj = new JSONObject();
                try { avatarObj.put("id", imageRef); } catch (Exception ignored) {}
                // This is a blocking network call, so this mode must run off the main thread. The
                // result is posted back to mainHandler.
                ApiResult result = DeviceAttestation.requestApi("POST", "/api/app/avatar", avatarObj, token);
                mainActivity.mainHandler.post(new ActivityUpdateTask(mainActivity, result, imageRef, 2));
            }
            return;
            default: // share the text through the system chooser
            {
                boolean devModeEnabled = MainActivity.devModeEnabled; mainActivity = this.activity;
                String subject = this.subject;
                String text = this.text;
                Intent emailIntent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.SUBJECT", subject).putExtra("android.intent.extra.TEXT", text);
                // When no app can handle the share, nothing happens.
                try { mainActivity.startActivity(Intent.createChooser(emailIntent, mainActivity.getString(R.string.share_game))); } catch (android.content.ActivityNotFoundException e) {}
            }
            return;
        }
    }
}
