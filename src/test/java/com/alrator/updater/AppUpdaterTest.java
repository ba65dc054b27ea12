/*
 * Tests AppUpdater, AppInstallState and UpdateReceiver under Robolectric, with InstallerStandIn in
 * place so that abandoning an unknown session throws. setUp launches the activity, gives the
 * installed package a signer and install permission, and writes a staged apk into the files dir.
 * candidate then registers the archive metadata that the package manager reports for that file.
 * Install work is awaited on its PBAppInstall thread, and installerReports plays the system
 * installer by sending the status broadcast. Some tests seed install state directly through the
 * preferences that AppUpdater.state returns, using the keys status, session, submitted, owner_pid
 * and device.
 */
package com.alrator.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import host.install.InstallerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerStandIn.class)
public class AppUpdaterTest {
    /**
     * One signer is shared by the installed package and every default candidate, so the signature
     * check passes unless a test swaps it.
     */
    private static final Signature SIGNER = new Signature("30820101");
    private Activity app;
    private ShadowPackageManager packages;
    private File apk;

    @Before
    public void setUp() throws Exception {
        // setup() drives the activity through its launch, so it has a package, a files dir and a
        // package manager shadow that later steps can edit.
        app = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        packages = shadowOf(app.getPackageManager());
        // Without a signer on the installed package, info() has no certificate to hash, and
        // candidates have nothing to match.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {SIGNER};
        packages.setCanRequestPackageInstalls(true);
        apk = new File(app.getFilesDir(), "update.apk");
        // Only the file's existence and location matter here; the package manager answers for its
        // contents through setPackageArchiveInfo in candidate.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
    }

    @After
    public void tearDown() {
        packages.setCanRequestPackageInstalls(false);
    }

    /**
     * Builds a candidate that passes every check by default: same package, version 13 (one above
     * the installed 12), same signer, and minSdk 26.
     */
    private PackageInfo candidate(Consumer<PackageInfo> change) {
        final PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(13);
        info.signatures = new Signature[] {SIGNER};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 26;
        // The edit runs before registration, so each refusal case breaks exactly one field of an
        // otherwise valid candidate.
        change.accept(info);
        packages.setPackageArchiveInfo(apk.getPath(), info);
        return info;
    }

    /**
     * Waits for the background install to settle, then polls every 10 ms for up to 10 s until the
     * status is one of the wanted values. For example, with wanted = "installing", "failed" and a
     * status still "preparing", it keeps polling and finally returns whatever status() reads.
     */
    private static String awaitStatus(Activity app, String... wanted) throws InterruptedException {
        // Each running thread with that name is joined for at most 10 s, and none may be running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PBAppInstall")) thread.join(10_000);
        }
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            final String status = AppUpdater.status(app);
            for (String candidate : wanted) if (candidate.equals(status)) return status;
            Thread.sleep(10);
        }
        // On timeout it returns the last status rather than failing, so the caller's assertEquals
        // shows the actual value.
        return AppUpdater.status(app);
    }

    /** The installer's part: it reports the committed session's status to the app's PendingIntent. */
    private void installerReports(int sessionId, int status, Intent confirmation) throws Exception {
        final Intent fillIn = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirmation != null) fillIn.putExtra(Intent.EXTRA_INTENT, confirmation);
        // The request code, action and receiver form the PendingIntent the app registered for this
        // session. FLAG_MUTABLE lets send() merge the fill-in extras, so the receiver sees the
        // session id and status.
        PendingIntent.getBroadcast(app, sessionId,
                new Intent(app, UpdateReceiver.class).setAction("com.alrator.updater.INSTALL_STATUS"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).send(app, 0, fillIn);
        // The broadcast is delivered on the main looper; idling it makes the receiver run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaves a committed session pending and returns its id from the saved state, or -1 if none
     * was recorded.
     */
    private int startInstall() throws Exception {
        candidate(info -> {});
        AppUpdater.install(app, apk.getPath(), 13, true);
        // "failed" is listed too, so a refused candidate ends the wait at once instead of after
        // the timeout.
        assertEquals("installing", awaitStatus(app, "installing", "failed"));
        return AppUpdater.state(app).getInt("session", -1);
    }

    @Test
    public void infoDescribesTheInstalledApp() throws Exception {
        final JSONObject info = new JSONObject(AppUpdater.info(app));
        assertEquals("com.alrator.puddibear.china", info.getString("package_id"));
        assertEquals(12, info.getLong("version_code"));
        assertEquals(64, info.getString("signing_cert_sha256").length());
        assertEquals(Build.VERSION.SDK_INT, info.getInt("android_api"));
        assertEquals(Build.MODEL, info.getString("device_model"));
        assertEquals("idle", info.getString("install_status"));
    }

    @Test
    public void installCommitsASessionAndTheUpdateIsSeenOnFirstLaunch() throws Exception {
        final int session = startInstall();
        assertTrue(session >= 0);
        // While the first install is pending, a second call must throw rather than start another
        // session.
        try {
            AppUpdater.install(app, apk.getPath(), 13, true);
            fail("a second install while one is pending");
        } catch (IllegalStateException expected) {
            assertEquals("installation_in_progress", expected.getMessage());
        }
        // A report for another session id is ignored, so the status stays "installing".
        installerReports(session + 1, PackageInstaller.STATUS_FAILURE, null);
        assertEquals("installing", AppUpdater.status(app));
        installerReports(session, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("committed", AppUpdater.status(app));

        // The new version is now the installed one.
        packages.getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(13);
        // Once the installed version code equals the requested 13, info() reports the update as
        // installed.
        assertEquals("installed", new JSONObject(AppUpdater.info(app)).getString("install_status"));
        // markStarted is expected to delete the staged apk and move the status on to first_launch.
        AppUpdater.markStarted(app);
        assertFalse("the staged apk is deleted", apk.exists());
        assertEquals("first_launch", new JSONObject(AppUpdater.info(app)).getString("install_status"));
    }

    @Test
    public void installerOutcomesAreRecorded() throws Exception {
        int session = startInstall();
        final Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A confirmation intent in the report is launched for the user, and the status becomes
        // "confirmation".
        installerReports(session, PackageInstaller.STATUS_PENDING_USER_ACTION, prompt);
        assertEquals("confirmation", AppUpdater.status(app));
        assertEquals(prompt.getAction(), shadowOf(app.getApplication()).getNextStartedActivity().getAction());
        // An installer status with no named case is kept as its number after "failed:".
        installerReports(session, 4, null);
        assertEquals("failed:4", AppUpdater.status(app));

        // A failed status is no longer pending, so a new install may start.
        session = startInstall();
        // Pending user action without an intent to show cannot go on, and the status becomes
        // confirmation_failed.
        installerReports(session, PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertEquals("confirmation_failed", AppUpdater.status(app));
    }

    @Test
    public void aCandidateThatIsNotTheExpectedUpdateIsRefused() throws Exception {
        // Each edit breaks one rule: another package name, version 14 instead of the requested 13,
        // another signer, a shared user id, or a minSdk above the device's API level.
        final Consumer<?>[] wrong = {
            (Consumer<PackageInfo>) info -> info.packageName = "com.other.app",
            (Consumer<PackageInfo>) info -> info.setLongVersionCode(14),
            (Consumer<PackageInfo>) info -> info.signatures = new Signature[] {new Signature("30820202")},
            (Consumer<PackageInfo>) info -> info.sharedUserId = "com.alrator.shared",
            (Consumer<PackageInfo>) info -> info.applicationInfo.minSdkVersion = Build.VERSION.SDK_INT + 1,
        };
        for (Consumer<?> change : wrong) {
            @SuppressWarnings("unchecked")
            final Consumer<PackageInfo> edit = (Consumer<PackageInfo>) change;
            candidate(edit);
            AppUpdater.install(app, apk.getPath(), 13, false);
            assertEquals("failed", awaitStatus(app, "failed", "installing"));
        }
        // The same apk moved into the cache dir, outside the files dir, must be refused for its
        // location alone.
        final File outside = new File(app.getCacheDir(), "update.apk");
        assertTrue(apk.renameTo(outside));
        AppUpdater.install(app, outside.getPath(), 13, false);
        assertEquals("failed", awaitStatus(app, "failed", "installing"));
    }

    @Test
    public void aPreparingStateLeftByADeadProcessReadsAsInterrupted() {
        // An unsubmitted preparing state whose owner pid is not this process counts as left by a
        // dead process.
        AppUpdater.state(app).edit().putString("status", "preparing").putBoolean("submitted", false)
                .putInt("owner_pid", android.os.Process.myPid() + 1).commit();
        assertEquals("failed:interrupted", AppUpdater.status(app));
        // submitted stays false from the previous commit; only the owner changes, to this live
        // process.
        AppUpdater.state(app).edit().putString("status", "preparing")
                .putInt("owner_pid", android.os.Process.myPid()).commit();
        assertEquals("preparing", AppUpdater.status(app));
        // The recorded session is already gone, so abandoning it throws; the state still reads as
        // interrupted.
        AppUpdater.state(app).edit().putInt("session", 4242)
                .putInt("owner_pid", android.os.Process.myPid() + 1).commit();
        assertEquals("failed:interrupted", AppUpdater.status(app));
    }

    @Test
    public void installPermissionAndSettingsIntents() {
        // canInstall follows the package manager's permission to request installs.
        assertTrue(AppUpdater.canInstall(app));
        packages.setCanRequestPackageInstalls(false);
        assertFalse(AppUpdater.canInstall(app));

        // The settings screen is opened for this app's own package, as a package: URI.
        AppUpdater.openSettings(app);
        final Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.alrator.puddibear.china", settings.getDataString());
        AppUpdater.networkSettings(app);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // closeForRecovery finishes the activity and kills the process once the main looper has
        // run.
        AppUpdater.closeForRecovery(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void freeBytesOnlyInsideTheFilesDirs() throws Exception {
        final File updates = new File(app.getFilesDir(), "updates");
        assertTrue(updates.mkdirs());
        // Robolectric's StatFs uses 4096-byte blocks, so 40 free blocks read as 40 × 4096 = 163840
        // bytes.
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 40, 40);
        // The stats are registered under the canonical path, which the lookup of updates.getPath()
        // must resolve to.
        ShadowStatFs.registerStats(updates.getCanonicalFile(), 100, 30, 30);
        assertEquals(40L * 4096, AppUpdater.freeBytes(app));
        assertEquals(30L * 4096, AppUpdater.freeBytesAt(app, updates.getPath()));
        // All three are refused: the cache dir lies outside the files dir, ../../cache climbs out
        // of it, and a missing directory does not exist.
        for (String path : new String[] {app.getCacheDir().getPath(), updates.getPath() + "/../../cache",
                new File(updates, "missing").getPath()}) {
            try {
                AppUpdater.freeBytesAt(app, path);
                fail(path);
            } catch (Exception expected) {
                assertEquals("invalid_update_directory", expected.getMessage());
            }
        }
    }

    @Test
    public void installationIdIsTheTrimmedAndroidId() throws Exception {
        // With no ANDROID_ID set, the lookup must throw rather than return an empty id.
        try {
            AppUpdater.installationId(app);
            fail("unknown id");
        } catch (Exception expected) {
            assertEquals("android_id_unavailable", expected.getMessage());
        }
        // Surrounding spaces are stripped from the stored value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, " 9774d56d682e549c ");
        assertEquals("9774d56d682e549c", AppUpdater.installationId(app));
    }

    @Test
    public void packageReplacedRelaunchesOnlyWhenAutostartWasAsked() {
        // Without the device flag in the saved state, a replaced package starts no activity.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.getApplication()).getNextStartedActivity());

        // Setting device to true asks for the relaunch, which then starts UnityPlayerActivity.
        AppUpdater.state(app).edit().putBoolean("device", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        final Intent launch = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void installStateRules() {
        // null counts as pending, as does a confirmation in progress; failures of any form do not.
        assertTrue(AppInstallState.pending(null));
        assertTrue(AppInstallState.pending("confirmation"));
        assertFalse(AppInstallState.pending("failed:3"));
        assertFalse(AppInstallState.pending("confirmation_failed"));
        // A callback is refused when no session is recorded (-1) or when the state is already
        // installed.
        assertFalse(AppInstallState.acceptsCallback(-1, -1, "installing"));
        assertFalse(AppInstallState.acceptsCallback(5, 5, "installed"));
        // Only false cases are checked here; the true case is exercised through status() in
        // aPreparingStateLeftByADeadProcessReadsAsInterrupted.
        assertFalse(AppInstallState.interruptedBeforeSubmit("preparing", false, 0, 7));
        assertFalse(AppInstallState.interruptedBeforeSubmit("preparing", true, 9, 7));
    }
}
