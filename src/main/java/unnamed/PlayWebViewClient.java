/*
 * Keeps a game's WebView on PlayActivity.GAME_HOST and answers every request itself: paths on that
 * host are looked up in the activity's extras map of file bytes, and anything else gets an empty
 * 404 without touching the network.
 */
package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvirix.app.PlayActivity;

import java.io.ByteArrayInputStream;
import java.util.Collections;

/** Serves the game's files from an in-memory map. */
public final class PlayWebViewClient extends WebViewClient {
    public PlayWebViewClient(PlayActivity activity) {
        super();
        this.activity = activity;
    }

    public final PlayActivity activity;
    /**
     * Returning true cancels the load, so links to any other host do nothing; same-host links load
     * and are then served by shouldInterceptRequest.
     */
    @Override public final boolean shouldOverrideUrlLoading(WebView view,
                                                            WebResourceRequest request) {
        // Block any navigation away from the game host.
        return !PlayActivity.GAME_HOST.equals(request.getUrl().getHost());
    }
    @Override public final WebResourceResponse shouldInterceptRequest(WebView view,
                                                                      WebResourceRequest request) {
        // The map key is the URL path without its leading slash, so /js/app.js looks up js/app.js.
        byte[] data = PlayActivity.GAME_HOST.equals(request.getUrl().getHost())
                ? activity.extras.get(request.getUrl().getPath().replaceFirst("^/", ""))
                : null;
        if (data == null) {
            // Absent asset: answer 404 without going to the network.
            return new WebResourceResponse("text/plain", "utf-8", 404,
                    "Not found", Collections.<String, String>emptyMap(),
                    new ByteArrayInputStream(new byte[0]));
        }
        String path = request.getUrl().getPath();
        String lower = path.toLowerCase();
        // The MIME type comes from the extension of the lowercased path; unknown extensions are
        // served as application/octet-stream.
        String mime = lower.endsWith(".html") ? "text/html"
                : lower.endsWith(".js") ? "text/javascript"
                : lower.endsWith(".css") ? "text/css"
                : lower.endsWith(".json") ? "application/json"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".webp") ? "image/webp"
                : lower.endsWith(".wasm") ? "application/wasm"
                : lower.endsWith(".mp3") ? "audio/mpeg"
                : lower.endsWith(".ogg") ? "audio/ogg"
                : "application/octet-stream";
        // This constructor sets no status, so the WebView treats the reply as a normal success.
        return new WebResourceResponse(mime, "utf-8",
                new ByteArrayInputStream(data));
    }
}
