package com.syvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import unnamed.ApiResult;
import unnamed.ApiRouter;
import unnamed.AttestationPayload;
import unnamed.DeviceAttestation;
import unnamed.DownloadItem;

/** Download, install and play jobs (issue 11), each from the screen or service the system starts. */
@RunWith(RobolectricTestRunner.class)
public class DlJobsTest {
    /**
     * The exact text is asserted wherever the server refuses an APK game's download, its delta,
     * its launch, or an auto-update.
     */
    private static final String LICENCE_REFUSED = "This build has no licence to play or download this game.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        Harness.resetStatics();
    }

    @After
    public void endWork() throws Exception {
        Harness.endWork();
    }

    /**
     * Signs in the way the app's login does (device key, POST login, token and key alias stored):
     * as demo, or as a new account (sign-up) when the job adds games to the library.
     */
    static void signIn(Context app, boolean newAccount) throws Exception {
        Harness.pointAppAtServer(app);
        // Init runs after the server is set, so the router reads the endpoints Harness wrote.
        ApiRouter.init(app);
        // The device key is made from a fresh challenge, written into the login body, and saved
        // once the request has been sent.
        AttestationPayload key = DeviceAttestation.generateDeviceKey(app, DeviceAttestation.fetchAttestChallenge());
        // New accounts get a name from nanoTime modulo one billion, for example "dl123456789", so
        // sign-ups within one run do not collide.
        String user = newAccount ? "dl" + System.nanoTime() % 1_000_000_000L : "demo";
        JSONObject body = new JSONObject().put("login", user).put("username", user).put("email", user + "@local.test")
                .put("password", newAccount ? "dl-pass-12" : "demo-pass-1").put("terms", true).put("device", "test");
        key.writeTo(body);
        ApiResult r = DeviceAttestation.requestApi("POST", newAccount ? "/api/app/signup" : "/api/app/login", body, null);
        DeviceAttestation.saveAttestation(app, key);
        // The token comes from the server's reply and is stored with the user and flags in the
        // preferences file the app reads at start.
        app.getSharedPreferences("syvirix", Context.MODE_PRIVATE).edit().putString("token", r.body.getString("token"))
                .putString("user", user).putBoolean("verified", true).putBoolean("welcomed", true).commit();
    }

    /**
     * Signed in, the app opened by the link syvirix://game/<slug>: its detail page. The app's
     * update offer (its own job) counts as seen, so its dialog stays out of the way.
     */
    private MainActivity openGame(String slug, boolean newAccount, String shown) throws Exception {
        signIn(app, newAccount);
        app.getSharedPreferences("syvirix", 0).edit().putInt("upd_prompted", 12414).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("syvirix://game/" + slug))).setup().get();
        // The page loads asynchronously, so the test waits up to 20 seconds for the expected text.
        // That text is also the failure message.
        assertTrue(shown, Harness.pump(() -> Harness.screenText(a).contains(shown), 20000));
        return a;
    }

    /** The player adds a free game to the library from its page. */
    private static void addToLibrary(MainActivity a, String then) {
        assertTrue(Harness.tap(a, "Add to library"));
        // The "then" text names what the page should show once the game is in the library, for
        // example the next button's label.
        assertTrue(then, Harness.pump(() -> Harness.screenText(a).contains(then), 20000));
    }

    private void installPackage(String pkg, long versionCode) {
        installPackage(pkg, versionCode, null);
    }

    /** Installed with its base file, which a delta update starts from. */
    private void installPackage(String pkg, long versionCode, File base) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The version code is compared with the server's build to decide between PLAY and UPDATE,
        // as the tests with versions 40 and 41 show.
        info.setLongVersionCode(versionCode);
        if (base != null) {
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // sourceDir points at the base file, which a delta update starts from.
            info.applicationInfo.sourceDir = base.getPath();
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // The launcher filter lets getLaunchIntentForPackage find the game's main activity, which
        // introPlaysBeforeTheGameThenStartsIt relies on.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private Intent nextService() {
        // Takes the next service intent the app started and fails at once if none was sent.
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", i);
        return i;
    }

    /** Runs the Downloads service on the intent the app sent, as the system would. */
    private Downloads startService() {
        // The service is created and given one start command, as the system does after
        // startService.
        return Robolectric.buildService(Downloads.class, nextService()).create().startCommand(0, 1).get();
    }

    /** The same, with the worker held until the latch opens, so the task stays queued. */
    private Downloads startHeld(CountDownLatch hold) {
        ServiceController<Downloads> c = Robolectric.buildService(Downloads.class, nextService()).create();
        // The blocking task goes on the executor before startCommand, so the download task
        // submitted by the command waits behind it until the latch opens.
        c.get().executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        return c.startCommand(0, 1).get();
    }

    private static void deliver(Downloads svc, Intent intent) {
        svc.onStartCommand(intent, 0, 9);
        // Idling the main looper runs the UI and notification updates the service posted while
        // handling the command.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification n) {
        // A missing notification gives "", so contains-style checks fail cleanly instead of
        // throwing.
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** What a notification action's PendingIntent starts: here, always the Downloads service. */
    private static Intent action(Notification n, String title) {
        for (Notification.Action a : n.actions) {
            // The saved intent is what the action's PendingIntent would start, so it can be handed
            // straight to the service.
            if (title.contentEquals(a.title)) return shadowOf(a.actionIntent).getSavedIntent();
        }
        throw new AssertionError("no action " + title);
    }

    /** Clicks the shown button whose whole label is this text, in any case. */
    private static void press(MainActivity a, String label) {
        View hit = button(a.getWindow().getDecorView(), label);
        while (hit != null && !hit.hasOnClickListeners()) hit = (View) hit.getParent();
        assertNotNull(label, hit);
        hit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View button(View v, String label) {
        // A view that is not visible hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The label is trimmed and compared without case, so "Play" finds a button drawn as
        // "PLAY".
        if (v instanceof TextView && label.equalsIgnoreCase(((TextView) v).getText().toString().strip())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = button(((ViewGroup) v).getChildAt(i), label);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Clicks the shown view with this content description (icon buttons have no text). */
    private static void clickDescribed(MainActivity a, String description) {
        View hit = described(a.getWindow().getDecorView(), description);
        assertNotNull(description, hit);
        hit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View described(View v, String description) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Unlike press, the match is exact and case-sensitive. A null description becomes the
        // string "null" and so matches nothing real.
        if (description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = described(((ViewGroup) v).getChildAt(i), description);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been created or the latest one is no longer showing.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The wait is in real time, polling every 20 ms for up to 10 seconds. It suits work on the
        // worker thread that needs no main-looper turn, and the last check fails the test on
        // timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void webBundleDownloadShowsProgressPausesInAppAndResumesFromNotification() throws Exception {
        MainActivity a = openGame("star-drift", false, "DOWNLOAD \u00b7");
        Harness.tap(a, "Download \u00b7");
        CountDownLatch hold = new CountDownLatch(1);
        // The worker is held, so the task stays "Waiting…" and the pause can land before any bytes
        // move.
        Downloads svc = startHeld(hold);
        DownloadItem item = Downloads.getTask("star-drift");
        assertEquals("Star Drift | Waiting\u2026", text(notification(1)));
        clickDescribed(a, "Pause download");
        // Tapping Pause in the app only sends an intent. The service must receive it before the
        // state and notification change.
        deliver(svc, nextService());
        assertEquals(2, item.state);
        assertEquals("Star Drift | Paused 0%", text(notification(1)));
        assertTrue(Harness.screenText(a).contains("Paused 0%"));
        // Resume comes from the notification's own action. The latch is released only afterwards,
        // so the worker meets the resumed task.
        deliver(svc, action(notification(1), "Resume"));
        hold.countDown();
        // The worker finishes before the main thread draws: its updates are drawn one at a time.
        waitFor(() -> item.dest.exists());
        // The paused clock moves a second on before the main-thread tasks queued by the worker run
        // one by one, until the notification reads Downloading.
        ShadowPausedSystemClock.advanceBy(Duration.ofSeconds(1));
        for (int i = 0; i < 100 && !text(notification(1)).contains("Downloading"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Star Drift | Downloading 100% \u00b7 1 KB / 1 KB", text(notification(1)));
        // At 100 percent the notification's progress value reads 1000.
        assertEquals(1000, notification(1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(Harness.screenText(a).contains("Downloading 100% \u00b7 1 KB / 1 KB"));
        // The job ends in saveVersion, after the file is in place and the button may say PLAY.
        assertTrue(Harness.pump(() -> app.getSharedPreferences("syvirix", 0).getInt("v_star-drift", 0) == 3, 5000));
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("PLAY"), 5000));
        assertTrue(Harness.screenText(a).contains("REMOVE"));
        // The progress notification is gone once the job has ended.
        assertNull(notification(1));
    }

    @Test
    public void downloadCancelledFromNotificationAndFromApp() throws Exception {
        MainActivity a = openGame("star-drift", false, "DOWNLOAD \u00b7");
        Harness.tap(a, "Download \u00b7");
        CountDownLatch hold = new CountDownLatch(1);
        Downloads svc = startHeld(hold);
        DownloadItem first = Downloads.getTask("star-drift");
        deliver(svc, action(notification(1), "Cancel"));
        // Cancelling from the notification marks the task and removes it from the task map, and
        // the page returns to its DOWNLOAD button.
        assertEquals(3, first.state);
        assertNull(Downloads.getTask("star-drift"));
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("DOWNLOAD \u00b7"), 5000));
        // Again, cancelled this time with the app's own button on the Downloads tab.
        Harness.tap(a, "Download \u00b7");
        // The same held service receives the second start, so this task also waits behind the
        // blocked worker.
        deliver(svc, nextService());
        DownloadItem second = Downloads.getTask("star-drift");
        Harness.tap(a, "Downloads");
        // The Downloads tab lists the waiting task under ACTIVE with its initials, genre, title
        // and state.
        assertTrue(Harness.screenText(a).contains("ACTIVE\nSD\nARCADE SHOOTER\nStar Drift\nWaiting\u2026"));
        clickDescribed(a, "Cancel Star Drift");
        deliver(svc, nextService());
        // The latch opens only after the cancel is delivered, so the worker finds the task already
        // cancelled and leaves no file behind.
        hold.countDown();
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("Nothing downloading"), 5000));
        assertEquals(3, second.state);
        assertFalse(second.dest.exists());
        assertNull(notification(1));
    }

    @Test
    public void downloadResumesAfterTheServiceIsStoppedThroughResumeJob() throws Exception {
        MainActivity a = openGame("star-drift", false, "DOWNLOAD \u00b7");
        Harness.tap(a, "Download \u00b7");
        CountDownLatch hold = new CountDownLatch(1);
        ServiceController<Downloads> c = Robolectric.buildService(Downloads.class, nextService()).create();
        c.get().executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        c.startCommand(0, 1);
        // The system stops the service, then the process dies with the app.
        c.destroy();
        a.finish();
        Downloads.tasks.clear();
        Downloads.mainActivity = null;
        // The service left job 7102 pending. It is persisted and needs only some network, so it
        // can restart the download after a reboot.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(7102);
        assertNotNull(job);
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        ResumeJob resume = Robolectric.buildService(ResumeJob.class).create().get();
        // onStartJob returns false, so the job holds no ongoing work and only starts Downloads
        // with the "auto" action checked next.
        assertFalse(resume.onStartJob(null));
        Intent auto = nextService();
        assertEquals("auto", auto.getAction());
        Robolectric.buildService(Downloads.class, auto).create().startCommand(0, 1);
        // Completion is announced on notification 2, and the bundle lands under games/ with no
        // .part suffix.
        assertTrue(Harness.pump(() -> notification(2) != null, 10000));
        assertEquals("Star Drift | Ready to play", text(notification(2)));
        assertTrue(new File(app.getFilesDir(), "games/star-drift.zpk").exists());
    }

    @Test
    public void damagedPartialFileIsFetchedAgain() throws Exception {
        MainActivity a = openGame("star-drift", false, "DOWNLOAD \u00b7");
        // A partial file from an earlier run, whose bytes went bad on the device.
        long size = a.findGameBySlug("star-drift").getJSONObject("bundle").getLong("size");
        File part = new File(app.getFilesDir(), "games/star-drift.zpk.part");
        part.getParentFile().mkdirs();
        // The half-size file of zero bytes stands for a partial download whose content went bad.
        Files.write(part.toPath(), new byte[(int) size / 2]);
        // refreshProgress notices the partial file, so the button turns to RESUME DOWNLOAD.
        a.refreshProgress();
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("RESUME DOWNLOAD"), 5000));
        Harness.tap(a, "Resume download");
        startService();
        File bundle = new File(app.getFilesDir(), "games/star-drift.zpk");
        // The bundle ends at full size and the .part file is gone, so the bad bytes were fetched
        // again rather than kept.
        assertTrue(Harness.pump(() -> bundle.length() == size && !part.exists(), 10000));
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("PLAY"), 5000));
    }

    @Test
    public void worldPackDownloadsItsVolumesAndManifest() throws Exception {
        installPackage("com.syvirix.rimrunners", 7);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = openGame("rim-runners", true, "ADD TO LIBRARY");
        // The label's 192 KB matches the three volumes of 65536 bytes each checked below.
        addToLibrary(a, "GET WORLD DATA \u00b7 192 KB");
        Harness.tap(a, "Get world data");
        startService();
        // The job ends in saveVersion (world_<slug>), after the last volume and the manifest.
        assertTrue(Harness.pump(() -> app.getSharedPreferences("syvirix", 0).getString("world_rim-runners", null) != null, 20000));
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("PLAY"), 5000));
        // The pack is written under the game package's obb directory on external storage.
        File pack = new File(android.os.Environment.getExternalStorageDirectory(), "Android/obb/com.syvirix.rimrunners/worldpack");
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(pack, "manifest.json").toPath())));
        assertTrue(manifest.getBoolean("complete"));
        assertEquals(3, manifest.getJSONArray("volumes").length());
        for (int i = 1; i <= 3; i++) assertEquals(65536, new File(pack, "rim-runners-vol" + i + ".pak").length());
        // The stored world value is the manifest's set, and it is written last, so its presence
        // marks a finished pack.
        assertEquals(manifest.getString("set"), app.getSharedPreferences("syvirix", 0).getString("world_rim-runners", null));
    }

    @Test
    public void apkDownloadEndsAtTheLicenceRefusal() throws Exception {
        // Install permission is granted, so the flow runs until the licence check rather than
        // stopping at a permission prompt.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = openGame("iron-harbor", true, "ADD TO LIBRARY");
        addToLibrary(a, "DOWNLOAD \u00b7 4 KB");
        Harness.tap(a, "Download \u00b7");
        startService();
        assertTrue(Harness.pump(() -> dialogMessage() != null, 10000));
        assertEquals(LICENCE_REFUSED, dialogMessage());
        assertFalse(MainActivity.apkFile(app, "iron-harbor").exists());
    }

    /** Job 12: an installed game updates through a delta over its file; the package needs the licence, like the game. */
    @Test
    public void gameDeltaEndsAtTheLicenceRefusal() throws Exception {
        File base = new File(app.getFilesDir(), "installed/iron-harbor.apk");
        base.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(base))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
            // A one-entry zip serves as the installed base that the delta is applied over.
            zip.write("an older build".getBytes());
        }
        installPackage("com.syvirix.ironharbor", 40, base);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = openGame("iron-harbor", true, "ADD TO LIBRARY");
        // The label gives the delta's size, not the whole file's 4 KB.
        addToLibrary(a, "UPDATE \u00b7 1 KB");
        View update = Harness.find(a.overlay, "Update \u00b7");
        while (!update.hasOnClickListeners()) update = (View) update.getParent();
        update.performClick();
        startService();
        assertTrue(Harness.pump(() -> dialogMessage() != null, 10000));
        assertEquals(LICENCE_REFUSED, dialogMessage());
        // The server logged a delta for "apk/iron-harbor", so the delta path was taken before the
        // refusal.
        assertTrue(Harness.server.deltas().stream().anyMatch(d -> "apk/iron-harbor".equals(d.optString("for"))));
        assertFalse(MainActivity.apkFile(app, "iron-harbor").exists());
    }

    /** The installer records the session's status receiver; the platform's answers are sent through it. */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * The field is static so the test can reach the receiver after the app's own code has
         * committed the session.
         */
        static IntentSender statusReceiver;

        @Implementation
        @Override
        protected void commit(IntentSender receiver) {
            // The receiver is only recorded and the session is not completed, so the test decides
            // what the platform answers and when.
            statusReceiver = receiver;
        }
    }

    @Test
    @Config(shadows = HeldSession.class)
    public void selfUpdateIsOfferedDownloadedAndInstalledThroughASession() throws Exception {
        signIn(app, false);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the positive button of the update offer dialog starts the download of the app's
        // own update.
        Harness.dialog("Version 1.24.14, 4 KB to download").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        startService();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertTrue(Harness.pump(() -> HeldSession.statusReceiver != null, 10000));
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals("com.syvirix.app", session.getAppPackageName());
        File update = MainActivity.apkFile(app, "app");
        // The platform asks the user first, then reports success.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action carries a confirm intent, which the app must start so the user sees
        // the system prompt.
        HeldSession.statusReceiver.sendIntent(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(update.exists());
        // Job 12: the file was rebuilt from the installed build (Robolectric's target/resources.ap_)
        // and a small delta; the app checked its SHA-256 before the session.
        JSONObject delta = Harness.server.deltas().stream().filter(d -> "update".equals(d.optString("for"))).findFirst().get();
        // For a 4 KB file, for example, more than 2 KB must come from the installed build and
        // under about 410 bytes over the network.
        assertTrue(delta.toString(), delta.getLong("copied") > update.length() / 2 && delta.getLong("bytes") < update.length() / 10);
        // The account page's app card shows the install, with a button that shows the prompt again.
        Harness.tap(a, "Account");
        assertTrue(Harness.screenText(a).contains("APP\nVersion 1.24.13\nVersion 1.24.14 is ready \u00b7 4 KB\nInstalling\n"
                + "Confirm in the system dialog\nOPEN INSTALLER"));
        // The button re-launches the same confirm intent that the platform supplied earlier.
        press(a, "Open installer");
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        HeldSession.statusReceiver.sendIntent(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // On success the downloaded update file is deleted and no dialog is left open.
        assertFalse(update.exists());
        assertNull(dialogMessage());
    }

    /** Job 20: switching auto-update on schedules the background job and updates an installed game at once. */
    @Test
    public void autoUpdateSettingSchedulesUpdateJobAndUpdatesAnInstalledGame() throws Exception {
        installPackage("com.syvirix.ironharbor", 40);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Auto-update waits for an unmetered network: Wi-Fi.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity a = openGame("iron-harbor", true, "ADD TO LIBRARY");
        // Version 40 is installed, older than the server's build, so the page offers UPDATE.
        addToLibrary(a, "UPDATE\nUNINSTALL");
        a.onBackPressed();
        Harness.tap(a, "Account");
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("Auto-update games\nOff"), 5000));
        Harness.tap(a, "Auto-update games");
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(UpdateJob.JOB_ID);
        assertNotNull(job);
        // The job is periodic, persisted and limited to unmetered networks.
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertTrue(Harness.screenText(a).contains("Auto-update games\nOn"));
        // The update of the installed game is queued at once, without a tap.
        Harness.tap(a, "Downloads");
        assertTrue(Harness.screenText(a).contains("Iron Harbor\nWaiting\u2026"));
        startService();
        // The auto-update runs into the same licence refusal, which is shown in the Downloads row.
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("Iron Harbor\n" + LICENCE_REFUSED), 10000));
    }

    @Test
    public void webGamePlayEndsAtTheTamperWarning() throws Exception {
        MainActivity a = openGame("star-drift", false, "DOWNLOAD \u00b7");
        Harness.tap(a, "Download \u00b7");
        startService();
        // The saved version marks the end of the job, so Play can be pressed only once it reads 3.
        assertTrue(Harness.pump(() -> app.getSharedPreferences("syvirix", 0).getInt("v_star-drift", 0) == 3, 10000));
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("PLAY"), 5000));
        press(a, "Play");
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        PlayActivity p = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        assertTrue(Harness.pump(() -> Harness.screenText(p).contains("not genuine"), 5000));
        // The whole play screen is just the game title, the warning and the way back.
        assertEquals("Star Drift\nThis copy of Syvirix is not genuine\nBACK TO LIBRARY", Harness.screenText(p));
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void installedGameLaunchEndsAtTheLicenceRefusal() throws Exception {
        // Version 41 is current, so the page offers PLAY rather than UPDATE.
        installPackage("com.syvirix.ironharbor", 41);
        MainActivity a = openGame("iron-harbor", true, "ADD TO LIBRARY");
        addToLibrary(a, "PLAY\nUNINSTALL");
        press(a, "Play");
        assertTrue(Harness.pump(() -> dialogMessage() != null, 10000));
        assertEquals(LICENCE_REFUSED, dialogMessage());
        // After the refusal no game activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void introPlaysBeforeTheGameThenStartsIt() throws Exception {
        installPackage("com.syvirix.ironharbor", 41);
        // The launcher filter added in installPackage is what makes this launch intent resolvable.
        Intent game = app.getPackageManager().getLaunchIntentForPackage("com.syvirix.ironharbor");
        IntroActivity.start(app, game);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("android.resource://com.syvirix.app/" + R.raw.intro, shadowOf(intro.videoView).getVideoURIString());
        // Completing the video starts the game's own launch intent and finishes the intro.
        shadowOf(intro.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(game.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void gamesGridAndPlayLinkEndAtTheLicenceRefusalOnTheGamePage() throws Exception {
        installPackage("com.syvirix.ironharbor", 41);
        MainActivity a = openGame("iron-harbor", true, "ADD TO LIBRARY");
        addToLibrary(a, "PLAY\nUNINSTALL");
        GamesActivity g = Robolectric.buildActivity(GamesActivity.class, link("syvirix://play/iron-harbor")).setup().get();
        assertTrue(Harness.screenText(g).contains("Syvirix Games\nIH\nIron Harbor\n"));
        Intent shown = null;
        // The refusal arrives asynchronously, so the test pumps 50 ms at a time for up to 10
        // seconds until an activity is started.
        for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; ) {
            Harness.pump(() -> false, 50);
            shown = shadowOf(app).getNextStartedActivity();
        }
        // The refusal sends the player to the game's page in the store, with the reason.
        assertEquals("iron-harbor", shown.getStringExtra("game"));
        MainActivity page = Robolectric.buildActivity(MainActivity.class, shown).setup().get();
        assertTrue(Harness.pump(() -> Harness.screenText(page).contains("IRON HARBOR"), 20000));
        // The toast with the reason is shown about a second after the page opens, hence the extra
        // idle time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LICENCE_REFUSED, ShadowToast.getTextOfLatestToast());
        // A cover tap checks for an update as the Play button does: an older copy opens the page.
        installPackage("com.syvirix.ironharbor", 40);
        // Drains earlier started activities, so the next one comes from the cover tap.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        assertTrue(Harness.tap(g, "IH"));
        assertEquals("An update is required.", shadowOf(app).getNextStartedActivity().getStringExtra("why"));
        // From 600 dp the grid has four columns, and each cover is sized for its own column.
        RuntimeEnvironment.setQualifiers("w800dp-h1200dp");
        GamesActivity wide = Robolectric.buildActivity(GamesActivity.class).setup().get();
        View cover = (View) Harness.find(wide.getWindow().getDecorView(), "IH").getParent();
        // Each cover is one and a half times as tall as it is wide, within 2 pixels.
        assertEquals(cover.getWidth() * 1.5, cover.getHeight(), 2);
    }

    @Test
    public void uninstallAnApkGameAndRemoveAWebGame() throws Exception {
        installPackage("com.syvirix.ironharbor", 41);
        signIn(app, true);
        app.getSharedPreferences("syvirix", 0).edit().putInt("upd_prompted", 12414).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class, link("syvirix://game/iron-harbor")).setup();
        MainActivity a = c.get();
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("ADD TO LIBRARY"), 20000));
        addToLibrary(a, "UNINSTALL");
        // Uninstall asks for confirmation first, then hands the package to the system's delete
        // screen.
        press(a, "Uninstall");
        Harness.dialog("Uninstall Iron Harbor?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.syvirix.ironharbor", delete.getDataString());
        // newIntent reuses the same activity for a second game page instead of building another.
        c.newIntent(link("syvirix://game/star-drift"));
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("ADD TO LIBRARY"), 20000));
        addToLibrary(a, "DOWNLOAD \u00b7");
        Harness.tap(a, "Download \u00b7");
        startService();
        assertTrue(Harness.pump(() -> app.getSharedPreferences("syvirix", 0).getInt("v_star-drift", 0) == 3, 10000));
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("REMOVE"), 5000));
        press(a, "Remove");
        Harness.dialog("Remove Star Drift?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.pump(() -> Harness.screenText(a).contains("DOWNLOAD \u00b7"), 5000));
        // Removing the web game deletes its bundle file, and the page offers DOWNLOAD again.
        assertFalse(new File(app.getFilesDir(), "games/star-drift.zpk").exists());
    }
}
