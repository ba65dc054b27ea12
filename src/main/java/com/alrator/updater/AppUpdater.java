/*
 * Drives a self-update of the running app through the Android PackageInstaller, keeping progress
 * in the private pb_app_update SharedPreferences so it survives process restarts. install commits
 * a preparing state and then starts a background thread. That thread validates the staged APK
 * against the installed package, streams it into a session and commits it with a broadcast back to
 * UpdateReceiver. status turns a preparation left by a dead process into failed:interrupted, while
 * info and markStarted promote the stored status once the expected version is running. The
 * in-process writing flag, the pending check and class-level synchronization stop a second install
 * from starting over a live one.
 */
package com.alrator.updater;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdater {
  /**
   * True while this process runs an install thread; it starts false after a restart, and status()
   * requires it false before declaring a preparation interrupted.
   */
  private static final AtomicBoolean writing = new AtomicBoolean(false);
  static SharedPreferences state(Context app) {
    return app.getSharedPreferences("pb_app_update", Context.MODE_PRIVATE);
  }
  /**
   * Uses the 64-bit version code on API 28 and later, and the int versionCode below that.
   */
  static long code(PackageInfo info) {
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }
  static String digest(byte[] value) throws Exception {
    StringBuilder out = new StringBuilder();
    // The & 255 maps each signed byte to 0..255 so it prints as exactly two lowercase hex digits,
    // e.g. byte -1 gives ff rather than a sign-extended value.
    for (byte item : MessageDigest.getInstance("SHA-256").digest(value))
      out.append(String.format("%02x", item & 255));
    return out.toString();
  }

  public static String installationId(Activity app) throws Exception {
    String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    // Null, blank and the literal unknown in any case are rejected, and the id is trimmed both for
    // the check and in the result.
    if (id == null || id.trim().isEmpty() || "unknown".equalsIgnoreCase(id.trim())) {
      throw new Exception("android_id_unavailable");
    }
    return id.trim();
  }

  static String signer(PackageInfo info) throws Exception {
    // Exactly one signature is required, so a missing array or a multi-signer package fails
    // instead of comparing only the first entry.
    if (info.signatures == null || info.signatures.length != 1) {
      throw new Exception("unsupported_signer_count");
    }
    return digest(info.signatures[0].toByteArray());
  }

  public static synchronized String info(Activity app) throws Exception {
    PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
    JSONObject value = new JSONObject();
    value.put("package_id", app.getPackageName());
    value.put("version_code", code(packageInfo));
    value.put("signing_cert_sha256", signer(packageInfo));
    value.put("android_api", Build.VERSION.SDK_INT);
    value.put("abis", new JSONArray(Build.SUPPORTED_ABIS));
    value.put("device_model", Build.MODEL);
    SharedPreferences prefs = state(app);
    // When the running code equals the stored expected code, the update has landed: status becomes
    // first_launch if markStarted already recorded this version, otherwise installed; expected 0
    // skips this.
    long expected = prefs.getLong("expected", 0);
    if (expected > 0 && code(packageInfo) == expected) {
      prefs.edit().putString("status", prefs.getLong("started_version", 0) == expected
        ? "first_launch" : "installed").apply();
    }
    // apply updates the in-memory preferences at once, so the promoted value is the one reported.
    value.put("install_status", prefs.getString("status", "idle"));
    return value.toString();
  }

  public static synchronized void markStarted(Activity app) throws Exception {
    PackageManager packages = app.getPackageManager();
    long installed = code(packages.getPackageInfo(app.getPackageName(), 0));
    // Runs once per installed version: it is skipped unless the running code equals expected, and
    // skipped again once started_version matches, so repeat calls neither rewrite status nor
    // delete anything.
    if (installed != state(app).getLong("expected", 0)
      || state(app).getLong("started_version", 0) == installed) return;
    state(app).edit().putString("status", "first_launch").putLong("started_version", installed).apply();
    Log.i("PBAppUpdate", "first_launch version=" + installed);
    File staged = new File(state(app).getString("apk_path", "")).getCanonicalFile();
    File externalFiles = app.getExternalFilesDir(null);
    // Appending the separator keeps a sibling such as files-old from matching the files prefix.
    boolean inside = staged.getPath().startsWith(app.getFilesDir().getCanonicalPath() + File.separator)
      || (externalFiles != null && staged.getPath().startsWith(externalFiles.getCanonicalPath() + File.separator));
    // The staged file is deleted only when it is canonically under the app's own files directory,
    // is named update.apk and exists as a regular file.
    if (inside && "update.apk".equals(staged.getName()) && staged.isFile()) staged.delete();
  }

  public static boolean canInstall(Activity app) {
    // True when the app holds INSTALL_PACKAGES or the user allowed this app to install unknown
    // apps.
    return app.checkCallingOrSelfPermission(android.Manifest.permission.INSTALL_PACKAGES)
      == PackageManager.PERMISSION_GRANTED
      || app.getPackageManager().canRequestPackageInstalls();
  }

  /**
   * Posted to the UI thread so it can be called from any thread; it finishes every activity in the
   * task and then kills the process.
   */
  public static void closeForRecovery(Activity app) {
    app.runOnUiThread(() -> {
      app.finishAffinity();
      Process.killProcess(Process.myPid());
    });
  }

  public static void openSettings(Activity app) {
    app.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse(
      "package:" + app.getPackageName())));
  }

  public static void networkSettings(Activity app) {
    app.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
  }

  public static synchronized String status(Activity app) {
    SharedPreferences prefs = state(app);
    String value = prefs.getString("status", "idle");
    // A preparing state counts as interrupted only with no install thread running here, submitted
    // false, and a recorded owner pid from another process; a missing submitted flag defaults to
    // true, so incomplete state is not taken as orphaned.
    if (!writing.get() && AppInstallState.interruptedBeforeSubmit(
        value, prefs.getBoolean("submitted", true), prefs.getInt("owner_pid", 0), Process.myPid())) {
      int session = prefs.getInt("session", -1);
      if (session >= 0) {
        // A session that already finished or is unknown cannot be abandoned; the state is still
        // stale, so it is marked interrupted all the same.
        try { app.getPackageManager().getPackageInstaller().abandonSession(session); }
        catch (Exception ignored) { }
      }
      // If the commit fails, the original preparing value is returned, so callers still see a
      // pending install.
      if (prefs.edit().putString("status", "failed:interrupted").commit()) {
        return "failed:interrupted";
      }
    }
    return value;
  }

  public static long freeBytes(Activity app) {
    return new StatFs(app.getFilesDir().getPath()).getAvailableBytes();
  }

  public static long freeBytesAt(Activity app, String activePath) throws Exception {
    File active = new File(activePath).getCanonicalFile();
    File externalFiles = app.getExternalFilesDir(null);
    boolean inside = active.getPath().startsWith(app.getFilesDir().getCanonicalPath() + File.separator)
      || (externalFiles != null && active.getPath().startsWith(externalFiles.getCanonicalPath()
        + File.separator));
    // Only an existing directory canonically inside the app's internal or external files area may
    // be measured.
    if (!inside || !active.isDirectory()) throw new Exception("invalid_update_directory");
    return new StatFs(active.getPath()).getAvailableBytes();
  }

  public static synchronized void install(Activity app, String apkPath, long expected, boolean autostart) {
    // Calling status() first also turns an orphaned preparing into failed:interrupted, which is
    // not pending, so a new install can start after a crash; compareAndSet then claims the
    // in-process flag.
    if (AppInstallState.pending(status(app)) || !writing.compareAndSet(false, true))
      throw new IllegalStateException("installation_in_progress");
    // Committed synchronously before the thread starts, so a later process can recognize this
    // preparation if this one dies before submission.
    if (!state(app).edit().putString("status", "preparing").putBoolean("submitted", false)
        .putInt("owner_pid", Process.myPid()).commit()) {
      writing.set(false);
      throw new IllegalStateException("installation_state_failed");
    }
    new Thread(() -> {
      try {
        installBlocking(app, apkPath, expected, autostart);
      } catch (Exception ignored) {
        // Failures thrown before installBlocking's session try block, such as the permission, path
        // or identity checks or session creation, reach only this handler, which marks failed
        // while nothing was submitted.
        if (!state(app).getBoolean("submitted", true)) {
          state(app).edit().putString("status", "failed").commit();
        }
      } finally { writing.set(false); }
    }, "PBAppInstall").start();
  }

  private static void installBlocking(Activity app, String apkPath, long expected,
      boolean autostart) throws Exception {
    if (!canInstall(app)) throw new Exception("installation_permission_required");
    // Canonical paths make the ownership test compare real locations, so a relative or symlinked
    // apkPath cannot pass by prefix alone.
    File apk = new File(apkPath).getCanonicalFile();
    File internal = new File(app.getFilesDir().getParentFile(), "files").getCanonicalFile();
    File external = app.getExternalFilesDir(null);
    boolean owned = apk.getPath().startsWith(internal.getPath() + File.separator)
      || (external != null && apk.getPath().startsWith(external.getCanonicalPath() + File.separator));
    if (!owned || !apk.isFile())
      throw new Exception("invalid_apk_path");
    PackageManager packages = app.getPackageManager();
    PackageInfo current = packages.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
    PackageInfo candidate = packages.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
    // The candidate must have the same package name, exactly the expected code, a strictly newer
    // code than installed (expected 42 over 41 passes, 41 over 41 fails) and the same single
    // signer.
    if (candidate == null || !current.packageName.equals(candidate.packageName)
        || code(candidate) != expected || code(candidate) <= code(current)
        || !signer(current).equals(signer(candidate)))
      throw new Exception("apk_identity_mismatch");
    // Shared user ids must be equal, where both null also counts as equal.
    if (!Objects.equals(current.sharedUserId, candidate.sharedUserId))
      throw new Exception("shared_uid_migration_required");
    if (candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
      throw new Exception("unsupported_android_api");
    PackageInstaller installer = packages.getPackageInstaller();
    int oldSession = state(app).getInt("session", -1);
    // A session recorded by an earlier attempt is abandoned first, ignoring errors such as one for
    // a session that no longer exists.
    if (oldSession >= 0) try { installer.abandonSession(oldSession); } catch (Exception ignored) {}
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
      PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(current.packageName);
    params.setSize(apk.length());
    int sessionId = installer.createSession(params);
    try {
      PackageInstaller.Session session = installer.openSession(sessionId);
      try {
        // Persisting the session id and expected code before copying bytes lets status() abandon
        // this session after a crash and lets info and markStarted recognize the new version.
        if (!state(app).edit().putInt("session", sessionId).putLong("expected", expected)
            .putString("apk_path", apk.getPath()).putBoolean("device", autostart)
            .putString("status", "preparing").commit()) {
          throw new Exception("installation_state_failed");
        }
        try (FileInputStream input = new FileInputStream(apk);
            OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
          byte[] buffer = new byte[65536];
          for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
          // fsync makes the session persist the written bytes before commit.
          session.fsync(output);
        }
        Intent callback = new Intent(app, UpdateReceiver.class);
        callback.setAction("com.alrator.updater.INSTALL_STATUS");
        // On API 31 and later, FLAG_MUTABLE lets the installer add the status and session extras
        // UpdateReceiver reads; using sessionId as request code gives each session its own
        // PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
          | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent action = PendingIntent.getBroadcast(
          app, sessionId, callback, flags);
        // Submitted becomes true just before commit, after which status() no longer treats the
        // state as interrupted.
        if (!state(app).edit().putBoolean("submitted", true).putString("status", "installing").commit())
          throw new Exception("installation_state_failed");
        session.commit(action.getIntentSender());
      } finally { if (session != null) session.close(); }
    } catch (Exception failure) {
      try {
        // Any failure inside the session block abandons the session and marks failed before
        // rethrowing to the thread's handler.
        installer.abandonSession(sessionId);
        state(app).edit().putString("status", "failed").commit();
      } catch (Exception ignored) {}
      throw failure;
    }
  }
}
