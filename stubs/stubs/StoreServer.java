// Replacement for the store server, for local runs and tests. It serves the API as the app calls
// it (../shared/gaps/server.md, beside the project) over HTTPS on 127.0.0.1, from its own data: the users and
// sessions it creates, stubs/catalog.json, and the files it builds at start (StoreFiles). Its
// licence endpoint always refuses and its checkout never takes payment; Google sign-in is a plain
// stand-in page. E-mails are "sent" by printing them to the console (the outbox) and kept in memory.
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreServer {
  private static final String API = "/api/app/";
  private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,20}");
  private static final Pattern EMAIL = Pattern.compile("[^@\\s]{1,64}@[^@\\s]+\\.[^@\\s]{2,}");
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-\\d*");
  private static final String GOOGLE_EMAIL = "player@gmail.test";
  private static final long FILE_LIMIT = 50L << 20;
  private static final int FILES_PER_MESSAGE = 10;

  private final HttpsServer http;
  private final ExecutorService pool;
  private final StoreFiles files;
  private final JSONObject catalog;
  private final Map<String, JSONObject> games = new LinkedHashMap<>();
  private final Map<String, User> users = new LinkedHashMap<>(); // by lower-case username
  private final Map<String, Session> sessions = new HashMap<>(); // by bearer token
  private final Map<String, Grant> googleStates = new HashMap<>(), googleCodes = new HashMap<>();
  private final Map<String, Checkout> checkouts = new HashMap<>();
  private final Map<String, Upload> uploads = new HashMap<>();
  private final Map<Long, Attachment> attachments = new HashMap<>();
  private final Map<String, List<Long>> failures = new HashMap<>(); // rate limit key -> failure times
  private final Map<String, String> lastCodes = new HashMap<>(); // e-mail -> last code mailed
  private final Map<String, JSONObject> deltas = new HashMap<>(); // "<target>|<base size>|<tail>" -> reply, {} while built
  private final Map<String, Path> deltaFiles = new HashMap<>(); // "<id>" -> ZDL1 file, by /zdl/<id>
  private final List<JSONObject> deltaLog = new ArrayList<>();
  private final Set<String> challenges = new HashSet<>(); // issued, unused (hex)
  private final List<String> outbox = new ArrayList<>();
  private final List<JSONObject> crashes = new ArrayList<>(), reports = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private long seq = 1000; // ids of orders, messages and attachments

  // ---------------------------------------------------------------- lifecycle

  /** Starts on 127.0.0.1:port (0 = a free port) with stubs/catalog.json. */
  public static StoreServer start(int port) throws Exception {
    return start(port, findCatalog());
  }

  public static StoreServer start(int port, Path catalogFile) throws Exception {
    return new StoreServer(port, catalogFile);
  }

  private StoreServer(int port, Path catalogFile) throws Exception {
    System.setProperty("java.awt.headless", "true");
    catalog = new JSONObject(Files.readString(catalogFile));
    files = new StoreFiles(Files.createTempDirectory("syvirix-store"));
    files.build(catalog, catalogFile.toAbsolutePath().getParent());
    files.makeCertificate();
    JSONArray list = catalog.getJSONArray("games");
    for (int i = 0; i < list.length(); i++) games.put(list.getJSONObject(i).getString("slug"), list.getJSONObject(i));
    for (Object o : StoreFiles.iter(catalog.optJSONArray("users"))) seedUser((JSONObject) o);

    KeyStore ks = StoreFiles.pkcs12();
    try (InputStream in = Files.newInputStream(files.keyStore)) {
      ks.load(in, files.storePassword.toCharArray());
    }
    KeyManagerFactory kmf = jdk(() -> KeyManagerFactory.getInstance("SunX509", "SunJSSE"), () -> KeyManagerFactory.getInstance("SunX509"));
    kmf.init(ks, files.storePassword.toCharArray());
    SSLContext tls = tls();
    tls.init(kmf.getKeyManagers(), null, null);
    http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    http.setHttpsConfigurator(new HttpsConfigurator(tls));
    // Daemon threads, so a test JVM can exit even if stop() was never called.
    pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "store-server");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    if (files.previousApp != null) prepareFromPrevious();
    http.start();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String baseUrl() {
    return "https://127.0.0.1:" + port();
  }

  /** The app's server list: an IP URL needs a dotted SNI name (ApiRouter.parseServer). */
  public String serverListJson() {
    return "[{\"url\":\"" + baseUrl() + "\",\"host\":\"store.local.test\"}]";
  }

  /** PKCS12 trust store holding only this server's certificate. */
  public String trustStorePath() {
    return files.trustStore.toString();
  }

  public String trustStorePassword() {
    return files.storePassword;
  }

  /**
   * Makes this JVM trust the server: sets the javax.net.ssl.trustStore properties (for contexts
   * made later) and replaces the default SSLContext and HttpsURLConnection factory, which the JVM
   * may already have built from its own cacerts.
   */
  public void trustThis() throws Exception {
    System.setProperty("javax.net.ssl.trustStore", trustStorePath());
    System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword());
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    KeyStore ts = StoreFiles.pkcs12();
    try (InputStream in = Files.newInputStream(files.trustStore)) {
      ts.load(in, files.storePassword.toCharArray());
    }
    TrustManagerFactory tmf = jdk(() -> TrustManagerFactory.getInstance("PKIX", "SunJSSE"),
        () -> TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()));
    tmf.init(ts);
    SSLContext ctx = tls();
    ctx.init(null, tmf.getTrustManagers(), null);
    SSLContext.setDefault(ctx);
    HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
    try (Stream<Path> walk = Files.walk(files.dir)) {
      walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch (IOException ignored) {
    }
  }

  // ---------------------------------------------------------------- accessors for tests

  /** Last 6-digit code mailed to this address (e-mail verification or sign-in code), or null. */
  public synchronized String lastCode(String email) {
    return lastCodes.get(email.toLowerCase(Locale.ROOT));
  }

  /** Every e-mail "sent" so far, one line each, as printed. */
  public synchronized List<String> outbox() {
    return new ArrayList<>(outbox);
  }

  /** Turns the second sign-in factor on or off for a user (username or e-mail). */
  public synchronized void setTotp(String login, boolean on) {
    User u = find(login);
    if (u == null) throw new IllegalArgumentException("no user " + login);
    u.totp = on;
  }

  public synchronized List<JSONObject> crashes() {
    return new ArrayList<>(crashes);
  }

  /** Every delta prepared so far: target, base size, package bytes, bytes copied from the base. */
  public synchronized List<JSONObject> deltas() {
    return new ArrayList<>(deltaLog);
  }

  public static void main(String[] args) throws Exception {
    StoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    System.out.println("server list: " + s.serverListJson());
    System.out.println("trust store: " + s.trustStorePath() + " (PKCS12, password " + s.trustStorePassword() + ")");
    System.out.println("  -Djavax.net.ssl.trustStore=" + s.trustStorePath() + " -Djavax.net.ssl.trustStorePassword="
        + s.trustStorePassword() + " -Djavax.net.ssl.trustStoreType=PKCS12");
    Thread.currentThread().join();
  }

  // ---------------------------------------------------------------- HTTP plumbing

  private record Reply(int code, String type, byte[] body, Path file) {
  }

  /** Ends a request with a reply; thrown from deep inside a handler. */
  private static final class Halt extends RuntimeException {
    final Reply reply;

    Halt(Reply reply) {
      super(null, null, false, false);
      this.reply = reply;
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    Reply r;
    try {
      byte[] raw = ex.getRequestBody().readAllBytes();
      // One lock for all state keeps the bookkeeping simple; file bodies are streamed after it.
      synchronized (this) {
        r = route(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), raw);
      }
    } catch (Halt h) {
      r = h.reply;
    } catch (Throwable t) {
      t.printStackTrace();
      r = error(500, "server", String.valueOf(t));
    }
    try {
      send(ex, r);
    } catch (Exception e) {
      System.err.println("[store] send failed: " + e);
    } finally {
      ex.close();
    }
  }

  private static void send(HttpExchange ex, Reply r) throws Exception {
    Headers h = ex.getResponseHeaders();
    boolean head = "HEAD".equals(ex.getRequestMethod());
    if (r.file == null) {
      h.set("Content-Type", r.type);
      // A length of 0 would mean "chunked" to HttpServer; -1 means no body.
      ex.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
      if (!head) ex.getResponseBody().write(r.body);
      return;
    }
    long size = Files.size(r.file), from = 0;
    int code = 200;
    Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
    if (m.matches()) {
      from = Long.parseLong(m.group(1));
      if (from >= size) {
        h.set("Content-Range", "bytes */" + size);
        send(ex, error(416, "range", "The file has only " + size + " bytes."));
        return;
      }
      // The app checks have + Content-Length == size, so a 206 always runs to the end.
      code = 206;
      h.set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
    }
    h.set("Content-Type", "application/octet-stream");
    h.set("Accept-Ranges", "bytes");
    ex.sendResponseHeaders(code, head ? -1 : size - from);
    if (head) return;
    try (InputStream in = Files.newInputStream(r.file); OutputStream out = ex.getResponseBody()) {
      in.skipNBytes(from);
      in.transferTo(out);
    }
  }

  private static Reply json(int code, JSONObject o) {
    return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), null);
  }

  private static Reply ok(JSONObject o) {
    return json(200, o);
  }

  private static Reply error(int code, String error, String message) {
    try {
      return json(code, new JSONObject().put("error", error).put("message", message));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Halt halt(int code, String error, String message) {
    return new Halt(error(code, error, message));
  }

  private static Reply notFound() {
    return error(404, "not_found", "No such endpoint or item.");
  }

  private static Reply html(int code, String title, String body) {
    String page = "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
        + "<title>" + title + "</title></head><body style=\"font-family:sans-serif\"><h1>" + title + "</h1>" + body + "</body></html>\n";
    return new Reply(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
  }

  // ---------------------------------------------------------------- routing

  private Reply route(String m, URI uri, Headers h, byte[] raw) throws Exception {
    String p = uri.getRawPath();
    Map<String, String> q = query(uri.getRawQuery());
    // Browser pages: checkout and the Google stand-in (opened by the app in a browser, no token).
    if ("GET".equals(m) && p.startsWith("/checkout/")) return checkout(p.substring(10));
    if ("GET".equals(m) && p.equals("/google/authorize")) return authorize(q.get("state"));
    if (!p.startsWith(API)) return notFound();
    String r = p.substring(API.length());
    Session s = session(h);
    JSONObject b = raw.length > 0 && raw[0] == '{' ? parse(raw) : new JSONObject();
    boolean read = "GET".equals(m) || "POST".equals(m); // byte fetches: the method is unknown (§3.5)

    switch (m + " " + r) {
      case "HEAD meta", "GET meta": return ok(new JSONObject().put("name", "syvirix-store-stub"));
      case "GET attest-challenge": {
        byte[] c = new byte[32];
        random.nextBytes(c);
        challenges.add(StoreFiles.hex(c));
        return ok(new JSONObject().put("challenge", Base64.getEncoder().encodeToString(c)).put("mode", "on"));
      }
      case "GET available": return available(q);
      case "POST signup": return signup(b);
      case "POST login": return login(b);
      case "POST forgot": return forgot(b);
      case "POST google-start": return googleStart(s, b);
      case "POST google": return google(b);
      case "GET store": return store(s);
      case "POST crash": return crash(s, b);
      // Signed-in calls: user(s) answers 401 {"error":"auth"} without a valid token.
      case "GET library": return library(s, user(s));
      case "GET config": return config(user(s));
      case "GET player": return ok(player(user(s)));
      case "POST installed": return installed(user(s), b);
      case "POST add": return add(user(s), b);
      case "POST avatar": return avatar(user(s), b);
      case "POST license": return license(user(s), b);
      case "POST buy": return buy(user(s), b);
      case "GET orders": return ok(new JSONObject().put("orders", new JSONArray(user(s).orders)));
      case "GET inbox": return inbox(user(s));
      case "POST inbox/upload": return upload(user(s), q, raw);
      case "POST inbox/send": return sendMessage(user(s), b);
      case "POST verify-email": return verifyEmail(user(s), b);
      case "POST resend-verification": return resend(user(s));
      case "POST rekey": return rekey(s, user(s), b);
      case "POST google-verify": return googleVerify(user(s), b);
      case "POST dev/edition": return devEdition(user(s), b);
      case "POST dev/report": return devReport(user(s), b);
      case "POST volumes": return volumes(user(s), b);
      case "GET update": user(s); return file("update");
      default: break;
    }
    if (r.equals("self-delta") || r.equals("self-delta-any")) user(s);
    if ("GET".equals(m) && r.equals("self-delta")) return delta("update", q);
    if ("POST".equals(m) && r.equals("self-delta-any")) return deltaAny("update", b);
    if ("GET".equals(m) && r.startsWith("delta/")) return delta(apkTarget(user(s), r.substring(6)), q);
    if ("POST".equals(m) && r.startsWith("delta-any/")) return deltaAny(apkTarget(user(s), r.substring(10)), b);
    if ("GET".equals(m) && r.startsWith("zdl/")) {
      user(s);
      Path f = deltaFiles.get(r.substring(4));
      if (f == null) return notFound();
      // Game packages are licence-gated like the APKs themselves; no ticket is ever valid here.
      if (!f.getFileName().toString().startsWith("update")) throw halt(403, "not_licensed", "No valid licence ticket for this download.");
      return new Reply(200, null, null, f);
    }
    if (read && files.images.containsKey(r)) return new Reply(200, "image/jpeg", files.images.get(r), null);
    if (read && r.startsWith("inbox/file/")) return attachment(user(s), r.substring(11));
    if ("GET".equals(m) && r.startsWith("apk/")) return apk(user(s), r.substring(4));
    if ("GET".equals(m) && r.startsWith("bundle/")) {
      JSONObject g = owned(user(s), r.substring(7));
      if (g.optJSONObject("bundle") == null) return notFound();
      return file("bundle/" + g.getString("slug"));
    }
    if ("GET".equals(m) && r.startsWith("volume/")) {
      String rest = r.substring(7);
      owned(user(s), rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
      return file("volume/" + rest);
    }
    return notFound();
  }

  private Reply file(String key) {
    Path f = files.files.get(key);
    return f == null ? notFound() : new Reply(200, null, null, f);
  }

  // ---------------------------------------------------------------- accounts

  private static final class User {
    String username, email, salt, hash, role = "user", avatar, code, totpCode, lang = "en";
    boolean verified, totp;
    final Map<String, String> owned = new LinkedHashMap<>(); // slug -> "full" | "demo"
    final Map<String, String> devEditions = new HashMap<>(); // slug -> edition picked in dev mode
    JSONArray installed = new JSONArray();
    JSONObject versions = new JSONObject(), device = new JSONObject(), progress = new JSONObject(); // slug -> {star id: stars}
    final List<JSONObject> inbox = new ArrayList<>(), orders = new ArrayList<>();

    JSONObject json() throws JSONException {
      return new JSONObject().put("username", username).put("email", email).put("verified", verified).put("role", role)
          .put("rewards", "/account/rewards");
    }
  }

  private static final class Session {
    final User user;
    final String device;
    String pubkey, kid;
    boolean attested; // the current key came with an accepted attestation chain

    Session(User user, String pubkey, String kid, String device) {
      this.user = user;
      this.pubkey = pubkey;
      this.kid = kid;
      this.device = device;
    }
  }

  private void seedUser(JSONObject o) throws Exception {
    User u = new User();
    u.username = o.getString("username");
    u.email = o.getString("email").toLowerCase(Locale.ROOT);
    u.verified = o.optBoolean("verified");
    u.totp = o.optBoolean("totp");
    setPassword(u, o.getString("password"));
    JSONObject owned = o.optJSONObject("owned");
    for (int i = 0; owned != null && owned.names() != null && i < owned.names().length(); i++) {
      String slug = owned.names().getString(i);
      u.owned.put(slug, owned.getString(slug));
    }
    if (o.optJSONObject("progress") != null) u.progress = o.getJSONObject("progress");
    // Seeded messages: the user's own (dir "out") and the team's replies, unread until the inbox is opened.
    for (Object m : StoreFiles.iter(o.optJSONArray("inbox")))
      u.inbox.add(new JSONObject(m.toString()).put("id", ++seq).put("files", new JSONArray()).put("read", false));
    users.put(u.username.toLowerCase(Locale.ROOT), u);
  }

  private User find(String login) {
    String l = login == null ? "" : login.trim().toLowerCase(Locale.ROOT);
    User u = users.get(l);
    if (u != null) return u;
    for (User x : users.values()) if (x.email.equals(l)) return x;
    return null;
  }

  /** A token presented with another device key id (X-Syvirix-Kid) counts as no token. */
  private Session session(Headers h) {
    String a = h.getFirst("Authorization");
    if (a == null || !a.startsWith("Bearer ")) return null;
    Session s = sessions.get(a.substring(7).trim());
    String kid = h.getFirst("X-Syvirix-Kid");
    if (s != null && kid != null && s.kid != null && !kid.equalsIgnoreCase(s.kid)) return null;
    return s;
  }

  private static User user(Session s) {
    if (s == null) throw halt(401, "auth", "Sign in again.");
    return s.user;
  }

  private Reply available(Map<String, String> q) throws Exception {
    String v = q.get("username");
    if (v != null) return ok(new JSONObject().put("username", USERNAME.matcher(v).matches() && users.get(v.toLowerCase(Locale.ROOT)) == null));
    v = q.get("email");
    if (v != null) return ok(new JSONObject().put("email", EMAIL.matcher(v.trim()).matches() && find(v) == null));
    throw halt(400, "query", "Ask about a username or an email.");
  }

  private Reply signup(JSONObject b) throws Exception {
    if (!catalog.optBoolean("signup", true)) throw halt(403, "signup_closed", "Sign-up is closed.");
    if (!b.optBoolean("terms")) throw halt(400, "terms", "Accept the terms to continue.");
    String name = b.optString("username").trim(), email = b.optString("email").trim().toLowerCase(Locale.ROOT);
    String password = b.optString("password");
    if (!USERNAME.matcher(name).matches()) throw halt(400, "username_invalid", "Use 3 to 20 letters, digits or _.");
    if (!EMAIL.matcher(email).matches() || email.length() > 254) throw halt(400, "email_invalid", "That e-mail address is not valid.");
    if (users.containsKey(name.toLowerCase(Locale.ROOT))) throw halt(409, "username_taken", "That username is taken.");
    if (find(email) != null) throw halt(409, "email_taken", "That e-mail already has an account.");
    if (password.length() < 8 || !password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*"))
      throw halt(400, "password_weak", "Use at least 8 characters, with letters and digits.");
    String pubkey = b.optString("pubkey"), kid = kid(pubkey);
    User u = new User();
    u.username = name;
    u.email = email;
    u.lang = b.optString("lang", "en");
    setPassword(u, password);
    users.put(name.toLowerCase(Locale.ROOT), u);
    u.code = sixDigits();
    mail(u, "Verify your e-mail", "Your verification code is " + u.code, u.code);
    return newSession(u, pubkey, kid, b);
  }

  private Reply login(JSONObject b) throws Exception {
    String login = b.optString("login").trim().toLowerCase(Locale.ROOT);
    checkLimit("login:" + login);
    User u = find(login);
    if (u == null || !checkPassword(u, b.optString("password"))) {
      fail("login:" + login);
      throw halt(401, "credentials", "Wrong username or password.");
    }
    String pubkey = b.optString("pubkey"), kid = kid(pubkey);
    secondFactor(u, b.has("code") ? b.optString("code") : null, "login:" + login);
    return newSession(u, pubkey, kid, b);
  }

  /**
   * Second factor of users with the totp flag: the server makes a 6-digit code when one is needed,
   * mails it (outbox, lastCode) and accepts exactly that code until it has been used once.
   */
  private void secondFactor(User u, String code, String limitKey) {
    if (!u.totp) return;
    if (code == null || code.isEmpty()) {
      u.totpCode = sixDigits();
      mail(u, "Your sign-in code", "Your sign-in code is " + u.totpCode, u.totpCode);
      throw halt(401, "code_required", "Enter the 6-digit sign-in code.");
    }
    if (u.totpCode == null || !u.totpCode.equals(code.trim())) {
      fail(limitKey);
      throw halt(401, "code", "That sign-in code is not right.");
    }
    u.totpCode = null;
  }

  private Reply newSession(User u, String pubkey, String kid, JSONObject b) throws Exception {
    byte[] t = new byte[32];
    random.nextBytes(t);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
    Session s = new Session(u, pubkey, kid, b.optString("device"));
    s.attested = attested(b.optJSONArray("attestation"), pubkey);
    sessions.put(token, s);
    return ok(new JSONObject().put("token", token).put("user", u.json()));
  }

  /** X-Syvirix-Kid form of a device key: hex of the first 16 bytes of SHA-256(SPKI DER). */
  private static String kid(String pubkey) {
    try {
      byte[] der = Base64.getDecoder().decode(pubkey.trim());
      KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
      byte[] d = MessageDigest.getInstance("SHA-256").digest(der);
      return StoreFiles.hex(Arrays.copyOf(d, 16));
    } catch (Exception e) {
      throw halt(400, "pubkey", "The device key is missing or not an RSA public key.");
    }
  }

  private Reply verifyEmail(User u, JSONObject b) throws Exception {
    if (u.verified) return ok(new JSONObject().put("verified", true));
    checkLimit("verify:" + u.email);
    if (u.code == null || !u.code.equals(b.optString("code").trim())) {
      fail("verify:" + u.email);
      throw halt(400, "code", "That code is not right.");
    }
    u.verified = true;
    u.code = null;
    return ok(new JSONObject().put("verified", true));
  }

  private Reply resend(User u) throws Exception {
    if (u.verified) return ok(new JSONObject().put("sent", false).put("verified", true));
    u.code = sixDigits();
    mail(u, "Verify your e-mail", "Your new verification code is " + u.code, u.code);
    return ok(new JSONObject().put("sent", true));
  }

  /** Always {} so the reply does not tell whether an account exists. */
  private Reply forgot(JSONObject b) throws Exception {
    String login = b.optString("login").trim().toLowerCase(Locale.ROOT);
    checkLimit("forgot:" + login);
    fail("forgot:" + login); // every request counts: at most 5 reset mails per 15 minutes
    User u = find(login);
    if (u != null) {
      byte[] t = new byte[18];
      random.nextBytes(t);
      mail(u, "Reset your password", "Open https://appstore.example/reset?login=" + u.username + "&token="
          + Base64.getUrlEncoder().withoutPadding().encodeToString(t), null);
    }
    return ok(new JSONObject());
  }

  private Reply rekey(Session s, User u, JSONObject b) throws Exception {
    String pubkey = b.optString("pubkey"), kid = kid(pubkey);
    if (!attested(b.optJSONArray("attestation"), pubkey)) {
      System.out.println("[store] rekey refused for " + u.username + ": no valid attestation");
      throw halt(400, "attestation_invalid", "The device key attestation was not accepted.");
    }
    s.kid = kid;
    s.pubkey = pubkey;
    s.attested = true;
    System.out.println("[store] rekey accepted for " + u.username + ": key " + kid + ", unlock " + b.optInt("unwrapMs", -1) + " ms");
    return ok(new JSONObject().put("rekeyed", true));
  }

  /**
   * The keystore stand-in's chain: [0] holds the posted public key and is signed by [1], whose
   * subject carries a challenge this server issued; the challenge is used up.
   */
  private boolean attested(JSONArray chain, String pubkey) {
    try {
      if (chain == null || chain.length() < 2) return false;
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      X509Certificate[] c = new X509Certificate[2];
      for (int i = 0; i < 2; i++)
        c[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(chain.getString(i))));
      if (!Arrays.equals(c[0].getPublicKey().getEncoded(), Base64.getDecoder().decode(pubkey.trim()))) return false;
      c[0].verify(c[1].getPublicKey());
      Matcher m = Pattern.compile("CN=syvirix attestation ([0-9a-f]{64})").matcher(c[1].getSubjectX500Principal().getName());
      return m.matches() && challenges.remove(m.group(1));
    } catch (Exception e) {
      return false;
    }
  }

  // ---------------------------------------------------------------- Google stand-in

  /** A pending Google round trip: sign-in (PKCE challenge) or verifying a signed-in user. */
  private static final class Grant {
    String challenge;
    User user; // set for verify/link mode
    long at = System.currentTimeMillis();

    boolean fresh() {
      return System.currentTimeMillis() - at < 10 * 60_000L;
    }
  }

  private Reply googleStart(Session s, JSONObject b) throws Exception {
    Grant g = new Grant();
    if (b.optBoolean("verify") && b.optBoolean("bind")) {
      g.user = user(s);
      if (g.user.verified) return ok(new JSONObject().put("verified", true));
    } else {
      g.challenge = b.optString("challenge");
      if (!g.challenge.matches("[A-Za-z0-9_-]{43}")) throw halt(400, "challenge", "Missing PKCE challenge.");
    }
    String state = randomId(24);
    googleStates.put(state, g);
    return ok(new JSONObject().put("url", baseUrl() + "/google/authorize?state=" + state));
  }

  /** The "Google" page: no account choice, it signs in as the stand-in identity and links back. */
  private Reply authorize(String state) {
    Grant g = state == null ? null : googleStates.remove(state);
    if (g == null || !g.fresh()) return html(400, "Sign-in expired", "<p>Start again from the app.</p>");
    String code = randomId(24); // 32 chars of [A-Za-z0-9_-]
    g.at = System.currentTimeMillis();
    googleCodes.put(code, g);
    // Google's own authorization endpoint sends the browser back with an HTTP redirect to the
    // client's registered redirect URI, carrying the code and the state. This page only shows a
    // link that the user has to follow, and that link carries the code but not the state.
    String link = g.user == null ? "syvirix://auth?code=" + code : "syvirix://open?google=verified&code=" + code;
    return html(200, "Google (stand-in)", "<p>Signed in as " + (g.user == null ? GOOGLE_EMAIL : g.user.email)
        + ".</p><p><a id=\"return\" href=\"" + link + "\">Return to the app</a></p>");
  }

  private Reply google(JSONObject b) throws Exception {
    String code = b.optString("code");
    Grant g = googleCodes.get(code);
    if (g == null || g.user != null || !g.fresh() || !g.challenge.equals(s256(b.optString("verifier"))))
      throw halt(400, "grant", "This Google sign-in has expired. Try again.");
    String pubkey = b.optString("pubkey"), kid = kid(pubkey);
    User u = find(GOOGLE_EMAIL);
    if (u == null) {
      u = new User();
      u.username = "player";
      for (int n = 2; users.containsKey(u.username); n++) u.username = "player" + n;
      u.email = GOOGLE_EMAIL;
      u.verified = true;
      setPassword(u, randomId(24)); // no password sign-in for this account
      users.put(u.username, u);
    }
    // The code stays valid through a code_required round so the app can resend it with "totp".
    secondFactor(u, b.has("totp") ? b.optString("totp") : null, "google:" + u.email);
    googleCodes.remove(code);
    return newSession(u, pubkey, kid, b);
  }

  private Reply googleVerify(User u, JSONObject b) throws Exception {
    Grant g = googleCodes.get(b.optString("code"));
    if (g == null || g.user != u || !g.fresh()) throw halt(400, "grant", "This Google link has expired. Try again.");
    googleCodes.remove(b.optString("code"));
    u.verified = true;
    return ok(new JSONObject().put("verified", true));
  }

  private static String s256(String verifier) throws Exception {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
  }

  // ---------------------------------------------------------------- catalogue, library, profile

  /** A catalogue entry as this user sees it: ownership marks, chosen dev edition. */
  private JSONObject view(JSONObject game, User u) throws Exception {
    JSONObject g = new JSONObject(game.toString());
    String slug = g.getString("slug"), edition = u == null ? null : u.owned.get(slug);
    if (edition != null) {
      g.put("owned", true);
      // How the library holds it (the game page's price chip): free, owned, or free until expiresAt.
      g.put("access", g.optBoolean("promo") ? "promo" : g.optBoolean("free") ? "free" : "owned");
      if (g.optBoolean("promo")) g.put("expiresAt", g.optString("promoEnd"));
      if ("demo".equals(edition)) g.put("edition", "demo");
      JSONObject eds = g.optJSONObject("editions");
      if (eds != null && eds.optJSONObject(edition) != null) eds.getJSONObject(edition).put("owned", true);
    }
    if (u != null && u.devEditions.containsKey(slug) && g.optJSONObject("dev") != null)
      g.getJSONObject("dev").put("edition", u.devEditions.get(slug));
    return g;
  }

  private Reply store(Session s) throws Exception {
    JSONArray out = new JSONArray();
    for (JSONObject g : games.values()) out.put(view(g, s == null ? null : s.user));
    return ok(new JSONObject().put("games", out).put("categories", catalog.optJSONArray("categories"))
        .put("extras", catalog.optJSONObject("extras")).put("signup", catalog.optBoolean("signup", true)));
  }

  private Reply library(Session s, User u) throws Exception {
    JSONArray out = new JSONArray();
    for (String slug : u.owned.keySet()) if (games.containsKey(slug)) out.put(view(games.get(slug), u));
    int unread = 0;
    for (JSONObject m : u.inbox) if (!"out".equals(m.optString("dir")) && !m.optBoolean("read")) unread++;
    return ok(new JSONObject().put("games", out).put("user", u.json()).put("inboxUnread", unread).put("reattest", !s.attested));
  }

  /** ApiFetchTask kind 1: this server's own list, and the self-update when it is newer than 12413. */
  private Reply config(User u) throws Exception {
    JSONObject out = new JSONObject().put("endpoints", new JSONArray(serverListJson()));
    JSONObject app = catalog.optJSONObject("app");
    if (app != null && app.optInt("versionCode") > 12413) {
      out.put("app", new JSONObject(app.toString()));
      out.getJSONObject("app").remove("previous");
    }
    return ok(out);
  }

  /**
   * XP from what the user did here: games owned and installed, a verified e-mail. Stars: each
   * game's star list from the catalog with the user's progress on it (catalog[slug]), and their
   * earned totals per game (stars).
   */
  private JSONObject player(User u) throws Exception {
    JSONObject lists = new JSONObject(), totals = new JSONObject();
    for (JSONObject g : games.values()) {
      JSONArray list = g.optJSONArray("stars"), out = new JSONArray();
      if (list == null) continue;
      JSONObject mine = u.progress.optJSONObject(g.getString("slug"));
      int total = 0;
      for (Object o : StoreFiles.iter(list)) {
        JSONObject star = (JSONObject) o;
        int got = Math.min(star.getInt("max"), mine == null ? 0 : mine.optInt(star.getString("id")));
        total += got;
        out.put(new JSONObject().put("title", star.getString("title")).put("stars", got).put("max", star.getInt("max"))
            .put("earned", got > 0));
      }
      lists.put(g.getString("slug"), out);
      if (total > 0) totals.put(g.getString("slug"), total);
    }
    int xp = 100 * u.owned.size() + 25 * u.installed.length() + (u.verified ? 50 : 0);
    int level = 1 + xp / 300;
    JSONArray all = catalog.optJSONArray("avatars");
    int count = all == null ? 0 : all.length(), unlocked = Math.min(count, 2 + level);
    String current = u.avatar != null ? u.avatar : count > 0 ? all.getJSONObject(0).getString("id") : "";
    JSONArray avatars = new JSONArray();
    for (int i = 0; i < count; i++) {
      String id = all.getJSONObject(i).getString("id");
      avatars.put(new JSONObject().put("id", id).put("current", id.equals(current)));
    }
    return new JSONObject().put("level", level).put("xp", xp % 300).put("need", 300)
        .put("stars", totals).put("catalog", lists)
        .put("avatar", current).put("avatars", avatars).put("avatarsUnlocked", unlocked);
  }

  private Reply avatar(User u, JSONObject b) throws Exception {
    String id = b.optString("id");
    JSONObject p = player(u);
    JSONArray all = p.getJSONArray("avatars");
    for (int i = 0; i < all.length(); i++) {
      if (!all.getJSONObject(i).getString("id").equals(id)) continue;
      if (i >= p.getInt("avatarsUnlocked")) throw halt(403, "locked", "Reach a higher level to use this avatar.");
      u.avatar = id;
      return ok(player(u));
    }
    throw halt(404, "avatar", "No such avatar.");
  }

  private Reply installed(User u, JSONObject b) throws Exception {
    u.installed = b.optJSONArray("installed") != null ? b.getJSONArray("installed") : new JSONArray();
    u.versions = b.optJSONObject("versions") != null ? b.getJSONObject("versions") : new JSONObject();
    u.device = b.optJSONObject("dev") != null ? b.getJSONObject("dev") : new JSONObject();
    return ok(new JSONObject());
  }

  private JSONObject game(String slug) {
    JSONObject g = games.get(slug);
    if (g == null) throw halt(404, "game", "This game is no longer in the store.");
    return g;
  }

  private JSONObject owned(User u, String slug) {
    JSONObject g = game(slug);
    if (!u.owned.containsKey(slug)) throw halt(403, "not_owned", "This game is not in your library.");
    return g;
  }

  /** Free and promo games join the library; a free demo joins as the demo edition. */
  private Reply add(User u, JSONObject b) throws Exception {
    String slug = b.optString("slug");
    JSONObject g = game(slug);
    if ("demo".equals(b.optString("edition"))) {
      JSONObject demo = g.optJSONObject("editions") == null ? null : g.getJSONObject("editions").optJSONObject("demo");
      if (demo == null || !demo.optBoolean("available") || demo.optLong("priceCents") > 0)
        throw halt(400, "not_for_sale", "There is no free demo of this game.");
      u.owned.putIfAbsent(slug, "demo");
      return ok(new JSONObject().put("result", "added").put("edition", u.owned.get(slug)));
    }
    if ("full".equals(u.owned.get(slug))) return ok(new JSONObject().put("result", "owned"));
    if (!g.optBoolean("free") && !promoRunning(g)) throw halt(400, "not_for_sale", "This game has to be bought.");
    u.owned.put(slug, "full");
    return ok(new JSONObject().put("result", "added").put("edition", "full"));
  }

  private static boolean promoRunning(JSONObject g) {
    if (!g.optBoolean("promo")) return false;
    try {
      return g.optString("promoEnd").isEmpty() || Instant.parse(g.optString("promoEnd")).isAfter(Instant.now());
    } catch (Exception e) {
      return false;
    }
  }

  /** The licence server stand-in: it never grants a ticket, a bundle key or a play token. */
  private Reply license(User u, JSONObject b) {
    System.out.println("[store] licence refused: " + u.username + " " + b.optString("slug") + " " + b.optString("purpose", "download"));
    throw halt(403, "not_licensed", "This build has no licence to play or download this game.");
  }

  /** APK files are licence-gated (X-Syvirix-License); /license issues no ticket, so none is valid. */
  private Reply apk(User u, String slug) {
    JSONObject g = owned(u, slug);
    if (g.optJSONObject("apk") == null) return notFound();
    throw halt(403, "not_licensed", "No valid licence ticket for this download.");
  }

  // ---------------------------------------------------------------- deltas (§5.3)

  private String apkTarget(User u, String slug) {
    if (owned(u, slug).optJSONObject("apk") == null) throw halt(404, "no_delta", "This game has no APK.");
    return "apk/" + slug;
  }

  /** A delta for this base: ready, being prepared, or none yet (then the app sends its entry list). */
  private Reply delta(String target, Map<String, String> q) throws Exception {
    String key = target + "|" + q.get("size") + "|" + q.get("tail");
    JSONObject known = deltas.get(key);
    if (known != null && !known.has("delta")) wait(20); // paces the app's polls while the build runs
    known = deltas.get(key);
    return ok(new JSONObject().put("delta", known == null || !known.has("delta") ? JSONObject.NULL : known.get("delta"))
        .put("preparing", known != null && !known.has("delta")));
  }

  /** The installed base's entry list; stored entries the new build changed need their block signatures first. */
  private Reply deltaAny(String target, JSONObject b) throws Exception {
    String key = target + "|" + b.optLong("size") + "|" + b.optString("tail");
    if (deltas.containsKey(key)) return ok(new JSONObject().put("preparing", !deltas.get(key).has("delta")));
    if (!b.optString("tail").matches("[0-9a-f]{64}") || b.optLong("size") <= 0) throw halt(400, "base", "Describe the installed file.");
    List<StoreDeltas.Entry> rows = StoreDeltas.rows(b.optJSONArray("rows"));
    List<String> need = StoreDeltas.wanted(rows, Files.readAllBytes(files.files.get(target)));
    JSONObject sigs = b.optJSONObject("sigs");
    if (sigs == null && !need.isEmpty()) return ok(new JSONObject().put("need", new JSONArray(need)));
    prepare(key, target, rows, sigs, b.optLong("size"), b.optString("tail"));
    return ok(new JSONObject().put("preparing", true));
  }

  /** Builds the package in the background; the delta calls answer "preparing" until it is there. */
  private void prepare(String key, String target, List<StoreDeltas.Entry> rows, JSONObject sigs, long baseLen, String tail) {
    JSONObject pending = new JSONObject();
    deltas.put(key, pending);
    pool.execute(() -> {
      try {
        buildDelta(pending, target, rows, sigs, baseLen, tail);
      } catch (Exception e) {
        e.printStackTrace();
        synchronized (this) {
          deltas.remove(key);
        }
      }
    });
  }

  private void buildDelta(JSONObject reply, String target, List<StoreDeltas.Entry> rows, JSONObject sigs, long baseLen, String tail)
      throws Exception {
    Path f = files.files.get(target);
    long[] copied = {0};
    byte[] zdl = StoreDeltas.build(Files.readAllBytes(f), rows, sigs, baseLen, tail, copied);
    String id = randomId(12);
    Path out = files.dir.resolve("deltas").resolve(target.replace('/', '-') + "-" + id + ".zdl");
    Files.createDirectories(out.getParent());
    Files.write(out, zdl);
    synchronized (this) {
      deltaFiles.put(id, out);
      reply.put("delta", new JSONObject().put("to", StoreFiles.sha256(f)).put("size", zdl.length)
          .put("sha256", StoreFiles.sha256(out)).put("path", API + "zdl/" + id));
      deltaLog.add(new JSONObject().put("for", target).put("base", baseLen).put("bytes", zdl.length).put("copied", copied[0]));
      System.out.println("[store] delta for " + target + " from a " + baseLen + "-byte base: " + zdl.length + " bytes, "
          + copied[0] + " copied from the base");
      notifyAll();
    }
  }

  /** The app's own update from its previous build, which this server holds: prepared at start, like a release. */
  private void prepareFromPrevious() throws Exception {
    byte[] base = Files.readAllBytes(files.previousApp);
    List<StoreDeltas.Entry> rows = StoreDeltas.entries(base);
    List<String> wanted = StoreDeltas.wanted(rows, Files.readAllBytes(files.files.get("update")));
    JSONObject sigs = new JSONObject(), reply = new JSONObject();
    for (StoreDeltas.Entry e : rows)
      if (wanted.contains(e.name())) sigs.put(e.name(), Base64.getEncoder().encodeToString(StoreDeltas.signatures(base, e)));
    String tail = StoreDeltas.tail(base);
    buildDelta(reply, "update", rows, sigs, base.length, tail);
    deltas.put("update|" + base.length + "|" + tail, reply);
  }

  private Reply volumes(User u, JSONObject b) throws Exception {
    String slug = b.optString("slug");
    JSONObject g = owned(u, slug);
    if (g.optJSONObject("world") == null) throw halt(404, "no_world", "This game has no world pack.");
    return ok(new JSONObject().put("slug", slug).put("set", g.getJSONObject("world").getString("set"))
        .put("volumes", new JSONArray(files.volumes.get(slug).toString())));
  }

  private Reply devEdition(User u, JSONObject b) throws Exception {
    String slug = b.optString("game"), edition = b.optString("edition");
    JSONObject g = game(slug), dev = g.optJSONObject("dev");
    JSONObject option = dev == null || dev.optJSONObject("options") == null ? null : dev.getJSONObject("options").optJSONObject(edition);
    if (option == null || !option.optBoolean("available")) throw halt(409, "edition", "This edition is not available.");
    u.devEditions.put(slug, edition);
    return ok(new JSONObject().put("game", view(g, u)));
  }

  private Reply devReport(User u, JSONObject b) throws Exception {
    reports.add(b.put("user", u.username));
    System.out.println("[store] dev report from " + u.username + ": " + b);
    return ok(new JSONObject());
  }

  private Reply crash(Session s, JSONObject b) throws Exception {
    b.put("user", s == null ? JSONObject.NULL : s.user.username).put("receivedAt", now());
    crashes.add(b);
    String text = b.optString("text");
    System.out.println("[store] " + b.optString("kind", "crash") + " report, app " + b.optString("version") + " on "
        + b.optString("model") + " (Android " + b.optString("android") + "): "
        + (text.contains("\n") ? text.substring(0, text.indexOf('\n')) : text));
    return ok(new JSONObject());
  }

  // ---------------------------------------------------------------- purchases

  private static final class Checkout {
    final User user;
    final String slug;
    final JSONObject full;
    JSONObject order;

    Checkout(User user, String slug, JSONObject full) {
      this.user = user;
      this.slug = slug;
      this.full = full;
    }
  }

  private Reply buy(User u, JSONObject b) throws Exception {
    String slug = b.optString("slug");
    JSONObject g = game(slug);
    JSONObject full = g.optJSONObject("editions") == null ? null : g.getJSONObject("editions").optJSONObject("full");
    if (full == null || !full.optBoolean("available") || full.optLong("priceCents") <= 0)
      throw halt(400, "not_for_sale", "This game is not for sale.");
    if ("full".equals(u.owned.get(slug))) throw halt(409, "owned", "You already own this game.");
    String id = randomId(12);
    checkouts.put(id, new Checkout(u, slug, full));
    return ok(new JSONObject().put("url", baseUrl() + "/checkout/" + id));
  }

  /** Opening the checkout records a pending order; no payment exists here, so it never completes. */
  private Reply checkout(String id) throws Exception {
    Checkout c = checkouts.get(id);
    if (c == null) return html(404, "Unknown checkout", "<p>This checkout does not exist.</p>");
    if (c.order == null) {
      long n = ++seq;
      JSONObject game = games.get(c.slug);
      c.order = new JSONObject().put("id", n).put("number", "SVX-" + n).put("createdAt", now()).put("status", "pending")
          .put("currency", c.full.optString("currency", "USD")).put("totalCents", c.full.optLong("priceCents"))
          .put("items", new JSONArray().put(new JSONObject().put("title", game.optString("title")).put("slug", c.slug)
              .put("edition", "full").put("priceCents", c.full.optLong("priceCents"))));
      c.user.orders.add(0, c.order);
      System.out.println("[store] order SVX-" + n + " pending: " + c.user.username + " " + c.slug);
    }
    String back = "syvirix://purchase/" + c.slug + "?status=";
    return html(200, "Checkout", "<p>Order " + c.order.getString("number") + ": payment is not available on this server, "
        + "so the order stays pending.</p><p><a id=\"return\" href=\"" + back + "pending\">Return to the app</a></p>"
        + "<p><a id=\"cancel\" href=\"" + back + "cancelled\">Cancel and return to the app</a></p>");
  }

  // ---------------------------------------------------------------- inbox

  private static final class Upload {
    final User user;
    final String id, name;
    final long size;
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    int chunks;

    Upload(User user, String id, String name, long size) {
      this.user = user;
      this.id = id;
      this.name = name;
      this.size = size;
    }
  }

  private record Attachment(User user, String name, String mime, byte[] bytes) {
  }

  private Reply inbox(User u) throws Exception {
    for (JSONObject m : u.inbox) m.put("read", true);
    JSONArray list = new JSONArray();
    for (JSONObject g : games.values()) list.put(new JSONObject().put("slug", g.getString("slug")).put("title", g.optString("title")));
    return ok(new JSONObject().put("items", new JSONArray(u.inbox)).put("games", list)
        .put("limits", new JSONObject().put("files", FILES_PER_MESSAGE).put("file", FILE_LIMIT)).put("banned", false));
  }

  /** Chunks must come in order; an out-of-order chunk gets 409 "order" with the index wanted next. */
  private Reply upload(User u, Map<String, String> q, byte[] chunk) throws Exception {
    String id = q.getOrDefault("id", "");
    long idx = parseLong(q.get("idx")), size = parseLong(q.get("size"));
    Upload up;
    if (id.isEmpty()) {
      if (size <= 0 || size > FILE_LIMIT) throw halt(400, "size", "Files must be 1 byte to " + (FILE_LIMIT >> 20) + " MB.");
      up = new Upload(u, randomId(12), q.getOrDefault("name", "file"), size);
      uploads.put(up.id, up);
    } else {
      up = uploads.get(id);
      if (up == null || up.user != u) throw halt(404, "upload", "Unknown upload.");
    }
    if (idx < up.chunks) return ok(new JSONObject().put("id", up.id).put("next", up.chunks)); // a resend
    if (idx > up.chunks)
      return json(409, new JSONObject().put("error", "order").put("message", "Send chunk " + up.chunks + " first.")
          .put("id", up.id).put("next", up.chunks));
    if (up.data.size() + chunk.length > up.size) throw halt(400, "size", "More bytes than announced.");
    up.data.write(chunk);
    up.chunks++;
    return ok(new JSONObject().put("id", up.id).put("next", up.chunks).put("done", up.data.size() == up.size));
  }

  private Reply sendMessage(User u, JSONObject b) throws Exception {
    JSONArray ups = b.optJSONArray("ups") == null ? new JSONArray() : b.getJSONArray("ups");
    String text = b.optString("text").trim();
    if (text.isEmpty() && ups.length() == 0) throw halt(400, "empty", "Write a message or attach a file.");
    if (ups.length() > FILES_PER_MESSAGE) throw halt(400, "files", "At most " + FILES_PER_MESSAGE + " files.");
    JSONArray list = new JSONArray();
    for (int i = 0; i < ups.length(); i++) {
      Upload up = uploads.get(ups.optString(i));
      if (up == null || up.user != u || up.data.size() != up.size) throw halt(400, "upload", "An attachment did not finish uploading.");
    }
    for (int i = 0; i < ups.length(); i++) {
      Upload up = uploads.remove(ups.optString(i));
      String mime = URLConnection.guessContentTypeFromName(up.name);
      if (mime == null) mime = "application/octet-stream";
      long fid = ++seq;
      attachments.put(fid, new Attachment(u, up.name, mime, up.data.toByteArray()));
      list.put(new JSONObject().put("id", fid).put("mime", mime).put("name", up.name).put("bytes", up.size));
    }
    JSONObject msg = new JSONObject().put("id", ++seq).put("dir", "out").put("from", u.username)
        .put("game", b.optString("game")).put("kind", b.optString("kind")).put("text", text).put("files", list)
        .put("at", now()).put("status", "sent").put("device", b.optString("device")).put("lang", b.optString("lang"));
    u.inbox.add(msg);
    System.out.println("[store] inbox message from " + u.username + " about " + b.optString("game") + ": " + text
        + " (" + list.length() + " files)");
    return ok(new JSONObject().put("id", msg.getLong("id")));
  }

  private Reply attachment(User u, String id) {
    Attachment a = attachments.get(parseLong(id));
    if (a == null || a.user != u) return notFound();
    return new Reply(200, a.mime, a.bytes, null);
  }

  // ---------------------------------------------------------------- small helpers

  private void mail(User u, String subject, String text, String code) {
    String line = "[outbox] to " + u.email + " | " + subject + " | " + text;
    outbox.add(line);
    System.out.println(line);
    if (code != null) lastCodes.put(u.email, code);
  }

  /** At most 5 failures per key in 15 minutes, then 429 {"error":"limit"}. */
  private void checkLimit(String key) {
    List<Long> l = failures.get(key);
    if (l == null) return;
    l.removeIf(t -> System.currentTimeMillis() - t > 15 * 60_000L);
    if (l.size() >= 5) throw halt(429, "limit", "Too many tries. Wait a few minutes.");
  }

  private void fail(String key) {
    failures.computeIfAbsent(key, k -> new ArrayList<>()).add(System.currentTimeMillis());
  }

  private void setPassword(User u, String password) throws Exception {
    byte[] salt = new byte[16];
    random.nextBytes(salt);
    u.salt = Base64.getEncoder().encodeToString(salt);
    u.hash = pbkdf2(password, salt);
  }

  private static boolean checkPassword(User u, String password) throws Exception {
    return MessageDigest.isEqual(u.hash.getBytes(StandardCharsets.US_ASCII),
        pbkdf2(password, Base64.getDecoder().decode(u.salt)).getBytes(StandardCharsets.US_ASCII));
  }

  private static String pbkdf2(String password, byte[] salt) throws Exception {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20_000, 256);
    return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
  }

  private String sixDigits() {
    return String.format("%06d", random.nextInt(1_000_000));
  }

  /** n random bytes as base64url without padding (24 bytes give 32 chars). */
  private String randomId(int n) {
    byte[] b = new byte[n];
    random.nextBytes(b);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  private static String now() {
    return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
  }

  private static long parseLong(String s) {
    try {
      return Long.parseLong(s);
    } catch (Exception e) {
      return -1;
    }
  }

  private static JSONObject parse(byte[] raw) {
    try {
      return new JSONObject(new String(raw, StandardCharsets.UTF_8));
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String part : raw.split("&")) {
      int eq = part.indexOf('=');
      String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
      q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return q;
  }

  private interface Maker<T> {
    T make() throws Exception;
  }

  /** The JDK's own TLS pieces first: a Robolectric JVM may list Conscrypt before them. */
  private static <T> T jdk(Maker<T> first, Maker<T> fallback) throws Exception {
    try {
      return first.make();
    } catch (Exception e) {
      return fallback.make();
    }
  }

  private static SSLContext tls() throws Exception {
    return jdk(() -> SSLContext.getInstance("TLS", "SunJSSE"), () -> SSLContext.getInstance("TLS"));
  }

  /** -Dstubs.catalog=<file>, else stubs/catalog.json in the working directory or a parent of it. */
  private static Path findCatalog() throws IOException {
    String set = System.getProperty("stubs.catalog");
    if (set != null) return Path.of(set);
    for (Path d = Path.of("").toAbsolutePath(); d != null; d = d.getParent()) {
      Path f = d.resolve("stubs").resolve("catalog.json");
      if (Files.isRegularFile(f)) return f;
    }
    throw new IOException("stubs/catalog.json not found (set -Dstubs.catalog)");
  }
}
