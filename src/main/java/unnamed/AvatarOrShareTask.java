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
     * In mode 0, subject is the avatar id and text the token. In other modes they are the share
     * subject and text.
     */
    public AvatarOrShareTask(MainActivity activity, String subject, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.subject = subject;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: // POST the chosen avatar id
            {
                String avatarId = this.subject;
                String token = this.text;
                JSONObject body = new JSONObject();
                try { body.put("id", avatarId); } catch (Exception ignored) {}
                // This is a blocking network call, so this mode must run off the main thread. The
                // result is posted back to mainHandler.
                ApiResult result = DeviceAttestation.requestApi("POST", "/api/app/avatar", body, token);
                activity.mainHandler.post(new ActivityUpdateTask(activity, result, avatarId, 2));
            }
            return;
            default: // share the text through the system chooser
            {
                Intent shareIntent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.SUBJECT", subject).putExtra("android.intent.extra.TEXT", text);
                // When no app can handle the share, nothing happens.
                try { activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_game))); } catch (android.content.ActivityNotFoundException e) {}
            }
            return;
        }
    }
}
