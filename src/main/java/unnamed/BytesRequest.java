package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

/**
 * Fetches raw bytes (cover art, screenshots, inbox attachments) from one server, run under
 * ApiRouter.runWithTimeout by DeviceAttestation.postBytes. Connection errors are thrown so
 * postBytes can fail over; a reply that is not 2xx gives null, which callers treat as "no image".
 */
public final class BytesRequest implements Callable<byte[]> {
    public final KeyPair server;
    public final String path;
    public final String token;

    public BytesRequest(KeyPair server, String path, String token) {
        this.server = server;
        this.path = path;
        this.token = token;
    }

    @Override
    public final byte[] call() throws IOException {
        HttpURLConnection connection = DeviceAttestation.openConnection(server, path, token);
        try {
            // Nothing is sent: the path and the token are the whole request.
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return DeviceAttestation.readStream(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
