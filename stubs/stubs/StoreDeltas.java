// Replacement for the store server, for local runs and tests: the delta ("smart update") builder
// (../shared/gaps/server.md §5.3). It reads zips as they are stored, makes a new build from an old
// one by swapping entries, and writes ZDL1 packages: entry data the installed base already holds
// (same name, method, CRC and size) is copied from it, stored entries are matched block by block
// against the signatures the app sends, and everything else goes as deflated literal data.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONObject;

final class StoreDeltas {
  static final int BLOCK = 16384;

  /** One zip entry as stored: its local record (header, data, descriptor) and central record. */
  record Entry(String name, int method, long crc, long csize, long size, long dataAt, byte[] local, byte[] central) {
  }

  static List<Entry> entries(byte[] zip) throws IOException {
    int eocd = -1;
    for (int i = zip.length - 22; i >= Math.max(0, zip.length - 22 - 65535) && eocd < 0; i--) if (u32(zip, i) == 0x06054b50L) eocd = i;
    if (eocd < 0) throw new IOException("not a zip");
    List<Entry> out = new ArrayList<>();
    int at = (int) u32(zip, eocd + 16);
    for (int n = u16(zip, eocd + 10); n > 0; n--) {
      if (u32(zip, at) != 0x02014b50L) throw new IOException("bad zip");
      int nameLen = u16(zip, at + 28), centralLen = 46 + nameLen + u16(zip, at + 30) + u16(zip, at + 32);
      int lh = (int) u32(zip, at + 42);
      long csize = u32(zip, at + 20);
      long dataAt = lh + 30 + u16(zip, lh + 26) + u16(zip, lh + 28);
      long end = dataAt + csize;
      if ((u16(zip, lh + 6) & 8) != 0) end += u32(zip, (int) end) == 0x08074b50L ? 16 : 12; // data descriptor
      out.add(new Entry(new String(zip, at + 46, nameLen, StandardCharsets.UTF_8), u16(zip, at + 10), u32(zip, at + 16),
          csize, u32(zip, at + 24), dataAt, Arrays.copyOfRange(zip, lh, (int) end), Arrays.copyOfRange(zip, at, at + centralLen)));
      at += centralLen;
    }
    out.sort((a, b) -> Long.compare(a.dataAt, b.dataAt));
    return out;
  }

  /** A new build from an old one: the old entries as they are, those named in the new one replaced or added. */
  static byte[] replaceEntries(byte[] base, byte[] changes) throws IOException {
    Map<String, Entry> all = new LinkedHashMap<>();
    for (Entry e : entries(base)) all.put(e.name, e);
    for (Entry e : entries(changes)) all.put(e.name, e);
    ByteArrayOutputStream out = new ByteArrayOutputStream(), dir = new ByteArrayOutputStream();
    for (Entry e : all.values()) {
      byte[] central = e.central.clone();
      put32(central, 42, out.size());
      out.writeBytes(e.local);
      dir.writeBytes(central);
    }
    byte[] end = new byte[22];
    put32(end, 0, 0x06054b50L);
    end[8] = end[10] = (byte) all.size();
    end[9] = end[11] = (byte) (all.size() >> 8);
    put32(end, 12, dir.size());
    put32(end, 16, out.size());
    out.writeBytes(dir.toByteArray());
    out.writeBytes(end);
    return out.toByteArray();
  }

  /** The base as the app describes it: rows [name, dataOffset, compressedSize, size, method, crc]. */
  static List<Entry> rows(JSONArray rows) {
    List<Entry> out = new ArrayList<>();
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONArray r = rows.optJSONArray(i);
      if (r != null) out.add(new Entry(r.optString(0), r.optInt(4), r.optLong(5), r.optLong(2), r.optLong(3), r.optLong(1), null, null));
    }
    return out;
  }

  /** Stored base entries that the new build holds, stored, with other bytes: their block signatures help. */
  static List<String> wanted(List<Entry> base, byte[] target) throws IOException {
    Map<String, Entry> byName = new HashMap<>();
    for (Entry e : base) byName.put(e.name, e);
    List<String> out = new ArrayList<>();
    for (Entry t : entries(target)) {
      Entry b = byName.get(t.name);
      if (b != null && b.method == 0 && t.method == 0 && b.crc != t.crc && b.size >= BLOCK) out.add(t.name);
    }
    return out;
  }

  /** The app's blockSignatures: per full block, weak sum (4 bytes) and the first 8 bytes of its MD5. */
  static byte[] signatures(byte[] file, Entry e) throws Exception {
    int count = (int) (e.size / BLOCK);
    byte[] out = new byte[count * 12];
    for (int i = 0; i < count; i++) {
      int from = (int) e.dataAt + i * BLOCK;
      long[] ab = sums(file, from);
      put32be(out, i * 12, weak(ab));
      System.arraycopy(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(file, from, from + BLOCK)), 0, out, i * 12 + 4, 8);
    }
    return out;
  }

  /**
   * ZDL1 from base (entries with their data offsets in the base, plus block signatures by name)
   * to target. Returns the package and counts the bytes it copies from the base in copied[0].
   */
  static byte[] build(byte[] target, List<Entry> base, JSONObject sigs, long baseLen, String baseTail, long[] copied) throws Exception {
    Map<String, Entry> byName = new HashMap<>();
    for (Entry e : base) byName.put(e.name, e);
    Writer w = new Writer();
    w.out.write("ZDL1".getBytes(StandardCharsets.US_ASCII));
    w.out.writeLong(target.length);
    w.out.write(MessageDigest.getInstance("SHA-256").digest(target)); // not read by the app
    w.out.writeLong(baseLen);
    w.out.write(HexFormat.of().parseHex(baseTail));
    int pos = 0;
    for (Entry t : entries(target)) {
      int start = (int) t.dataAt, end = (int) (t.dataAt + t.csize);
      w.literal(target, pos, start);
      Entry b = byName.get(t.name);
      String s = sigs == null ? null : sigs.optString(t.name, null);
      if (b != null && b.method == t.method && b.crc == t.crc && b.csize == t.csize) {
        w.copy(b.dataAt, t.csize);
      } else if (b != null && b.method == 0 && t.method == 0 && s != null) {
        matchBlocks(w, target, start, end, b.dataAt, Base64.getDecoder().decode(s));
      } else {
        w.literal(target, start, end);
      }
      pos = end;
    }
    w.literal(target, pos, target.length);
    w.flush();
    w.out.write(0);
    copied[0] = w.copied;
    return w.bytes.toByteArray();
  }

  /** Rolls a block-sized window over the new data; a window whose weak sum and MD5 match a base block is copied. */
  private static void matchBlocks(Writer w, byte[] data, int start, int end, long baseAt, byte[] sigs) throws Exception {
    Map<Integer, List<Integer>> byWeak = new HashMap<>();
    for (int i = 0; i < sigs.length / 12; i++) byWeak.computeIfAbsent((int) u32be(sigs, i * 12), k -> new ArrayList<>()).add(i);
    int s = start, lit = start;
    long[] ab = s + BLOCK <= end ? sums(data, s) : null;
    while (ab != null) {
      List<Integer> hits = byWeak.get(weak(ab));
      int match = -1;
      if (hits != null) {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, s, s + BLOCK));
        for (int i : hits) if (Arrays.equals(Arrays.copyOf(md5, 8), Arrays.copyOfRange(sigs, i * 12 + 4, i * 12 + 12))) match = i;
      }
      if (match >= 0) {
        w.literal(data, lit, s);
        w.copy(baseAt + (long) match * BLOCK, BLOCK);
        s += BLOCK;
        lit = s;
        ab = s + BLOCK <= end ? sums(data, s) : null;
      } else if (s + BLOCK < end) {
        long out = data[s] & 0xff, in = data[s + BLOCK] & 0xff;
        ab[1] += in - out;
        ab[0] += ab[1] - BLOCK * out;
        s++;
      } else {
        ab = null;
      }
    }
    w.literal(data, lit, end);
  }

  /** The app's tailDigest: SHA-256 hex of the last MiB. */
  static String tail(byte[] file) throws Exception {
    return StoreFiles.hex(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(file, Math.max(0, file.length - (1 << 20)), file.length)));
  }

  private static long[] sums(byte[] data, int from) {
    long a = 0, b = 0;
    for (int k = 0; k < BLOCK; k++) {
      long x = data[from + k] & 0xff;
      b += x;
      a += x * (BLOCK - k);
    }
    return new long[] {a, b};
  }

  private static int weak(long[] ab) {
    return (int) (((ab[0] & 0xFFFF) << 16) | (ab[1] & 0xFFFF));
  }

  /** Ops: 1 copy (base offset, length), 2 literal bytes, 3 raw deflate; adjacent copies are joined. */
  private static final class Writer {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);
    long copyAt = -1, copyLen, copied;

    void copy(long at, long len) throws IOException {
      if (copyAt >= 0 && copyAt + copyLen == at && copyLen + len <= 0xFFFFFFFFL) {
        copyLen += len;
      } else {
        flush();
        copyAt = at;
        copyLen = len;
      }
      copied += len;
    }

    void flush() throws IOException {
      if (copyAt < 0) return;
      out.write(1);
      out.writeLong(copyAt);
      out.writeInt((int) copyLen);
      copyAt = -1;
    }

    void literal(byte[] data, int from, int to) throws IOException {
      for (int at = from; at < to; at += 1 << 24) {
        int n = Math.min(1 << 24, to - at);
        flush();
        Deflater d = new Deflater(9, true);
        d.setInput(data, at, n);
        d.finish();
        byte[] z = new byte[n + (n >> 10) + 64]; // above deflate's worst case
        int zn = 0;
        while (!d.finished()) zn += d.deflate(z, zn, z.length - zn);
        d.end();
        if (zn < n) {
          out.write(3);
          out.writeInt(n);
          out.writeInt(zn);
          out.write(z, 0, zn);
        } else {
          out.write(2);
          out.writeInt(n);
          out.write(data, at, n);
        }
      }
    }
  }

  private static int u16(byte[] b, int at) {
    return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
  }

  private static long u32(byte[] b, int at) {
    return (u16(b, at) | (long) u16(b, at + 2) << 16) & 0xFFFFFFFFL;
  }

  private static long u32be(byte[] b, int at) {
    return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
  }

  private static void put32(byte[] b, int at, long v) {
    for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
  }

  private static void put32be(byte[] b, int at, int v) {
    for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (24 - 8 * i));
  }
}
