/*
 * Handles two broadcasts: the system notice that this package was replaced, and the
 * PackageInstaller status sent to the PendingIntent built in AppUpdater. After a replacement it
 * relaunches the app if the install was started with autostart. Status results run under the
 * AppUpdater class lock, so they cannot interleave with AppUpdater's synchronized methods, and
 * they are applied only for the stored session while its install is pending.
 */
package com.alrator.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      // The device flag holds the autostart choice saved with the session, and NEW_TASK is needed
      // because a receiver context has no task.
      if (AppUpdater.state(context).getBoolean("device", false)) {
        Intent launch = context.getPackageManager()
          .getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
          launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try { context.startActivity(launch); } catch (Exception ignored) {}
        }
      }
      return;
    }
    synchronized (AppUpdater.class) { handleResult(context, intent); }
  }

  private void handleResult(Context context, Intent intent) {
    int callbackSession = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
    if (!AppInstallState.acceptsCallback(AppUpdater.state(context).getInt("session", -1),
        callbackSession, AppUpdater.state(context).getString("status", "idle"))) return;
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
      PackageInstaller.STATUS_FAILURE);
    // Pending user action leaves the session open: status becomes confirmation and the system
    // confirmation screen is launched, and if that intent is missing or fails to start, the
    // session is abandoned.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      AppUpdater.state(context).edit().putString("status", "confirmation").apply();
      Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirmation != null) {
        confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { context.startActivity(confirmation); }
        catch (Exception ignored) { failConfirmation(context, callbackSession); }
      } else { failConfirmation(context, callbackSession); }
      return;
    }
    // Success is recorded as committed, which stays pending until info() sees the expected version
    // running; any other code is kept in the status, e.g. failed:3.
    AppUpdater.state(context).edit()
      .putString("status", status == PackageInstaller.STATUS_SUCCESS
        ? "committed" : "failed:" + status)
      .apply();
  }

  private void failConfirmation(Context context, int sessionId) {
    try {
      context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
      AppUpdater.state(context).edit().putString("status", "confirmation_failed").commit();
    } catch (Exception ignored) {
      // Leave the matching session blocked until Android reports its final status.
      AppUpdater.state(context).edit().putString("status", "confirmation").commit();
    }
  }
}
