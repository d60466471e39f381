/*
 * Robolectric tests that fix the rules behind downloading, rebuilding, opening and installing game
 * files. The tests run against the app's own services, activity and helper classes; several sign
 * in first through DlJobsTest.signIn and read the store listing through
 * DeviceAttestation.requestApi. The helpers in this class build the inputs by hand: a zip with one
 * stored and one deflated entry, a delta file in the ZDL1 layout, and a ZPK1 bundle sealed with
 * AES-GCM under a key wrapped with the device's RSA key. Each test then checks the result codes,
 * messages and files left behind, including the failure paths. Static state is reset before each
 * test and pending work is ended after it.
 */
package com.syvirix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.ApiRouter;
import unnamed.DefaultDownloadCallback;
import unnamed.DeltaBuildException;
import unnamed.DeltaRow;
import unnamed.DeviceAttestation;
import unnamed.DotIndicatorUpdater;
import unnamed.DownloadActionHandler;
import unnamed.DownloadItem;
import unnamed.VerificationResult;

/** The rules the download, install and play jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DlRulesTest {
    /**
     * The Robolectric application context; the tests use it for preferences, the files directory
     * and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, since the tests below write statics such as Downloads.tasks and
     * ApiRouter.current.
     */
    @Before
    public void reset() {
        Harness.resetStatics();
    }

    @After
    public void endWork() throws Exception {
        Harness.endWork();
    }

    /**
     * Lower-case hex of the SHA-256 digest, in the form the checksums from the store and from
     * applyDelta are compared in.
     */
    private static String sha256(byte[] data) throws Exception {
        return DeviceAttestation.toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Signed in as demo; the star-drift bundle as the store lists it, and a download item for it. */
    private DownloadItem bundleItem(String name) throws Exception {
        // Signing in comes first, because the store call and the bundle path below are used as the
        // signed-in user.
        DlJobsTest.signIn(app, false);
        JSONArray games = DeviceAttestation.requestApi("GET", "/api/app/store", null, null).body.getJSONArray("games");
        JSONObject bundle = null;
        // The loop keeps the last game with the slug star-drift; if none is listed, bundle stays
        // null and the getString below throws.
        for (int i = 0; i < games.length(); i++) {
            if ("star-drift".equals(games.getJSONObject(i).getString("slug"))) bundle = games.getJSONObject(i).getJSONObject("bundle");
        }
        return new DownloadItem("star-drift", "web", "Star Drift", "/api/app/bundle/star-drift",
                bundle.getString("sha256"), bundle.getLong("size"), new File(app.getFilesDir(), name), null);
    }

    /**
     * Reads the token that signing in stored under "syvirix", then downloads item.path into
     * item.partFile() and moves the result to item.dest. The expected SHA-256 and size are passed
     * separately, so a test can give a wrong size without changing the item.
     */
    private static VerificationResult fetch(Downloads svc, DownloadItem item, String sha, long size) {
        String token = svc.getSharedPreferences("syvirix", Context.MODE_PRIVATE).getString("token", null);
        return Downloads.downloadFile(svc, item, token, item.path, sha, size, item.partFile(), item.dest, false,
                new DefaultDownloadCallback(0));
    }

    @Test
    public void downloadFileResumesWithRangeAndChecksLengthAndSha256() throws Exception {
        DownloadItem item = bundleItem("b.zpk");
        Downloads svc = Robolectric.buildService(Downloads.class).create().get();
        File part = item.partFile();
        // With no part file present, the first fetch starts from byte zero, and EMPTY is the
        // result for a good download.
        assertSame(VerificationResult.EMPTY, fetch(svc, item, item.checksum, item.size));
        byte[] whole = Files.readAllBytes(item.dest.toPath());
        assertEquals(item.size, whole.length);
        // Resume: the saved half goes out as Range, the server sends the rest, the whole is checked.
        Files.write(part.toPath(), Arrays.copyOf(whole, whole.length / 2));
        assertSame(VerificationResult.EMPTY, fetch(svc, item, item.checksum, item.size));
        assertArrayEquals(whole, Files.readAllBytes(item.dest.toPath()));
        // After a successful move to dest, the part file no longer exists.
        assertFalse(part.exists());
        // A saved prefix with wrong bytes is kept and resumed: the SHA-256 then fails, the file is damaged.
        Files.write(part.toPath(), new byte[whole.length / 2]);
        VerificationResult damaged = fetch(svc, item, item.checksum, item.size);
        assertTrue(damaged.absent);
        assertEquals("The file is damaged", damaged.detail);
        assertFalse(part.exists());
        // 416: a prefix as long as the file no longer fits; it is dropped and the try is retryable.
        Files.write(part.toPath(), whole);
        VerificationResult range = fetch(svc, item, item.checksum, item.size);
        assertTrue(range.present);
        assertEquals("Download interrupted", range.detail);
        assertFalse(part.exists());
        // A length that does not make up the expected size: a changed build, nothing kept.
        VerificationResult length = fetch(svc, item, item.checksum, item.size + 10);
        assertTrue(length.verified);
        assertNull(length.sha256);
        assertFalse(part.exists());
        // 403 from the server is final, with its message.
        item.path = "/api/app/bundle/rim-runners";
        VerificationResult refused = fetch(svc, item, item.checksum, item.size);
        assertFalse(refused.present || refused.absent || refused.verified);
        assertEquals("This game is not in your library.", refused.detail);
    }

    @Test
    public void runTaskRetriesWithBackoffFetchesADamagedFileOnceMoreThenWaitsOrFails() throws Exception {
        DownloadItem item = bundleItem("c.zpk");
        Downloads svc = Robolectric.buildService(Downloads.class).create().get();
        // A checksum that no download matches: fetched once more from scratch, then a final failure.
        item.checksum = sha256(new byte[1]);
        Downloads.tasks.put(item.id, item);
        svc.runTask(item);
        // Runs anything posted to the main looper before the task's state and message are read.
        shadowOf(Looper.getMainLooper()).idle();
        // State 3 with the damaged-file message is where the task ends after the refetch also
        // fails.
        assertEquals(3, item.state);
        assertEquals("The file is damaged", item.message);
        // Server unreachable: 12 retries after the first try, waits of 2, 4, 8, 16, 32 s and then a
        // minute (the clock is the test's), then the task waits for the network instead of failing.
        int port;
        // Binding to port 0 and closing the socket at once yields a local port with nothing
        // listening, so every connection to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        DownloadItem lost = bundleItem("d.zpk");
        // The only server is the closed port, with a separate host name, so no request in this
        // part reaches the store.
        ApiRouter.servers = ApiRouter.parseServers("[{\"url\":\"https://127.0.0.1:" + port + "\",\"host\":\"store.local.test\"}]");
        ApiRouter.current = ApiRouter.servers.get(0);
        Downloads.tasks.put(lost.id, lost);
        long before = SystemClock.elapsedRealtime();
        svc.runTask(lost);
        // Worked total: 2+4+8+16+32 = 62 s for the first five retries, plus 7 × 60 = 420 s for the
        // rest, gives 482 s, or 482000 ms. Seven waits at the one-minute cap plus five doubling
        // ones make the 12 retries.
        assertEquals((2 + 4 + 8 + 16 + 32 + 7 * 60) * 1000L, SystemClock.elapsedRealtime() - before);
        shadowOf(Looper.getMainLooper()).idle();
        // State 2 with autoResume set means the task waits instead of failing. A job with id 7102
        // must be pending with the JobScheduler.
        assertEquals(2, lost.state);
        assertTrue(lost.autoResume);
        assertNotNull(app.getSystemService(android.app.job.JobScheduler.class).getPendingJob(7102));
    }

    /** A zip with a deflated entry and a stored one of two full 16 KiB blocks of 0x01 and a tail. */
    private File zip(byte[] stored) throws Exception {
        // Every call writes the same t.zip, so each test that calls this gets one fixed file.
        File f = new File(app.getFilesDir(), "t.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest/>".repeat(100).getBytes(StandardCharsets.UTF_8));
            ZipEntry e = new ZipEntry("res/raw/data.bin");
            // A STORED entry must have its size and CRC-32 set before putNextEntry, because
            // ZipOutputStream writes them in the local header and checks them.
            e.setMethod(ZipEntry.STORED);
            e.setSize(stored.length);
            CRC32 crc = new CRC32();
            crc.update(stored);
            e.setCrc(crc.getValue());
            zip.putNextEntry(e);
            zip.write(stored);
        }
        return f;
    }

    @Test
    public void zipEntriesAndBlockSignaturesForTheDeltaList() throws Exception {
        // 2 × 16384 + 100 = 32868 bytes: two full 16 KiB blocks and a 100-byte tail.
        byte[] stored = new byte[2 * 16384 + 100];
        Arrays.fill(stored, (byte) 1);
        File f = zip(stored);
        ArrayList<DeltaRow> rows = DeviceAttestation.readZipEntries(f);
        assertEquals(2, rows.size());
        assertEquals("AndroidManifest.xml", rows.get(0).name);
        // Method 8 is DEFLATED and method 0 is STORED, the zip format's codes, so the entries come
        // back in the order they were written.
        assertEquals(8, rows.get(0).method);
        DeltaRow data = rows.get(1);
        assertEquals("res/raw/data.bin", data.name);
        assertEquals(0, data.method);
        assertEquals(stored.length, data.size);
        // The offset points at the entry's bytes in the file.
        byte[] all = Files.readAllBytes(f.toPath());
        // Slicing the raw file at data.offset must give back the stored bytes unchanged. This
        // shows the offset points past the local header, at the data itself.
        assertArrayEquals(stored, Arrays.copyOfRange(all, (int) data.offset, (int) data.offset + stored.length));
        // Two full blocks, 12 bytes each: weak sum 0x20004000, then the first 8 bytes of the MD5.
        DownloadItem item = new DownloadItem("x", "apk", "X", "", "", 0, f, null);
        byte[] sigs = DeviceAttestation.blockSignatures(f, data, new DownloadActionHandler(item, 0));
        // 24 bytes is two signatures of 12, one for each full block. The 100-byte tail gets none.
        assertEquals(24, sigs.length);
        assertArrayEquals(new byte[] {0x20, 0x00, 0x40, 0x00}, Arrays.copyOf(sigs, 4));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOf(stored, 16384));
        assertArrayEquals(Arrays.copyOf(md5, 8), Arrays.copyOfRange(sigs, 4, 12));
        // Both blocks hold the same bytes, so their signatures must be equal byte for byte.
        assertArrayEquals(Arrays.copyOfRange(sigs, 0, 12), Arrays.copyOfRange(sigs, 12, 24));
        // A pause stops the pass; a file that is no zip has no entry list.
        item.cancelRequested = true;
        try {
            DeviceAttestation.blockSignatures(f, data, new DownloadActionHandler(item, 0));
            fail();
        } catch (DeltaBuildException expected) {
        }
        // 64 zero bytes contain no end-of-central-directory signature, so reading the entry list
        // fails with "no zip end".
        Files.write(f.toPath(), new byte[64]);
        try {
            DeviceAttestation.readZipEntries(f);
            fail();
        } catch (java.io.IOException expected) {
            assertEquals("no zip end", expected.getMessage());
        }
    }

    /** "ZDL1" delta: new length, 32 bytes, base length and tail digest, then ops 1 (copy), 2 (literal), 3 (deflate), 0. */
    private static byte[] delta(File base, long newLen, byte[] literal, byte[] deflated, int rawLen) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header layout: 4 magic bytes, 8 for the new length, 32 zero bytes, 8 for the base
        // length, then 32 raw bytes of the base's tail digest. That comes to 84 bytes before the
        // first op.
        out.writeBytes("ZDL1");
        out.writeLong(newLen);
        out.write(new byte[32]);
        out.writeLong(base.length());
        byte[] tail = new byte[32];
        String hex = DeviceAttestation.tailDigest(base);
        // tailDigest returns 64 hex characters; each pair is parsed back into one byte of the
        // 32-byte field.
        for (int i = 0; i < 32; i++) tail[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        out.write(tail);
        // Copy op: 20 bytes from offset 10 of the base.
        out.writeByte(1);
        out.writeLong(10);
        out.writeInt(20);
        out.writeByte(2);
        out.writeInt(literal.length);
        out.write(literal);
        // Deflate op: the raw length comes before the compressed length, so the reader knows how
        // much output to expect.
        out.writeByte(3);
        out.writeInt(rawLen);
        out.writeInt(deflated.length);
        out.write(deflated);
        // Op 0 ends the list.
        out.writeByte(0);
        return bytes.toByteArray();
    }

    @Test
    public void applyDeltaRebuildsFromTheInstalledBaseOnly() throws Exception {
        byte[] baseBytes = new byte[100];
        // Base bytes 0 to 99, so the copy op's bytes 10 to 29 can be told apart from any other
        // range.
        for (int i = 0; i < baseBytes.length; i++) baseBytes[i] = (byte) i;
        File base = new File(app.getFilesDir(), "base.apk"), out = new File(app.getFilesDir(), "new.apk");
        Files.write(base.toPath(), baseBytes);
        byte[] literal = "new bytes".getBytes(StandardCharsets.US_ASCII);
        byte[] raw = "compressed part ".repeat(8).getBytes(StandardCharsets.US_ASCII);
        // nowrap = true gives raw deflate with no zlib header or checksum. The 128-byte input
        // compresses well within the 512-byte buffer, so one deflate call holds all of it.
        Deflater deflater = new Deflater(9, true);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[512];
        byte[] deflated = Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Expected output: 20 copied + 9 literal + 128 inflated = 157 bytes, the new length
        // written into the header.
        expected.write(baseBytes, 10, 20);
        expected.write(literal);
        expected.write(raw);
        File d = new File(app.getFilesDir(), "u.zdl");
        Files.write(d.toPath(), delta(base, expected.size(), literal, deflated, raw.length));
        DownloadItem item = new DownloadItem("x", "apk", "X", "", "", 0, out, null);
        DotIndicatorUpdater progress = new DotIndicatorUpdater(item, new long[1], new DefaultDownloadCallback(0));
        // applyDelta writes out and returns the SHA-256 of what it wrote. The test also checks
        // that the progress updater has counted every written byte into item.bytesDone.
        String sha = DeviceAttestation.applyDelta(base, d, out, progress, new DownloadActionHandler(item, 0));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
        assertEquals(sha256(expected.toByteArray()), sha);
        assertEquals(expected.size(), item.bytesDone);
        // Another size in the header, or another installed build as base: refused.
        Files.write(d.toPath(), delta(base, expected.size() + 1, literal, deflated, raw.length));
        assertDeltaFails(base, d, out, progress, item, "wrong size");
        Files.write(d.toPath(), delta(base, expected.size(), literal, deflated, raw.length));
        // Only the last byte changes and the length stays 100. The "another installed build"
        // refusal therefore comes from the base's content, checked against the tail digest in the
        // header.
        baseBytes[99]++;
        Files.write(base.toPath(), baseBytes);
        assertDeltaFails(base, d, out, progress, item, "another installed build");
    }

    private static void assertDeltaFails(File base, File d, File out, DotIndicatorUpdater progress, DownloadItem item,
            String message) throws Exception {
        try {
            DeviceAttestation.applyDelta(base, d, out, progress, new DownloadActionHandler(item, 0));
            fail();
        } catch (java.io.IOException expected) {
            // The exact message is compared, so the two refusals above must stay distinct.
            assertEquals(message, expected.getMessage());
        }
    }

    /** .zpk as the server makes it, the AES key wrapped for this device's key. */
    private byte[][] sealBundle(String slug, int v) throws Exception {
        // A fresh random 256-bit key and 96-bit nonce for each call, the usual sizes for AES-GCM.
        byte[] key = new byte[32], nonce = new byte[12];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(nonce);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            // The "js/" directory entry has no data; the test expects only the two files back.
            zip.putNextEntry(new ZipEntry("js/"));
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<h1>Star Drift</h1>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("js/game.js"));
            zip.write("go()".getBytes(StandardCharsets.UTF_8));
        }
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // The AAD "syvirix:slug:version" binds the ciphertext to one game and version; decryption
        // with any other pair fails the tag check.
        aes.updateAAD(("syvirix:" + slug + ":" + v).getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // ZPK1 file: 4 magic bytes, the 12-byte nonce, then the ciphertext with its 16-byte tag
        // appended by doFinal.
        file.write("ZPK1".getBytes(StandardCharsets.US_ASCII));
        file.write(nonce);
        file.write(aes.doFinal(zipped.toByteArray()));
        // The key alias is the one signing in stored, so the AES key is wrapped with the public
        // key of that Android keystore entry.
        String alias = app.getSharedPreferences("syvirix", 0).getString("key_alias", null);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, DeviceAttestation.getAndroidKeyStore().getCertificate(alias).getPublicKey());
        // Index 0 holds the file bytes and index 1 holds the wrapped key in Base64, without line
        // breaks.
        return new byte[][] {file.toByteArray(), Base64.encode(rsa.doFinal(key), Base64.NO_WRAP)};
    }

    @Test
    public void decryptBundleOpensOnlyTheBundleOfThatGameAndVersion() throws Exception {
        DlJobsTest.signIn(app, false);
        byte[][] sealed = sealBundle("star-drift", 3);
        File f = new File(app.getFilesDir(), "star-drift.zpk");
        Files.write(f.toPath(), sealed[0]);
        String wrapped = new String(sealed[1], StandardCharsets.US_ASCII);
        HashMap<String, byte[]> entries = DeviceAttestation.decryptBundle(app, f, wrapped, "star-drift", 3);
        assertEquals(2, entries.size());
        assertEquals("<h1>Star Drift</h1>", new String(entries.get("index.html"), StandardCharsets.UTF_8));
        assertEquals("go()", new String(entries.get("js/game.js"), StandardCharsets.UTF_8));
        // Version 4 of the same game, and version 3 of another game, both change the AAD, so each
        // must end in AEADBadTagException.
        for (Object[] other : new Object[][] {{"star-drift", 4}, {"night-signal", 3}}) {
            try {
                DeviceAttestation.decryptBundle(app, f, wrapped, (String) other[0], (Integer) other[1]);
                fail();
            } catch (javax.crypto.AEADBadTagException expected) {
            }
        }
        // 31 bytes is one short of magic, nonce and a 16-byte tag together (4 + 12 + 16 = 32).
        // Such a file is refused as not a bundle before any decryption.
        Files.write(f.toPath(), Arrays.copyOf(sealed[0], 31));
        try {
            DeviceAttestation.decryptBundle(app, f, wrapped, "star-drift", 3);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("not a Syvirix bundle", expected.getMessage());
        }
    }

    /**
     * Sends the install-result broadcast for build "b41" and then drains the main looper, so the
     * receiver has run before the test checks anything.
     */
    private static void result(MainActivity a, String slug, int status, String message, long run) {
        a.sendBroadcast(new Intent("com.syvirix.app.INSTALLED").setPackage(a.getPackageName())
                .putExtra("slug", slug).putExtra("v", "b41").putExtra("run", run)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown or the latest one was dismissed. This lets a test
        // tell that a result put nothing on screen.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void installResultStatuses() throws Exception {
        DlJobsTest.signIn(app, false);
        // The prompt value is stored before the activity is built, so the activity reads it during
        // setup.
        app.getSharedPreferences("syvirix", 0).edit().putInt("upd_prompted", 12414).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = MainActivity.apkFile(app, "iron-harbor");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[8]);
        // The run token the activity holds; results carrying any other value count as coming from
        // another run.
        long run = MainActivity.randomSeed;
        // Waiting for the user: the system's confirm screen is launched, the copy kept.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller");
        // Status -1 is PackageInstaller.STATUS_PENDING_USER_ACTION. The system's confirm intent
        // travels in EXTRA_INTENT, and no "v" extra is sent.
        a.sendBroadcast(new Intent("com.syvirix.app.INSTALLED").setPackage(a.getPackageName()).putExtra("slug", "iron-harbor")
                .putExtra("run", run).putExtra(PackageInstaller.EXTRA_STATUS, -1).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(a.installConfirmIntents.containsKey("iron-harbor"));
        assertTrue(apk.exists());
        // The user declined.
        result(a, "iron-harbor", PackageInstaller.STATUS_FAILURE_ABORTED, null, run);
        // Aborted means the user said no. A dialog says so, and the declined build "b41" is stored
        // for that slug.
        assertEquals("Install cancelled", dialog());
        assertEquals("b41", a.prefs.getString("inst_declined_iron-harbor", null));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A failure from an earlier run of the app is not shown; one from this run is.
        result(a, "iron-harbor", PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_OLD", run + 1);
        assertNull(dialog());
        result(a, "iron-harbor", PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_CONFLICT", run);
        assertEquals("Install failed: INSTALL_FAILED_CONFLICT", dialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Installed: the version is kept, the downloaded copy goes.
        result(a, "iron-harbor", PackageInstaller.STATUS_SUCCESS, null, run);
        // On success the installed build is stored under apkv_ and the downloaded APK is deleted,
        // with no dialog.
        assertEquals("b41", a.prefs.getString("apkv_iron-harbor", null));
        assertFalse(apk.exists());
        assertNull(dialog());
    }
}
