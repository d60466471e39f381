/*
 * Uploads a list of content URIs in chunks, then sends an inbox message that refers to them. For
 * each URI it reads chunks at absolute positions through a FileChannel and posts them with
 * retries, and the server's reply sets the id and the index of the next chunk; running byte totals
 * are posted to the main handler as progress. The first URI that fails stops the loop with an
 * error string. If all succeed it posts a UI step and sends the message with the collected ids; in
 * both cases it finally posts an ActivityUpdateTask with the error and the send result.
 */
package unnamed;

import android.net.Uri;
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
    public final long totalBytes;
    public final String game;
    public final String kind;
    public final String text;
    public final String device;
    public final String lang;

    public InboxUploader(MainActivity activity, ArrayList uris, String token, long chunkSize, long totalBytes, String game, String kind, String text, String device, String lang) {
        this.activity = activity;
        this.uris = uris;
        this.token = token;
        this.chunkSize = chunkSize;
        this.totalBytes = totalBytes;
        this.game = game;
        this.kind = kind;
        this.text = text;
        this.device = device;
        this.lang = lang;
    }

    @Override
    public final void run() {
        ApiResult sendResult = null;
        JSONArray uploadIds = new JSONArray();
        String err = null;
        // Kept in a one-element array so that every posted UiTaskRunnable holds the same mutable
        // counter.
        long[] confirmed = new long[] {0};
        for (Object item : uris) {
            Uri uri = (Uri) item;
            long size = activity.queryFileSize(uri);
            String id = null;
            // A size of 0 or less leaves id null, which fails the whole upload below.
            if (size > 0) {
                String name = activity.queryDisplayName(uri);
                // Ceiling division: size 2500 with chunkSize 1000 gives 3 chunks; Math.max keeps
                // at least one.
                long chunkCount = Math.max(1, (size + chunkSize - 1) / chunkSize);
                try (ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "r"); FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                    FileChannel channel = in.getChannel();
                    // The first request goes out with an empty id, and a reply that carries "id"
                    // supplies the id for later chunks.
                    id = "";
                    // the server's "next" index decides which chunk goes out after each upload
                    for (long c = 0; c < chunkCount; c++) {
                        long start = c * chunkSize;
                        long want = Math.min(chunkSize, size - start);
                        byte[] bytes = new byte[(int) want];
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        boolean failed = false;
                        while (buffer.hasRemaining()) {
                            // Each read is positional, at start plus the bytes already read, so a
                            // short read just loops; -1 before the buffer is full means the file
                            // ended early, and this URI fails.
                            int read = channel.read(buffer, start + buffer.position());
                            if (read < 0) {
                                failed = true;
                                break;
                            }
                        }
                        if (failed) {
                            id = null;
                            break;
                        }
                        // up to 4 attempts with a growing pause between them
                        JSONObject reply = null;
                        for (int tries = 0; tries < 4 && reply == null; tries++) {
                            if (tries > 0) try {
                                // Pauses of 2 s, 4 s and 6 s come before attempts 2 to 4; an
                                // interrupt stops the retries with reply still null.
                                Thread.sleep(tries * 2000L);
                            } catch (InterruptedException interrupted) {
                                break;
                            }
                            ApiResult response = MainActivity.postBytes("/api/app/inbox/upload?id=" + id +
                                    "&idx=" + c + "&size=" + size + "&name=" + Uri.encode(name), bytes, token);
                            reply = response.body;
                            // A failed response still counts as a reply when its error is "order"
                            // and the body has "next", which lets the server point to a different
                            // chunk index.
                            if (!response.isSuccess() && !("order".equals(response.getError()) && reply.has("next"))) {
                                reply = null; // retry 5xx, throttling and other non-4xx failures; other 4xx bail
                                if (response.statusCode >= 400 && response.statusCode < 500 && response.statusCode != 429)
                                    break;
                            }
                        }
                        if (reply == null) {
                            id = null;
                            break;
                        }
                        if (reply.has("id")) id = reply.optString("id");
                        // Without "next", the upload moves on to c + 1.
                        long next = reply.optLong("next", c + 1);
                        if (next > c) {
                            // Progress counts bytes up to the server's next chunk boundary, capped
                            // at size. Example: size 2500 and chunkSize 1000 with c 1 and next 2
                            // add min(2500, 2000) - 1000 = 1000; with c 2 and next 3 they add 2500
                            // - 2000 = 500.
                            long reached = Math.min(size, next * chunkSize);
                            confirmed[0] += reached - Math.min(size, start);
                            activity.mainHandler.post(new UiTaskRunnable(activity, confirmed, totalBytes, 1));
                        }
                        // Setting c to next - 1 makes the loop's c++ land on the index the server
                        // asked for, which can resend or skip chunks; a next at or past chunkCount
                        // ends the loop.
                        c = next - 1;
                    }
                    // If no reply ever set an id, the upload of this URI counts as failed.
                    if (id != null && id.isEmpty()) {
                        id = null;
                    }
                } catch (Exception e) {
                    id = null;
                }
            }
            if (id == null) {
                err = activity.getString(R.string.inbox_failed);
                break;
            }
            uploadIds.put(id);
        }
        if (err == null) {
            // Posted before the send request starts.
            activity.mainHandler.post(new MainRunnable(activity, 7));
            JSONObject body = new JSONObject();
            try {
                // A JSON error is ignored here, so the request goes out with whatever fields were
                // already put.
                body.put("game", game).put("kind", kind).put("text", text).put("ups", uploadIds).put("device", device).put("lang", lang);
            } catch (Exception ignored) {
            }
            sendResult = DeviceAttestation.sendApiRequest("POST", "/api/app/inbox/send", body, token, 120000, false);
        }
        // Posted either way: on success err is null and sendResult is set; on an upload failure
        // err is set and sendResult is null.
        activity.mainHandler.post(new ActivityUpdateTask(activity, err, sendResult));
    }
}
