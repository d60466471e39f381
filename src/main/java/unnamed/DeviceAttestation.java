/*
 * Static helpers for an Android app covering language choice and typography, device facts,
 * keystore-backed device keys, API calls with server failover, and update files. Update files are
 * handled by reading zip central directories (readZipEntries), making per-block signatures
 * (blockSignatures) and rebuilding a file from a base plus a delta (applyDelta), which first
 * checks the base with tailDigest. generateDeviceKey creates keys through tryGenerateKey, and
 * saveAttestation stores the new alias. openConnection reads that alias to derive a key-id header,
 * and decryptBundle reads it to unwrap an AES key. The volatile fields are shared across threads;
 * saveAttestation clears keyId so the next authenticated request recomputes it.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.LocaleList;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceAttestation {
  /**
   * Parallel to languageLabelIds by index, and both hold 14 entries; getLanguageLabel relies on
   * that alignment. Index 0, the empty code, stands for following the system language.
   */
  public static final String[] languageCodes = {
    "",
    "en",
    "zh-CN",
    "ja",
    "ko",
    "es",
    "pt-BR",
    "de",
    "fr",
    "ru",
    "tr",
    "pl",
    "ar",
    "fa"
  };
  public static final int[] languageLabelIds = {
    R.string.lang_system,
    R.string.lang_en,
    R.string.lang_zh,
    R.string.lang_ja,
    R.string.lang_ko,
    R.string.lang_es,
    R.string.lang_pt,
    R.string.lang_de,
    R.string.lang_fr,
    R.string.lang_ru,
    R.string.lang_tr,
    R.string.lang_pl,
    R.string.lang_ar,
    R.string.lang_fa
  };
  /**
   * Read by openConnection to find the stored key alias; while it is null, no key-id header can be
   * derived.
   */
  public static volatile Context appContext;
  /**
   * Serves both as the block length in blockSignatures and as the top weight of its weak checksum.
   */
  private static final int BLOCK = 16384;
  /**
   * Holds -1 until generateDeviceKey measures a StrongBox key's decrypt time in milliseconds; it
   * is reset to -1 at the start of each generation.
   */
  public static volatile int strongBoxLatency = -1;
  /**
   * Sent verbatim as the Accept-Language header on every connection from openConnection.
   */
  public static volatile String acceptLanguage = "en";
  /**
   * Cached hex key id: the first 16 bytes of the SHA-256 of the device public key, giving 32
   * characters. Null makes openConnection recompute it.
   */
  public static volatile String keyId;

  public static boolean localeOverridden;

  /**
   * Returns 12 bytes per full 16 KiB block of the entry starting at entry.offset: a 4-byte big-endian
   * weak checksum, then the first 8 bytes of the block's MD5. A trailing partial block is skipped.
   * For example, size 40000 gives count 2 and 24 bytes out, leaving the last 7232 bytes unsigned.
   */
  public static byte[] blockSignatures(final File f, final DeltaRow entry, final DownloadActionHandler job) throws IOException, NoSuchAlgorithmException,
      DeltaBuildException {
    // Integer division drops any partial block, so the output length is always a multiple of 12.
    final int count = (int) (entry.size / BLOCK);
    final byte[] out = new byte[count * 12];
    final byte[] buf = new byte[BLOCK];
    final MessageDigest md5 = MessageDigest.getInstance("MD5");
    try (final FileInputStream in = new FileInputStream(f)) {
      // The channel is positioned before the buffered wrapper exists, so the first buffered read
      // starts at the entry's data offset; the wrapper then reads ahead in 1 MiB chunks.
      in.getChannel().position(entry.offset);
      final DataInputStream din = new DataInputStream(new BufferedInputStream(in, 1 << 20));
      for (int i = 0; i < count; ++i) {
        // Checked on block 0 and then every 256 blocks; when job.canRetry() is true, the work
        // stops with DeltaBuildException.
        if ((i & 255) == 0 && job.canRetry()) {
          throw new DeltaBuildException();
        }
        din.readFully(buf);
        long a = 0;
        long b = 0;
        // b sums the bytes; a weights each byte by its distance from the block end, so byte 0
        // counts 16384 times and the last byte once. An all-zero block gives a weak value of 0.
        for (int k = 0; k < BLOCK; ++k) {
          final long x = buf[k] & 0xFF;
          b += x;
          a += x * (BLOCK - k);
        }
        // Only the low 16 bits of each sum survive: a fills the high half and b the low half.
        final int weak = (int) (((a & 0xFFFF) << 16) | (b & 0xFFFF));
        final int off = i * 12;
        // Stored big-endian, most significant byte first.
        out[off] = (byte) (weak >>> 24);
        out[off + 1] = (byte) (weak >>> 16);
        out[off + 2] = (byte) (weak >>> 8);
        out[off + 3] = (byte) weak;
        md5.reset();
        System.arraycopy(md5.digest(buf), 0, out, off + 4, 8);
      }
    }
    return out;
  }

  public static String getSocName() {
    // On API 31 and later, the SoC manufacturer and model are joined with "unknown" removed. If
    // both are "unknown", the trimmed result is empty and the method falls back to "HARDWARE /
    // BOARD".
    String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).replace("unknown", "").trim() : "";
    return soc.isEmpty() ? (Build.HARDWARE + " / " + Build.BOARD) : soc;
  }

  /**
   * Only the language part is matched, so regions are ignored: zh-TW becomes zh-CN and pt-PT
   * becomes pt-BR. Any other language yields "", which callers treat as system or default.
   */
  public static String toSupportedLanguage(final Locale locale) {
    return switch (locale.getLanguage()) {
      case "zh" -> "zh-CN";
      case "en" -> "en";
      case "ja" -> "ja";
      case "ko" -> "ko";
      case "es" -> "es";
      case "pt" -> "pt-BR";
      case "de" -> "de";
      case "fr" -> "fr";
      case "ru" -> "ru";
      case "tr" -> "tr";
      case "pl" -> "pl";
      case "ar" -> "ar";
      case "fa" -> "fa";
      default -> "";
    };
  }

  /**
   * Hashes only the last min(1 MiB, length) bytes. A 300 KB file is hashed whole, while for a 50
   * MB file only its final 1,048,576 bytes count. applyDelta compares this value against the delta
   * header.
   */
  public static String tailDigest(final File f) throws IOException, NoSuchAlgorithmException {
    final byte[] tail;
    final long len = f.length();
    final int n = (int) Math.min(1L << 20, len);
    tail = new byte[n];
    try (final RandomAccessFile raf = new RandomAccessFile(f, "r")) {
      // For files shorter than 1 MiB this seeks to 0.
      raf.seek(len - n);
      raf.readFully(tail);
    }
    return toHex(MessageDigest.getInstance("SHA-256").digest(tail));
  }

  /**
   * Returns null when the checks pass; otherwise it returns a localized warning. A debuggable
   * build gets tamper_modified at once, without the signature check.
   */
  public static String getTamperWarning(final Context ctx) {
    final ApplicationInfo ai = ctx.getApplicationInfo();
    if ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return ctx.getString(R.string.tamper_modified);
    try {
      final PackageManager pm = ctx.getPackageManager();
      final Signature[] signers;
      // API 28 and later report current signers through signingInfo; older releases use the
      // signatures array.
      if (Build.VERSION.SDK_INT >= 28)
        signers = pm.getPackageInfo(
            ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo.getApkContentsSigners();
      else signers = pm.getPackageInfo(
          ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
      // Passes when any signer certificate's SHA-256 hex equals the embedded constant.
      for (Signature s : signers)
        if (toHex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))
            .equals("98a7769562ded034b27f5ab5e552ead9f60549ef80f9d6ec0a95fac0dcd80cc9"))
          return null;
    } catch (Exception ignored) {}
    // Reached on any exception as well as on no match, so failures to read package info also
    // produce tamper_fake.
    return ctx.getString(R.string.tamper_fake);
  }

  /**
   * Below API 33, wraps the context in the locale saved under "lang". On API 33 and later the
   * context is returned unchanged, and getCurrentLanguage reads the language from LocaleManager
   * instead.
   */
  public static Context applySavedLocale(final Context ctx) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return ctx;
    final String tag = ctx.getSharedPreferences("syvirix", Context.MODE_PRIVATE).getString("lang", "");
    if (tag.isEmpty()) return ctx;
    final Locale locale = Locale.forLanguageTag(tag);
    // The JVM default locale is also changed, so Locale-sensitive formatting follows the chosen
    // language.
    Locale.setDefault(locale);
    final Configuration config = new Configuration(ctx.getResources().getConfiguration());
    config.setLocales(new LocaleList(locale));
    // A new context is returned; only the returned one carries the locale.
    return ctx.createConfigurationContext(config);
  }

  /**
   * Rebuilds output from base plus an opcode stream and returns the SHA-256 hex of everything
   * written, for the caller to compare. Progress is reported in bytes written. Cancellation,
   * signalled by job.canRetry(), throws DeltaBuildException.
   */
  public static String applyDelta(final File base, final File delta, final File output,
      final DotIndicatorUpdater progress, final DownloadActionHandler job)
      throws IOException, NoSuchAlgorithmException, DataFormatException, DeltaBuildException {
    final MessageDigest md = MessageDigest.getInstance("SHA-256");
    final byte[] copy = new byte[256 * 1024];
    // A raw (nowrap) inflater, reused for every op 3 block through reset and released in the
    // finally block.
    final Inflater inf = new Inflater(true);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(delta), 256 * 1024));
        RandomAccessFile bin = new RandomAccessFile(base, "r");
        OutputStream out = new BufferedOutputStream(new FileOutputStream(output), 256 * 1024)) {
      // Header layout: the 4-byte ASCII magic, an 8-byte new length, 32 bytes read and discarded,
      // an 8-byte base length and a 32-byte base tail digest.
      final byte[] magic = new byte[4];
      in.readFully(magic);
      if (!"ZDL1".equals(new String(magic, StandardCharsets.US_ASCII)))
        throw new IOException("not a delta");
      final long newLen = in.readLong();
      in.readFully(new byte[32]);
      final long baseLen = in.readLong();
      final byte[] baseSha = new byte[32];
      in.readFully(baseSha);
      // The base must match both the recorded length and the tailDigest value, or the delta is
      // refused.
      if (bin.length() != baseLen
          || !toHex(baseSha).equals(tailDigest(base))) throw new IOException("another installed build");
      // Counts bytes written. Progress reports use it, and it must equal newLen once the stream
      // ends.
      long at = 0;
      for (;;) {
        final int tag = in.readUnsignedByte();
        // Tag 0 ends the op stream.
        if (tag == 0) break;
        if (job.canRetry()) throw new DeltaBuildException();
        switch (tag) {
          // Op 1 copies a range from the base: an 8-byte offset, then a 4-byte unsigned length.
          // The copy goes in 256 KiB chunks with progress and a cancel check after each; 600 KiB,
          // for example, moves as 256, 256 and 88 KiB.
          case 1 -> {
            long off = in.readLong();
            // Masking reads the int as unsigned, so lengths up to 4 GiB minus 1 are possible.
            long len = in.readInt() & 0xFFFFFFFFL;
            bin.seek(off);
            while (len > 0) {
              final int n = (int) Math.min(copy.length, len);
              bin.readFully(copy, 0, n);
              out.write(copy, 0, n);
              md.update(copy, 0, n);
              len -= n;
              at += n;
              progress.onProgress(at);
              if (job.canRetry()) throw new DeltaBuildException();
            }
          }
          // Op 2 copies a 4-byte unsigned count of literal bytes straight from the delta,
          // reporting progress once after the whole run.
          case 2 -> {
            long len = in.readInt() & 0xFFFFFFFFL;
            while (len > 0) {
              final int n = (int) Math.min(copy.length, len);
              in.readFully(copy, 0, n);
              out.write(copy, 0, n);
              md.update(copy, 0, n);
              len -= n;
              at += n;
            }
            progress.onProgress(at);
          }
          // Op 3 is a deflated block: the raw size, then the compressed size, each limited to 64
          // MiB (1 << 26) to bound allocation.
          case 3 -> {
            final int raw = in.readInt();
            final int compressed = in.readInt();
            if (raw < 0 || compressed < 0 || raw > (1 << 26) || compressed > (1 << 26))
              throw new IOException("bad block");
            // Raw-mode inflation needs one extra dummy byte after the deflate data, so the buffer
            // is one byte longer than compressed and that spare zero byte is passed as input too.
            final byte[] gz = new byte[compressed + 1];
            in.readFully(gz, 0, compressed);
            final byte[] dec = new byte[raw];
            inf.reset();
            inf.setInput(gz, 0, compressed + 1);
            int done = 0;
            while (done < raw) {
              final int n = inf.inflate(dec, done, raw - done);
              // A zero result while finished, starved of input or awaiting a dictionary means no
              // further progress. The loop exits and the size check below rejects the short
              // output.
              if (n == 0 && (inf.finished() || inf.needsInput() || inf.needsDictionary()))
                break;
              done += n;
            }
            if (done != raw) throw new IOException("bad block");
            out.write(dec);
            md.update(dec);
            at += raw;
            progress.onProgress(at);
          }
          // Unknown tags abort with the tag value in the message.
          default -> throw new IOException("bad op " + tag);
        }
      }
      // Total bytes written must equal the header's new length.
      if (at != newLen) throw new IOException("wrong size");
    } finally {
      inf.end();
    }
    return toHex(md.digest());
  }

  /**
   * Scales a size in sp and sets letter spacing per UI language. CJK text keeps a 12 sp floor;
   * other languages floor at min(11, size). Example: ja at 10 gives max(12, 10.2) = 12; de at 14
   * gives max(11, 12.74) = 12.74; de at 10 gives max(10, 9.1) = 10.
   */
  public static void applyLanguageTypography(final TextView view, final float size, final float tracking) {
    final String language = getPrimaryLocale(view.getContext()).getLanguage();
    boolean cjkFloor = true;
    float scale = 1f;
    float spacing = tracking;
    switch (language) {
      case "ja", "ko", "zh" -> {
        scale = 1.02f;
        spacing = Math.min(tracking, .02f);
      }
      case "fr", "de", "pt", "es" -> {
        scale = .91f;
        spacing = Math.min(tracking, .01f);
        cjkFloor = false;
      }
      case "fa" -> {
        cjkFloor = false;
        spacing = 0f;
      }
      case "tr", "pl" -> {
        scale = .95f;
        spacing = Math.min(tracking, .02f);
        cjkFloor = false;
      }
      case "ru" -> {
        scale = .9f;
        spacing = -.01f;
        cjkFloor = false;
      }
      case "ar" -> {
        scale = .98f;
        cjkFloor = false;
        spacing = 0f;
      }
      // Other languages keep the requested tracking and a scale of 1, so the size stays unchanged.
      default -> cjkFloor = false;
    }
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(
        cjkFloor ? 12f : Math.min(11f, size),
        size * scale));
    view.setLetterSpacing(spacing);
    // Tabular figures give every digit the same width, so changing numbers don't shift.
    view.setFontFeatureSettings("tnum");
    // Arabic gets a 1.25 line-height multiplier and Persian 1.18.
    if ("fa".equals(language) || "ar".equals(language))
      view.setLineSpacing(0f, "ar".equals(language) ? 1.25f : 1.18f);
  }

  /**
   * Tries the current server, then failover targets, returning null once they run out. Attempts
   * are capped at servers.size(), so three servers allow at most three tries. The third failover
   * argument is always true here; sendApiRequest passes true only for GET and HEAD.
   */
  public static byte[] postBytes(final String path, final String token) {
    KeyPair server = ApiRouter.getCurrent();
    for (int attempt = 0; ; ++attempt) {
      try {
        return (byte[]) ApiRouter.runWithTimeout(new BytesRequest(server, path, token));
      } catch (final Exception failure) {
        server = attempt < ApiRouter.servers.size() - 1 ? ApiRouter.failover(server, failure, true) : null;
        if (server == null) return null;
      }
    }
  }

  /**
   * Uses a 20-second timeout with redirects not followed.
   */
  public static ApiResult requestApi(final String method, final String path, final JSONObject body, final String auth) {
    return sendApiRequest(method, path, body, auth, 20000, false);
  }

  /**
   * Never returns null. When failover is exhausted, it logs and returns status 0 with an empty
   * JSON body.
   */
  public static ApiResult sendApiRequest(
      final String method, final String path, final JSONObject body, final String auth, final int timeout, final boolean followRedirects) {
    KeyPair server = ApiRouter.getCurrent();
    for (int attempt = 0; ; ++attempt) {
      try {
        return (ApiResult) ApiRouter.runWithTimeout(
            new JsonRequest(server, method, path, body, auth, timeout, followRedirects));
      } catch (final Exception failure) {
        final KeyPair next = attempt < ApiRouter.servers.size() - 1
            ? ApiRouter.failover(
                server, failure, "GET".equals(method) || "HEAD".equals(method))
            : null;
        if (next == null) {
          // The query string is cut from the logged path, leaving only the route in the log.
          Log.w("SyvirixNet", method + " " + path.replaceAll("[?].*", "")
              + " on " + server + ": " + failure);
          return new ApiResult(0, new JSONObject());
        }
        server = next;
      }
    }
  }

  /**
   * Returns null on any unsuccessful result; generateDeviceKey accepts null and then skips
   * attestation.
   */
  public static JSONObject fetchAttestChallenge() {
    final ApiResult r = requestApi("GET", "/api/app/attest-challenge", null, null);
    return r.isSuccess() ? r.body : null;
  }

  /**
   * Returns a supported code, or "" for the system default. API 33 and later read the per-app
   * locale from LocaleManager; earlier releases read the "lang" preference.
   */
  public static String getCurrentLanguage(final MainActivity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      final LocaleList locales = activity.getSystemService(LocaleManager.class).getApplicationLocales();
      return locales.isEmpty() ? "" : toSupportedLanguage(locales.get(0));
    }
    return activity.getSharedPreferences("syvirix", Context.MODE_PRIVATE)
        .getString("lang", "");
  }

  /**
   * Stores the new alias and whether a certificate chain was produced, using commit so the write
   * finishes before returning. The cached keyId is then cleared. The previous key is deleted only
   * after the switch, and only when its alias differs.
   */
  public static void saveAttestation(final Context context, final AttestationPayload attestation) {
    final String previous = context.getSharedPreferences("syvirix", Context.MODE_PRIVATE)
        .getString("key_alias", "syvirix-device");
    context.getSharedPreferences("syvirix", Context.MODE_PRIVATE)
        .edit().putString("key_alias", attestation.appId).putBoolean("attested", attestation.attestation != null).commit();
    keyId = null;
    if (!previous.equals(attestation.appId)) deleteKeyAlias(previous);
  }

  /**
   * Falls back to "en" when the primary locale's language is not supported.
   */
  public static String getLanguageOrDefault(final Context context) {
    final String language = toSupportedLanguage(getPrimaryLocale(context));
    return language.isEmpty() ? "en" : language;
  }

  /**
   * Every failure is swallowed, including a missing alias.
   */
  public static void deleteKeyAlias(final String alias) {
    try {
      getAndroidKeyStore().deleteEntry(alias);
    } catch (final Exception ignored) {
    }
  }

  /**
   * Lists zip entries without inflating them. It finds the end-of-central-directory record, reads
   * the central directory, and for each entry reads the local header to find where its data
   * starts. All fields are little-endian.
   */
  public static ArrayList<DeltaRow> readZipEntries(final File f) throws IOException {
    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
      final long fileLen = raf.length();
      // EOCD can be followed by up to 65535 bytes of zip comment
      final byte[] tail = new byte[(int) Math.min(fileLen, 22 + 65535)];
      raf.seek(fileLen - tail.length);
      raf.readFully(tail);
      int eocd = -1;
      // The scan runs backwards from the last position where a 22-byte record fits, so the
      // signature nearest the end wins.
      for (int i = tail.length - 22; i >= 0; --i) {
        if (readUnsignedInt(tail, i) == 0x06054B50L) {
          eocd = i;
          break;
        }
      }
      if (eocd < 0) throw new IOException("no zip end");
      // The end record holds the entry count at offset 10, the directory size at 12 and the
      // directory offset at 16.
      final int count = readUnsignedShort(tail, eocd + 10);
      final long dirLen = readUnsignedInt(tail, eocd + 12);
      final long dirAt = readUnsignedInt(tail, eocd + 16);
      // Reject zip64 markers and central directories that are out of range or larger than 64 MiB
      if (count == 0xFFFF || dirAt == 0xFFFFFFFFL || dirAt + dirLen > fileLen || dirLen > (64L << 20))
        throw new IOException("zip64");
      final byte[] dir = new byte[(int) dirLen];
      raf.seek(dirAt);
      raf.readFully(dir);
      final ArrayList<DeltaRow> out = new ArrayList<>(count);
      final byte[] head = new byte[30];
      int at = 0;
      for (int i = 0; i < count; ++i) {
        if (readUnsignedInt(dir, at) != 0x02014B50L) throw new IOException("bad zip");
        // Central header fields: method at 10, CRC at 16, compressed and uncompressed sizes at 20
        // and 24, name, extra and comment lengths at 28, 30 and 32, local header offset at 42, and
        // the name at 46.
        final int method = readUnsignedShort(dir, at + 10);
        final long crc = readUnsignedInt(dir, at + 16);
        final long csize = readUnsignedInt(dir, at + 20);
        final long usize = readUnsignedInt(dir, at + 24);
        final int nameLen = readUnsignedShort(dir, at + 28);
        final int extraLen = readUnsignedShort(dir, at + 30);
        final int commentLen = readUnsignedShort(dir, at + 32);
        final long localHeaderAt = readUnsignedInt(dir, at + 42);
        raf.seek(localHeaderAt);
        raf.readFully(head);
        if (readUnsignedInt(head, 0) != 0x04034B50L) throw new IOException("bad zip");
        final String name = new String(dir, at + 46, nameLen, StandardCharsets.UTF_8);
        // The local header's own name and extra lengths, at 26 and 28, are used because they can
        // differ from the central ones.
        final long dataAt = localHeaderAt + 30 + readUnsignedShort(head, 26) + readUnsignedShort(head, 28);
        out.add(new DeltaRow(name, crc, csize, usize, method, dataAt));
        // Moves to the next central header past this one's variable-length fields.
        at += 46 + nameLen + extraLen + commentLen;
      }
      return out;
    }
  }

  /**
   * A challenge is used only when the bundle is present, its challenge is non-empty and mode is
   * not "off". The timestamped alias avoids clashing with the key in use until saveAttestation
   * switches over. StrongBox is tried first and must pass a decrypt round trip; otherwise a
   * regular key is tried with the challenge, then without one.
   */
  public static AttestationPayload generateDeviceKey(final Context context, final JSONObject challengeBundle) throws IOException,
      KeyStoreException, NoSuchAlgorithmException, CertificateException {
    final byte[] challenge = challengeBundle != null
        && !challengeBundle.optString("challenge").isEmpty()
        && !"off".equals(challengeBundle.optString("mode"))
        ? Base64.decode(challengeBundle.optString("challenge"), Base64.NO_WRAP) : null;
    final String alias = "syvirix-device-" + System.currentTimeMillis();
    final boolean strongBox = Build.VERSION.SDK_INT >= 28
        && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    boolean ok = false;
    strongBoxLatency = -1;
    if (strongBox && tryGenerateKey(alias, challenge, true)) {
      strongBoxLatency = measureRsaLatency(alias);
      if (strongBoxLatency >= 0) ok = true;
      else deleteKeyAlias(alias);
    }
    // The challenge-free retry runs only when a challenge was given, because otherwise it would
    // repeat the previous attempt.
    if (!ok && !tryGenerateKey(alias, challenge, false) && (challenge == null || !tryGenerateKey(alias, null, false)))
      throw new IllegalStateException("keystore");
    // Records the StrongBox latency, a fresh measurement when a challenge was used, or -1
    // otherwise.
    final int retryCount = ok ? strongBoxLatency : challenge != null ? measureRsaLatency(alias) : -1;
    final KeyStore ks = getAndroidKeyStore();
    final Certificate[] chain = ks.getCertificateChain(alias);
    JSONArray chainJson = null;
    // The chain is sent only for an attested key whose chain goes beyond the leaf certificate.
    if (challenge != null && chain != null && chain.length > 1) {
      chainJson = new JSONArray();
      for (final Certificate certificate : chain) chainJson.put(
          Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
    }
    // The public key comes from the leaf certificate for the alias and is sent as Base64 of its
    // encoded form.
    final String publicKey = Base64.encodeToString(ks.getCertificate(alias).getPublicKey().getEncoded(), Base64.NO_WRAP);
    final AttestationPayload payload = new AttestationPayload(alias, publicKey, chainJson);
    payload.retryCount = retryCount;
    return payload;
  }

  /**
   * Any failure is swallowed, leaving whatever fields were already set. Memory is shifted into
   * MiB, so 8,589,934,592 bytes becomes 8192.
   */
  public static JSONObject collectDeviceInfo(final Context context) {
    final JSONObject payload = new JSONObject();
    try {
      final ActivityManager activityManager = (ActivityManager) context
          .getSystemService(Context.ACTIVITY_SERVICE);
      if (activityManager != null) {
        final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memory);
        payload.put("ram_mb", memory.totalMem >> 20).put("avail_mb", memory.availMem >> 20);
      }
      payload.put("model", Build.MODEL)
          .put("maker", Build.MANUFACTURER)
          .put("android", Build.VERSION.RELEASE)
          .put("sdk", Build.VERSION.SDK_INT)
          .put("soc", getSocName())
          .put("gpu", getGpuRenderer(context));
    } catch (final Throwable ignored) {
    }
    return payload;
  }

  /**
   * Cached per Build.FINGERPRINT. Otherwise it makes a 1x1 pbuffer with an ES 2 context just to
   * read the GL vendor, renderer and version strings, then tears it all down.
   */
  public static String getGpuRenderer(final Context context) {
    final SharedPreferences cache = context
        .getSharedPreferences("devinfo", Context.MODE_PRIVATE);
    if (Build.FINGERPRINT.equals(cache.getString("fp", null))) return cache.getString("gpu", "");
    EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    EGLSurface surface = EGL14.EGL_NO_SURFACE;
    String value = "";
    try {
      display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
      final int[] version = new int[2];
      if (display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, version, 0, version, 1)) {
        final int[] attributes = {
          EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
          EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] count = new int[1];
        if (EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] >= 1) {
          eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[] {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
          }, 0);
          surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[] {
            EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE
          }, 0);
          // glGetString needs a current context, so the strings are read only after eglMakeCurrent
          // succeeds.
          if (eglContext != EGL14.EGL_NO_CONTEXT && surface != EGL14.EGL_NO_SURFACE
              && EGL14.eglMakeCurrent(display, surface, surface, eglContext)) {
            final String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            final String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            final String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
            value = ((vendor != null ? vendor : "") + " "
                + (renderer != null ? renderer : "")
                + (glVersion != null ? " (" + glVersion + ")" : "")).trim();
          }
        }
      }
    } catch (final Throwable ignored) {
    } finally {
      // Teardown unbinds first, then destroys the surface and context, then terminates the
      // display.
      try {
        if (display != EGL14.EGL_NO_DISPLAY) {
          EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
          if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
          if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, eglContext);
          EGL14.eglTerminate(display);
        }
      } catch (final Throwable ignored) {
      }
    }
    // Even an empty result is cached, so a failed probe is not repeated until the fingerprint
    // changes.
    cache.edit().putString("fp", Build.FINGERPRINT).putString("gpu", value).apply();
    return value;
  }

  /**
   * Two lowercase hex digits per byte; an empty array gives "".
   */
  public static String toHex(final byte[] input) {
    final StringBuilder value = new StringBuilder();
    for (final byte current : input) {
      value.append(String.format("%02x", current));
    }
    return value.toString();
  }

  public static KeyStore getAndroidKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // The keystore must be loaded before use; the Android keystore takes a null parameter.
    ks.load(null);
    return ks;
  }

  /**
   * Little-endian: bytes 0x50, 0x4B give 0x4B50.
   */
  public static int readUnsignedShort(final byte[] data, final int offset) {
    return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
  }

  /**
   * Combines two little-endian shorts; the mask keeps the result non-negative.
   */
  public static long readUnsignedInt(final byte[] data, final int offset) {
    return (readUnsignedShort(data, offset) | ((long) readUnsignedShort(data, offset + 2) << 16)) & 4294967295L;
  }

  /**
   * Reads the first locale of the given context's configuration, so a context from
   * applySavedLocale reports the saved language.
   */
  public static Locale getPrimaryLocale(final Context context) {
    return context.getResources().getConfiguration().getLocales().get(0);
  }

  /**
   * Creates a 2048-bit RSA key for decryption only, with OAEP padding and SHA-1 or SHA-256
   * digests, matching the OAEP SHA-1 cipher in decryptBundle and measureRsaLatency. It returns
   * false when generation fails.
   */
  public static boolean tryGenerateKey(final String alias, final byte[] challenge, final boolean strongBox) {
    try {
      final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
          .setKeySize(2048)
          .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
      if (challenge != null) builder.setAttestationChallenge(challenge);
      if (strongBox && Build.VERSION.SDK_INT >= 28) {
        CompatUtils.enableStrongBox(builder);
      }
      if (challenge != null && Build.VERSION.SDK_INT >= 31) {
        // First try with device properties attestation; if that fails, drop it and retry without.
        EffectsHelper.enableDevicePropertiesAttestation(builder);
        boolean generated = false;
        try {
          final KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
          generator.initialize(builder.build());
          generator.generateKeyPair();
          generated = true;
        } catch (final Exception ignored) {
        }
        if (generated) return true;
        // The partly created alias is removed before retrying under the same name.
        deleteKeyAlias(alias);
        EffectsHelper.disableDevicePropertiesAttestation(builder);
      }
      final KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
      generator.initialize(builder.build());
      generator.generateKeyPair();
      return true;
    } catch (final Exception ignored) {
      // remove any partially created key before reporting failure
      deleteKeyAlias(alias);
      return false;
    }
  }

  /**
   * Linear lookup. An unknown code is returned as-is, and "" maps to the system-language label.
   */
  public static String getLanguageLabel(final Context c, final String code) {
    for (int i = 0; i < languageCodes.length; ++i)
      if (languageCodes[i].equals(code)) return c.getString(languageLabelIds[i]);
    return code;
  }

  // Two-layer pill: a top-to-bottom white highlight gradient under a dark base with a thin border.
  public static LayerDrawable createPillBackground(final MainActivity activity) {
    final float radius = WidgetFactory.dpToPx(activity, 16);
    // At least 1 px so the border stays visible on low-density screens.
    final int strokeWidth = Math.max(1, WidgetFactory.dpToPx(activity, 1));

    final GradientDrawable highlight = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0x29FFFFFF, 0x14FFFFFF});
    highlight.setCornerRadius(radius);

    final GradientDrawable base = new GradientDrawable();
    base.setColor(0xFF141418);
    base.setCornerRadius(radius);
    base.setStroke(strokeWidth, 0x14FFFFFF);

    final LayerDrawable layers = new LayerDrawable(new Drawable[] {highlight, base});
    // The base is inset from the top by one stroke width so the highlight shows as a thin top edge.
    layers.setLayerInset(1, 0, strokeWidth, 0, 0);
    return layers;
  }

  /**
   * Rejects null paths, relative paths and paths beginning with "//". It sets 12 s connect and 20
   * s read timeouts. Authenticated requests also carry the bearer token and, when available, a key
   * id.
   */
  public static HttpURLConnection openConnection(final KeyPair server, final String path, final String auth) throws IOException {
    if (path == null || !path.startsWith("/") || path.startsWith("//"))
      throw new IllegalArgumentException("path");
    final HttpURLConnection c = ApiRouter.openConnection(server, path);
    c.setConnectTimeout(12_000);
    c.setReadTimeout(20_000);
    c.setRequestProperty("Accept", "application/json");
    c.setRequestProperty("Accept-Language", acceptLanguage);
    c.setRequestProperty("User-Agent", "SyvirixApp/1.24.13 Android");
    if (auth != null) {
      c.setRequestProperty("Authorization", "Bearer " + auth);
      // The key id is derived lazily from the stored alias's certificate. Any failure leaves the
      // header off, and the next call tries again.
      String kid = keyId;
      if (kid == null && appContext != null) {
        try {
          final Certificate cert = getAndroidKeyStore().getCertificate(
              appContext.getSharedPreferences("syvirix", Context.MODE_PRIVATE).getString("key_alias", "syvirix-device"));
          final byte[] d = MessageDigest.getInstance("SHA-256").digest(
              cert.getPublicKey().getEncoded());
          final StringBuilder h = new StringBuilder();
          for (int i = 0; i < 16; i++) h.append(String.format("%02x", d[i] & 0xff));
          keyId = kid = h.toString();
        } catch (final Exception ignored) {}
      }
      if (kid != null) c.setRequestProperty("X-Syvirix-Kid", kid);
    }
    return c;
  }

  /**
   * The bundle layout is "ZPK1", a 12-byte GCM nonce at bytes 4 to 15, then ciphertext and tag
   * from byte 16. The appId and version form the AAD, so a mismatch fails authentication. The
   * plaintext is a zip read fully into memory; directories are skipped and a repeated name keeps
   * its last entry.
   */
  public static HashMap<String, byte[]> decryptBundle(final Context context, final File bundle, final String wrappedBase64, final String appId, final int version)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
      UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    final Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
    rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) getAndroidKeyStore().getKey(
        context.getSharedPreferences("syvirix", Context.MODE_PRIVATE).getString("key_alias", "syvirix-device"), null));
    // The AES key is unwrapped with the device private key under the alias saveAttestation stored.
    final byte[] key = rsa.doFinal(Base64.decode(wrappedBase64, Base64.NO_WRAP));
    final byte[] data;
    try (final FileInputStream in = new FileInputStream(bundle)) {
      data = readStream(in);
    }
    // 32 bytes is the 16-byte header plus the 16-byte GCM tag, the smallest valid bundle.
    if (data.length < 32 || data[0] != 'Z' || data[1] != 'P' || data[2] != 'K' || data[3] != '1')
      throw new IllegalStateException("not a Syvirix bundle");
    final Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 4, 12));
    aes.updateAAD(("syvirix:" + appId + ":" + version).getBytes(StandardCharsets.UTF_8));
    final byte[] zip = aes.doFinal(data, 16, data.length - 16);
    // The unwrapped key bytes are cleared once the cipher no longer needs them.
    Arrays.fill(key, (byte) 0);
    final HashMap<String, byte[]> entries = new HashMap<>();
    try (final ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; )
        if (!e.isDirectory()) entries.put(e.getName(), readStream(zin));
    }
    return entries;
  }

  /**
   * Encrypts 32 random bytes with the public key and times only the keystore decrypt. The result
   * is in milliseconds, rounded up and capped at 60000: 1,500,001 ns gives 2. It returns -1 on
   * failure or when the plaintext differs.
   */
  public static int measureRsaLatency(final String alias) {
    try {
      final byte[] nonce = new byte[32];
      new SecureRandom().nextBytes(nonce);
      // Re-parsing the encoded key through KeyFactory yields a software public key for the
      // encryption step.
      final PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(getAndroidKeyStore().getCertificate(alias).getPublicKey().getEncoded()));
      final Cipher enc = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
      enc.init(Cipher.ENCRYPT_MODE, pub);
      final byte[] ct = enc.doFinal(nonce);
      final PrivateKey priv = (PrivateKey) getAndroidKeyStore().getKey(alias, null);
      final long start = System.nanoTime();
      final Cipher dec = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
      dec.init(Cipher.DECRYPT_MODE, priv);
      final byte[] pt = dec.doFinal(ct);
      final long ns = System.nanoTime() - start;
      if (Arrays.equals(pt, nonce))
        return (int) Math.min(60_000, (ns + 999_999) / 1_000_000);
    } catch (final Exception ignored) {
    }
    return -1;
  }

  /**
   * Reads until read returns a non-positive count and gathers everything in memory.
   */
  public static byte[] readStream(final InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[16384];
    for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
    return out.toByteArray();
  }
}
