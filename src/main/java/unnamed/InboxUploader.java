package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InboxUploader implements Runnable {

    public final MainActivity activity;
    public final ArrayList uris;
    public final String token;
    public final long chunkSize;
    public final long session;
    public final String game;
    public final String kind;
    public final String text;
    public final String device;
    public final String lang;

    public InboxUploader(MainActivity activity, ArrayList uris, String token, long chunkSize, long session, String game, String kind, String text, String device, String lang) {
        this.activity = activity;
        this.uris = uris;
        this.token = token;
        this.chunkSize = chunkSize;
        this.session = session;
        this.game = game;
        this.kind = kind;
        this.text = text;
        this.device = device;
        this.lang = lang;
    }

    @Override
    public final void run() {
        long chunksize = chunkSize;
        ArrayList uris = this.uris;
        ApiResult res2 = null;
        long sessid = session;
        MainActivity ma = activity;
        Handler ui = ma.mainHandler;
        JSONArray ups = new JSONArray();
        String err = null;
        // A one-element array, so every progress task gets the same running total.
        long[] confirmed = new long[] {0};
        for (Object o : uris) {
            Uri u = (Uri) o;
            long sz2 = activity.queryFileSize(u);
            String id = null;
            // A file of zero or unknown size leaves id null, which fails the whole send.
            if (sz2 > 0) {
                String name = activity.queryDisplayName(u);
                // Ceiling division with at least one chunk: 2,500,000 bytes at 1,000,000 per chunk
                // gives 3, the last holding 500,000.
                long chunkcount = Math.max(1, (sz2 + chunksize - 1) / chunksize);
                try (ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(u, "r"); FileInputStream fin = new FileInputStream(pfd.getFileDescriptor())) {
                    FileChannel fch = fin.getChannel();
                    // An empty id starts a new upload, and an id in any reply replaces it. An id
                    // still empty at the end counts as a failure.
                    id = "";
                    // the server's "next" index decides which chunk goes out after each upload
                    for (long c = 0; c < chunkcount; c++) {
                        long start = c * chunksize;
                        long want = Math.min(chunksize, sz2 - start);
                        byte[] b = new byte[(int) want];
                        ByteBuffer dst = ByteBuffer.wrap(b);
                        boolean failed = false;
                        while (dst.hasRemaining()) {
                            // Positional reads fill the buffer. Reaching end of file before it is
                            // full fails the file.
                            int r2 = fch.read(dst, start + dst.position());
                            if (r2 < 0) {
                                failed = true;
                                break;
                            }
                        }
                        if (failed) {
                            id = null;
                            break;
                        }
                        // up to 4 attempts with a growing pause between them
                        JSONObject out = null;
                        for (int tries = 0; tries < 4 && out == null; tries++) {
                            if (tries > 0) try {
                                // Waits 2, 4, then 6 s before the retries. An interrupt ends
                                // retrying and fails the file.
                                Thread.sleep(tries * 2000L);
                            } catch (InterruptedException interrupted) {
                                break;
                            }
                            ApiResult resp = MainActivity.postBytes("/api/app/inbox/upload?id=" + id +
                                    "&idx=" + c + "&size=" + sz2 + "&name=" + Uri.encode(name), b, token);
                            out = resp.body;
                            // An "order" reply carrying "next" is accepted even though it is not a
                            // success, so the server can redirect the upload.
                            if (!resp.isSuccess() && !("order".equals(resp.getError()) && out.has("next"))) {
                                out = null; // retry 5xx, throttling and other non-4xx failures; other 4xx bail
                                if (resp.statusCode >= 400 && resp.statusCode < 500 && resp.statusCode != 429)
                                    break;
                            }
                        }
                        if (out == null) {
                            id = null;
                            break;
                        }
                        if (out.has("id")) id = out.optString("id");
                        // Without "next", the upload moves to the following chunk.
                        long next = out.optLong("next", c + 1);
                        if (next > c) {
                            // Only forward moves add progress, capped at the file size. Example: a
                            // chunk of 1,000,000, c 2 and next 3 add 1,000,000 bytes.
                            long now = Math.min(sz2, next * chunksize);
                            confirmed[0] += now - Math.min(sz2, start);
                            ui.post(new UiTaskRunnable(ma, confirmed, sessid, 1));
                        }
                        // The loop's increment turns this into next, so a lower next resends
                        // earlier chunks.
                        c = next - 1;
                    }
                    if (id != null && id.isEmpty()) {
                        id = null;
                    }
                } catch (Exception e) {
                    id = null;
                }
            }
            // The first failed file stops the loop, and no message is sent.
            if (id == null) {
                err = activity.getString(R.string.inbox_failed);
                break;
            }
            ups.put(id);
        }
        if (err == null) {
            ui.post(new MainRunnable(activity, 7));
            JSONObject body = new JSONObject();
            try {
                body.put("game", game).put("kind", kind).put("text", text).put("ups", ups).put("device", device).put("lang", lang);
            } catch (Exception ignored) {
            }
            res2 = DeviceAttestation.sendApiRequest("POST", "/api/app/inbox/send", body, token, 120000, false);
        }
        // Always posted: err is null with the send response, or err is set with no response.
        ui.post(new ActivityUpdateTask(activity, err, res2));
    }
}
