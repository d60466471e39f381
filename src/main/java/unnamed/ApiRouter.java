/*
 * Keeps the list of API servers, each a KeyPair of HTTPS URL (first) and optional SNI name
 * (second), tracks which one is current and opens connections to it. init loads the list and the
 * current server from preferences once, setCurrent persists later changes, and failover rotates to
 * the next list entry after connection-level failures. openConnection gives HTTPS connections a
 * cached per-SNI socket factory, plus a hostname verifier and Host header when an SNI name is set.
 * runWithTimeout runs a call on a shared pool and abandons it early when the TLS handshake is
 * flagged as stalled.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiRouter {
    /**
     * Replaced whole, never edited in place here; stays empty when init finds no usable stored
     * list.
     */
    public static volatile List<KeyPair> servers = Collections.emptyList();
    public static volatile KeyPair current;
    /**
     * Null until init completes; setCurrent persists its choice only once this is set.
     */
    public static volatile SharedPreferences prefs;
    /**
     * openConnection resets it and failover reads it, each on the calling thread, so a stall
     * counts only for that thread's latest connection.
     */
    public static final ThreadLocal<HandshakeTimeoutListener> retryState = new ThreadLocal<>();
    public static final ScheduledThreadPoolExecutor scheduler;
    static {
        // Cancelled tasks leave the queue at once rather than at their scheduled time.
        scheduler = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory(0));
        scheduler.setRemoveOnCancelPolicy(true);
    }
    /**
     * Maps the SNI name (empty string for none) to its TimedSocketFactory; read and filled only
     * under the ApiRouter class lock.
     */
    public static final HashMap<String, SSLSocketFactory> sslFactories = new HashMap<>();
    /**
     * At least two dot-separated labels of 1 to 63 lowercase letters, digits or hyphens, with no
     * hyphen at either end of a label.
     */
    public static final Pattern hostPattern
            = Pattern.compile("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+$");
    public static final Pattern ipPattern
            = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
    public static final HashMap<String, SSLSocketFactory> sslFactoryCache = new HashMap<>();
    public static final Set<String> seenServers = Collections.synchronizedSet(new HashSet<>());
    public static final ThreadLocal<HandshakeSlot> threadScope = new ThreadLocal<>();
    public static final ExecutorService ioExecutor = Executors.newCachedThreadPool(new DaemonThreadFactory(1));

    /**
     * Runs callable on ioExecutor and waits in 500 ms slices; after each slice it checks the
     * probe's handshake listener and, once that reports a stall, cancels the task and fails with
     * ConnectException. A checked exception from the call comes out unwrapped and undeclared via
     * sneakyThrow, while an Error cause stays wrapped in its ExecutionException.
     */
    public static Object runWithTimeout(Callable callable) {
        try {
            HandshakeSlot probe = new HandshakeSlot();
            Future<?> future = ioExecutor.submit(new WrappedTask(probe, callable, 0));
            while (true) {
                try {
                    return future.get(500L, TimeUnit.MILLISECONDS);
                } catch (TimeoutException timeout) {
                    // Give up early once the TLS handshake is known to hang.
                    HandshakeTimeoutListener state = probe.handshake;
                    if (state != null && state.stalled) {
                        future.cancel(true);
                        throw new ConnectException("TLS handshake stalled");
                    }
                } catch (ExecutionException failure) {
                    Throwable cause = failure.getCause();
                    if (cause instanceof Exception) {
                        throw (Exception) cause;
                    }
                    throw failure;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decides whether an error is a connection-level failure: the five listed types count
     * outright, a socket timeout only while connecting or handshaking, and other SSL or socket
     * errors only by message keywords. Anything else is judged by its cause chain, so an
     * IOException wrapping UnknownHostException gives true.
     */
    public static boolean isNetworkError(Throwable error) {
        if (error == null) {
            return false;
        }
        if (!(error instanceof UnknownHostException) && !(error instanceof ConnectException)
                && !(error instanceof NoRouteToHostException) && !(error instanceof SSLHandshakeException)
                && !(error instanceof SSLPeerUnverifiedException)) {
            String message = String.valueOf(error.getMessage()).toLowerCase();
            // A read timeout, whose message names neither connect nor handshake, gives false.
            if (error instanceof SocketTimeoutException) {
                return message.contains("connect") || message.contains("handshake");
            }
            if (error instanceof SSLException && (message.contains("handshake")
                    || message.contains("closed") || message.contains("reset"))) {
                return true;
            }
            if (error instanceof SocketException) {
                return message.contains("unreachable") || message.contains("no route")
                        || message.contains("failed to connect");
            }
            return error.getCause() != null && error.getCause() != error && isNetworkError(error.getCause());
        }
        return true;
    }

    /**
     * Never returns null: the current choice, else the first listed server, else a fixed fallback
     * without an SNI name.
     */
    public static KeyPair getCurrent() {
        KeyPair c = current;
        if (c != null) {
            return c;
        }
        if (servers.isEmpty()) {
            return new KeyPair("https://203.0.113.10", null);
        }
        return servers.get(0);
    }

    /**
     * Returns the server to retry on, or null when the error does not warrant failover or fewer
     * than two servers are listed. The next server follows the failed one in list order and wraps
     * around: with three servers and the failed one at index 2 it returns index 0. A failed server
     * that is not on the list counts as index 0.
     */
    public static KeyPair failover(KeyPair failed, Exception error,
                                   boolean connectTimeoutPossible) {
        Log.w("AppNet", failed + " failed: " + error);
        // Only connection-level failures and handshake stalls fail over;
        // socket timeouts only when the caller allows it.
        if (!isNetworkError(error)) {
            // A non-network error still fails over when this thread's handshake is flagged as
            // stalled, or when it is a SocketTimeoutException and connectTimeoutPossible is true.
            HandshakeTimeoutListener stall = retryState.get();
            if (stall == null || !stall.stalled)
                if (!connectTimeoutPossible || !(error instanceof SocketTimeoutException))
                    return null;
        }
        KeyPair next = null;
        List<KeyPair> list = servers;
        if (list.size() >= 2) {
            int index = 0;
            for (int i = 0; i < list.size(); i++)
                if (list.get(i).join().equals(failed.join())) index = i;
            next = list.get((index + 1) % list.size());
        }
        if (next != null) {
            // Current moves only while it is still the failed server, so a failover already made
            // by another caller is not advanced a second step.
            if (getCurrent().join().equals(failed.join())) {
                setCurrent(next);
            }
            Logger.recordTrail("net: " + failed + " unreachable ("
                    + error.getClass().getSimpleName() + "), trying " + next);
            return next;
        }
        return null;
    }

    public static boolean containsServer(ArrayList<KeyPair> list, KeyPair server) {
        for (KeyPair s : list) if (s.join().equals(server.join())) return true;
        return false;
    }

    /**
     * Opens, without connecting, a connection to server.first plus path, and for HTTPS installs
     * the shared factory for the server's SNI name, adding a DelegatingHostnameVerifier and a Host
     * header naming it when an SNI name is set.
     */
    public static HttpURLConnection openConnection(KeyPair server, String path) throws IOException {
        if (seenServers.add(server.join())) {
            Log.i("AppNet", "using " + server);
        }
        HttpURLConnection connection = (HttpURLConnection)
                new URL(server.first + path).openConnection();
        // Fresh attempt: clear the previous request's stall state.
        retryState.set(null);
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            // One wrapped factory per SNI name, created on first use.
            String sniName = server.second;
            SSLSocketFactory factory;
            // This is the same monitor that the static synchronized init holds.
            synchronized (ApiRouter.class) {
                String factoryKey = sniName == null ? "" : sniName;
                factory = sslFactories.get(factoryKey);
                if (factory == null) {
                    SSLSocketFactory base;
                    if (sniName == null) {
                        base = HttpsURLConnection.getDefaultSSLSocketFactory();
                    } else {
                        base = sslFactoryCache.get(sniName);
                        if (base == null) {
                            base = new SniSocketFactory(
                                    (SSLSocketFactory) SSLSocketFactory.getDefault(), sniName);
                            sslFactoryCache.put(sniName, base);
                        }
                    }
                    factory = new TimedSocketFactory(base);
                    sslFactories.put(factoryKey, factory);
                }
            }
            https.setSSLSocketFactory(factory);
        }
        if (server.second != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(
                    new DelegatingHostnameVerifier(server));
            connection.setRequestProperty("Host", server.second);
        }
        return connection;
    }

    /**
     * Reads a JSON array of objects with "url" and "host" keys into at most 8 distinct servers;
     * null input gives an empty list, non-object or invalid entries are skipped, and text that is
     * not a JSON array gives an empty list.
     */
    public static ArrayList<KeyPair> parseServers(String encoded) {
        ArrayList<KeyPair> list = new ArrayList<>();
        if (encoded == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(encoded);
            for (int i = 0; i < array.length() && list.size() < 8; i++) {
                JSONObject entry = array.optJSONObject(i);
                KeyPair server = entry == null ? null
                        : parseServer(entry.optString("url"), entry.optString("host"));
                if (server != null && !containsServer(list, server)) {
                    list.add(server);
                }
            }
        } catch (Exception ignored) {
            // malformed list: keep whatever survived
        }
        return list;
    }

    /**
     * Validates and normalises one server. After trailing slashes are cut, the URL must be https
     * with no path, query or user info, and its host must be a valid name or IPv4 literal. An SNI
     * name, if given, must be a valid host name, and an IP host must have one. An SNI name equal
     * to the lowercased host is dropped, so second is null. Any parse failure returns null.
     */
    public static KeyPair parseServer(String url, String sni) {
        if (url == null) {
            return null;
        }
        try {
            String trimmedUrl = url.trim().replaceAll("/+$", "");
            String cleanedSni = sni == null ? "" : sni.trim().toLowerCase();
            URL parsed = new URL(trimmedUrl);
            if (!"https".equals(parsed.getProtocol())
                    || !parsed.getPath().isEmpty()
                    || parsed.getQuery() != null
                    || parsed.getUserInfo() != null) {
                return null;
            }
            String host = parsed.getHost().toLowerCase();
            boolean ipLiteral = ipPattern.matcher(host).matches();
            if (!ipLiteral && !hostPattern.matcher(host).matches()) {
                return null;
            }
            if (!cleanedSni.isEmpty() && !hostPattern.matcher(cleanedSni).matches()) {
                return null;
            }
            // An IP address needs an explicit SNI name.
            if (ipLiteral && cleanedSni.isEmpty()) {
                return null;
            }
            return new KeyPair(trimmedUrl,
                    cleanedSni.isEmpty() || cleanedSni.equals(host) ? null : cleanedSni);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Process start-up for the network layer; every entry point (activities, services, jobs)
     * calls it before its first request, and only the first call does anything. It points prefs
     * at the app's preferences file ("syvirix", the one that also holds the token), reads back the
     * server list that the refresh stored under "endpoints" and the server that setCurrent stored
     * under "current", and gives DeviceAttestation and Logger the application context (key id
     * header, trail file). A stored current server is kept only if it passes parseServer and is
     * on the stored list (or there is no list); otherwise getCurrent falls back as usual.
     */
    public static synchronized void init(Context context) {
        if (prefs != null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (DeviceAttestation.appContext == null) {
            DeviceAttestation.appContext = app;
        }
        if (Logger.appContext == null) {
            Logger.appContext = app;
        }
        SharedPreferences p = app.getSharedPreferences("syvirix", Context.MODE_PRIVATE);
        ArrayList<KeyPair> list = parseServers(p.getString("endpoints", null));
        // An empty or unreadable stored list leaves servers as it was.
        if (!list.isEmpty()) {
            servers = list;
        }
        String saved = p.getString("current", null);
        if (saved != null && current == null) {
            // The stored form is join(): "url" or "url|sni".
            int bar = saved.indexOf('|');
            KeyPair server = bar < 0 ? parseServer(saved, null)
                    : parseServer(saved.substring(0, bar), saved.substring(bar + 1));
            if (server != null && (list.isEmpty() || containsServer(list, server))) {
                current = server;
            }
        }
        // Set last: a non-null prefs marks the start-up as done.
        prefs = p;
    }

    /**
     * Stores join() under "current", the form init parses back.
     */
    public static void setCurrent(KeyPair server) {
        current = server;
        SharedPreferences p = prefs;
        if (p != null) {
            p.edit().putString("current", server.join()).apply();
        }
    }

    /**
     * The cast to an unchecked type parameter is erased to nothing, so any Throwable, checked ones
     * included, escapes without a throws clause; the RuntimeException return type only lets
     * callers write throw sneakyThrow(...) and is never produced.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
