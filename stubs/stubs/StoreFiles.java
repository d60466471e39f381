// Replacement for the store server, for local runs and tests: builds the files the catalog lists
// (APKs, encrypted .zpk web bundles, world volumes, the self-update, placeholder JPEGs and the TLS
// certificate) into a temp dir at start, and fills their real SHA-256 and sizes into the catalog.
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

final class StoreFiles {
  final Path dir;
  /** Downloadable files by key: "apk/<slug>", "bundle/<slug>", "update", "volume/<slug>/<file>". */
  final Map<String, Path> files = new HashMap<>();
  /** AES key of each web bundle, by "<slug>:<v>"; never leaves the server (the licence never grants). */
  final Map<String, byte[]> bundleKeys = new HashMap<>();
  /** Volume list of each world pack, by slug, as POST /api/app/volumes returns it. */
  final Map<String, JSONArray> volumes = new HashMap<>();
  /** Placeholder images by request path below /api/app/ (e.g. "cover/star-drift"). */
  final Map<String, byte[]> images = new HashMap<>();
  /** The app's previous build, when the catalog names one that exists: the self-update is made from it. */
  Path previousApp;
  Path keyStore, trustStore;
  final String storePassword;
  private final SecureRandom random = new SecureRandom();

  StoreFiles(Path dir) {
    this.dir = dir;
    byte[] pw = new byte[12];
    random.nextBytes(pw);
    storePassword = hex(pw);
  }

  /** Builds every file and fills sha256/size (and apk.v, world.set) into the catalog objects. */
  void build(JSONObject catalog, Path catalogDir) throws Exception {
    JSONArray games = catalog.getJSONArray("games");
    for (int i = 0; i < games.length(); i++) {
      JSONObject g = games.getJSONObject(i);
      String slug = g.getString("slug");
      JSONObject apk = g.optJSONObject("apk");
      if (apk != null) {
        Path f = write("apk/" + slug + ".apk", apk(g.getString("package"), apk.optLong("versionCode"), g.optString("title")));
        files.put("apk/" + slug, f);
        describe(apk, f);
        // The app compares a 12-char licence "v" with the checksum prefix, so the build id is that prefix.
        apk.put("v", apk.getString("sha256").substring(0, 12));
      }
      JSONObject bundle = g.optJSONObject("bundle");
      if (bundle != null) {
        int v = bundle.getInt("v");
        byte[] key = new byte[32];
        random.nextBytes(key);
        bundleKeys.put(slug + ":" + v, key);
        Path f = write("bundle/" + slug + ".zpk", zpk(slug, v, key, webGame(g.optString("title"), g.optString("accent"))));
        files.put("bundle/" + slug, f);
        describe(bundle, f);
      }
      JSONObject world = g.optJSONObject("world");
      if (world != null) buildWorld(slug, world);
      images(g, "cover", "hero");
      for (int n = 1; n <= g.optInt("shots"); n++) image("shot/" + slug + "/" + n, shade(g.optString("accent"), Math.max(0.3f, 0.9f - n * 0.15f)), 640, 360);
    }
    JSONObject extras = catalog.optJSONObject("extras");
    if (extras != null) {
      for (Object o : iter(extras.optJSONArray("upcoming"))) images((JSONObject) o, "upcover", "uphero");
      for (Object o : iter(extras.optJSONArray("world"))) images((JSONObject) o, "world");
      for (Object o : iter(extras.optJSONArray("news"))) images((JSONObject) o, "newsimg");
      for (Object o : iter(extras.optJSONArray("chart")))
        image("steam/" + ((JSONObject) o).optLong("appid"), shade("#1b2838", 1f + ((JSONObject) o).optInt("rank") * 0.4f), 184, 69);
    }
    for (Object o : iter(catalog.optJSONArray("avatars")))
      image("avatar/" + ((JSONObject) o).getString("id") + ".jpg", shade(((JSONObject) o).optString("color"), 1f), 128, 128);
    JSONObject app = catalog.optJSONObject("app");
    if (app != null) {
      byte[] update = apk(app.getString("package"), app.optLong("versionCode"), "Syvirix " + app.optString("versionName"));
      JSONObject previous = app.optJSONObject("previous");
      Path base = previous == null ? null : catalogDir.resolve(previous.getString("path")).normalize();
      if (base != null && Files.isRegularFile(base)) {
        // The new build is the previous one with the new manifest and the placeholder entry.
        previousApp = base;
        update = StoreDeltas.replaceEntries(Files.readAllBytes(base), update);
      }
      Path f = write("update.apk", update);
      files.put("update", f);
      describe(app, f);
    }
  }

  /** World volumes: deterministic bytes per slug, so the set id only changes when the data does. */
  private void buildWorld(String slug, JSONObject world) throws Exception {
    int n = Math.max(1, world.optInt("n", 1));
    long total = Math.max(n, world.optLong("bytes", 65536L * n));
    Random bytes = new Random(slug.hashCode());
    JSONArray list = new JSONArray();
    MessageDigest set = MessageDigest.getInstance("SHA-256");
    for (int i = 1; i <= n; i++) {
      byte[] data = new byte[(int) (i < n ? total / n : total - (total / n) * (n - 1))];
      bytes.nextBytes(data);
      String file = slug + "-vol" + i + ".pak";
      Path f = write("world/" + slug + "/" + file, data);
      files.put("volume/" + slug + "/" + file, f);
      String sha = sha256(f);
      set.update(sha.getBytes(StandardCharsets.US_ASCII));
      list.put(new JSONObject().put("name", "Volume " + i).put("file", file).put("bytes", data.length)
          .put("sha256", sha).put("url", "/api/app/volume/" + slug + "/" + file).put("step", i));
    }
    volumes.put(slug, list);
    world.put("n", n).put("bytes", total).put("set", hex(set.digest()).substring(0, 16));
  }

  /**
   * A small zip standing in for an APK; a stored entry keeps the delta row code paths realistic.
   * The app installs only an archive the platform parses (binary manifest of the right package),
   * so the manifest is aapt's, the build's own tool, when it is there.
   */
  static byte[] apk(String pkg, long versionCode, String title) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      String manifest = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
          + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>\n";
      byte[] made = aapt(manifest);
      try (ZipInputStream in = made == null ? null : new ZipInputStream(new ByteArrayInputStream(made))) {
        for (ZipEntry e; in != null && (e = in.getNextEntry()) != null; ) {
          zip.putNextEntry(new ZipEntry(e.getName()));
          in.transferTo(zip);
        }
      }
      if (made == null) {
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(manifest.getBytes(StandardCharsets.UTF_8));
      }
      byte[] res = ("Placeholder build of " + title + " (" + pkg + " " + versionCode + ")\n").repeat(64).getBytes(StandardCharsets.UTF_8);
      ZipEntry stored = new ZipEntry("res/raw/build.txt");
      stored.setMethod(ZipEntry.STORED);
      stored.setSize(res.length);
      CRC32 crc = new CRC32();
      crc.update(res);
      stored.setCrc(crc.getValue());
      zip.putNextEntry(stored);
      zip.write(res);
    }
    return out.toByteArray();
  }

  /** aapt's package of this manifest, or null without aapt and the framework resources. */
  private static byte[] aapt(String manifest) {
    Path framework = Path.of("/usr/share/android-framework-res/framework-res.apk");
    try {
      if (!Files.exists(framework)) return null;
      Path dir = Files.createTempDirectory("apk"), xml = dir.resolve("AndroidManifest.xml"), apk = dir.resolve("out.apk");
      Files.writeString(xml, manifest);
      Process p = new ProcessBuilder("aapt", "package", "-f", "-M", xml.toString(), "-I", framework.toString(),
          "-F", apk.toString()).redirectErrorStream(true).start();
      p.getInputStream().readAllBytes();
      return p.waitFor() == 0 ? Files.readAllBytes(apk) : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** A tiny playable page: a square that follows taps, in the game's accent colour. */
  static Map<String, byte[]> webGame(String title, String accent) {
    Map<String, byte[]> m = new HashMap<>();
    m.put("index.html", ("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
        + "<link rel=\"stylesheet\" href=\"style.css\"></head><body><h1>" + title + "</h1>"
        + "<canvas id=\"c\" width=\"320\" height=\"240\"></canvas><script src=\"game.js\"></script></body></html>\n")
        .getBytes(StandardCharsets.UTF_8));
    m.put("style.css", ("body{background:#0b0b0d;color:#fff;font-family:sans-serif}canvas{border:1px solid " + accent + "}\n")
        .getBytes(StandardCharsets.UTF_8));
    m.put("game.js", ("var c=document.getElementById('c'),g=c.getContext('2d'),x=150,y=110;"
        + "function d(){g.fillStyle='#0b0b0d';g.fillRect(0,0,320,240);g.fillStyle='" + accent + "';g.fillRect(x,y,20,20);}"
        + "c.onclick=function(e){x=e.offsetX-10;y=e.offsetY-10;d();};d();\n").getBytes(StandardCharsets.UTF_8));
    return m;
  }

  /** .zpk (§5.4): "ZPK1" | 12-byte nonce | AES-GCM(zip) with AAD "syvirix:<slug>:<v>" and a 16-byte tag. */
  static byte[] zpk(String slug, int v, byte[] key, Map<String, byte[]> entries) throws Exception {
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
      for (Map.Entry<String, byte[]> e : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(e.getKey()));
        zip.write(e.getValue());
      }
    }
    byte[] nonce = new byte[12];
    new SecureRandom().nextBytes(nonce);
    Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    aes.updateAAD(("syvirix:" + slug + ":" + v).getBytes(StandardCharsets.UTF_8));
    byte[] sealed = aes.doFinal(zipped.toByteArray());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write("ZPK1".getBytes(StandardCharsets.US_ASCII));
    out.write(nonce);
    out.write(sealed);
    return out.toByteArray();
  }

  /**
   * TLS: a fresh key pair and self-signed certificate from the JDK's keytool (SANs for the IP the
   * app connects to and the SNI name it sends), plus a trust store holding only that certificate.
   */
  void makeCertificate() throws Exception {
    keyStore = dir.resolve("server.p12");
    trustStore = dir.resolve("trust.p12");
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "store", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
        "-dname", "CN=store.local.test", "-ext", "SAN=IP:127.0.0.1,DNS:store.local.test",
        "-keystore", keyStore.toString(), "-storetype", "PKCS12",
        "-storepass", storePassword, "-keypass", storePassword)
        .redirectErrorStream(true).start();
    String log;
    try (InputStream in = p.getInputStream()) {
      log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    if (p.waitFor() != 0) throw new IOException("keytool failed: " + log);
    KeyStore ks = pkcs12();
    try (InputStream in = Files.newInputStream(keyStore)) {
      ks.load(in, storePassword.toCharArray());
    }
    Certificate cert = ks.getCertificate("store");
    KeyStore ts = pkcs12();
    ts.load(null, null);
    ts.setCertificateEntry("store", cert);
    try (var out = Files.newOutputStream(trustStore)) {
      ts.store(out, storePassword.toCharArray());
    }
  }

  /** The JDK's own PKCS12 (a test JVM may list other providers first). */
  static KeyStore pkcs12() throws Exception {
    try {
      return KeyStore.getInstance("PKCS12", "SUN");
    } catch (Exception e) {
      return KeyStore.getInstance("PKCS12");
    }
  }

  private void images(JSONObject item, String... kinds) throws IOException {
    String slug = item.optString("slug");
    for (String kind : kinds) {
      boolean wide = !kind.contains("cover");
      image(kind + "/" + slug, shade(item.optString("accent", "#5ee7ff"), wide ? 0.6f : 1f), wide ? 640 : 300, wide ? 360 : 400);
    }
  }

  private void image(String path, Color color, int w, int h) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    var g = img.createGraphics();
    g.setColor(color);
    g.fillRect(0, 0, w, h);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!ImageIO.write(img, "jpg", out)) throw new IOException("no JPEG writer");
    images.put(path, out.toByteArray());
  }

  static Color shade(String hex, float f) {
    Color c;
    try {
      c = Color.decode(hex);
    } catch (Exception e) {
      c = Color.GRAY;
    }
    return new Color(Math.min(255, (int) (c.getRed() * f)), Math.min(255, (int) (c.getGreen() * f)), Math.min(255, (int) (c.getBlue() * f)));
  }

  private Path write(String name, byte[] data) throws IOException {
    Path f = dir.resolve(name);
    Files.createDirectories(f.getParent());
    Files.write(f, data);
    return f;
  }

  private static void describe(JSONObject o, Path f) throws Exception {
    o.put("sha256", sha256(f)).put("size", Files.size(f));
  }

  static String sha256(Path f) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)));
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x & 0xff));
    return s.toString();
  }

  static Iterable<Object> iter(JSONArray a) {
    java.util.List<Object> l = new java.util.ArrayList<>();
    for (int i = 0; a != null && i < a.length(); i++) l.add(a.opt(i));
    return l;
  }
}
