/*
 * Restarts the app by scheduling an exact alarm that relaunches its launcher activity in a fresh
 * task, then finishing all activities and killing the current process. A pending flag, stored with
 * the scheduling pid and time in a private preferences file, marks a restart in flight. The
 * constructor clears that flag once a different process starts, and this is how a completed
 * restart is acknowledged. request answers "preflight" by checking the launch intent, alarm
 * permission and busy window. "schedule" does the same checks, then writes the flag, sets the
 * alarm and posts the kill, and any failure before the kill cancels the alarm and clears the flag.
 */
package com.alrator.puddibear.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.lang.reflect.Method;

import org.json.JSONObject;

final class DeviceAppRestart implements DeviceSettingsBridge.Module {
    private final DeviceSettingsBridge owner;
    private final SharedPreferences state;
    /**
     * Set once a schedule succeeds in this process, so a second schedule is refused even after the
     * 30 second window has passed; only the failure path of the delayed kill resets it.
     */
    private volatile boolean submitted;

    DeviceAppRestart(final DeviceSettingsBridge owner) {
        this.owner = owner;
        this.state = owner.activity.getSharedPreferences("pb_device_restart", Context.MODE_PRIVATE);
        // A pending flag written by another pid means the restart went through. A flag written by
        // this same pid is kept, so request still treats it as busy.
        if (this.state.getBoolean("pending", false)
                && this.state.getInt("pid", -1) != Process.myPid()) {
            this.state.edit()
                    .putBoolean("pending", false)
                    .putLong("acknowledgedAt", System.currentTimeMillis())
                    .commit();
        }
    }

    /**
     * Refuses with non-retryable restart_unavailable when there is no launch intent, when it
     * points into another package, or when it resolves to no activity.
     */
    private Intent launchIntent() throws Exception {
        final Intent source = this.owner.activity.getPackageManager()
                .getLaunchIntentForPackage(this.owner.activity.getPackageName());
        if (source == null
                || source.getComponent() == null
                || !this.owner.activity.getPackageName()
                        .equals(source.getComponent().getPackageName())
                || source.resolveActivity(this.owner.activity.getPackageManager()) == null) {
            throw new DeviceSettingsBridge.Failure("restart_unavailable", false);
        }
        return Intent.makeRestartActivityTask(source.getComponent());
    }

    private AlarmManager alarm() throws Exception {
        final AlarmManager manager =
                (AlarmManager) this.owner.activity.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            throw new DeviceSettingsBridge.Failure("restart_unavailable", false);
        }
        // On API 31 and later, exact alarms can be refused. canScheduleExactAlarms is called
        // through reflection, and any result other than TRUE becomes a retryable
        // permission_denied.
        if (Build.VERSION.SDK_INT >= 31) {
            final Method canSchedule =
                    AlarmManager.class.getMethod("canScheduleExactAlarms");
            if (!Boolean.TRUE.equals(canSchedule.invoke(manager))) {
                throw new DeviceSettingsBridge.Failure("permission_denied");
            }
        }
        return manager;
    }

    @Override
    public synchronized JSONObject request(
            final String action,
            final JSONObject arguments,
            final long operationId) throws Exception {
        if (!"preflight".equals(action) && !"schedule".equals(action)) {
            throw new DeviceSettingsBridge.Failure("unsupported", false);
        }
        // Both checks also run for preflight, so preflight reports the same unavailable and
        // permission failures that schedule would hit.
        final Intent restart = this.launchIntent();
        final AlarmManager manager = this.alarm();
        final long scheduledAt = this.state.getLong("scheduledAt", 0L);
        final long age = System.currentTimeMillis() - scheduledAt;
        // A pending restart younger than 30 seconds blocks both actions. A negative age or one of
        // 30000 ms or more counts as stale: scheduledAt 10 s ago gives age 10000, which is busy.
        if (this.state.getBoolean("pending", false) && age >= 0L && age < 30_000L) {
            throw new DeviceSettingsBridge.Failure("busy");
        }
        if ("preflight".equals(action)) {
            return new JSONObject()
                    .put("canRestart", true)
                    .put("phase", "ready");
        }
        if (this.submitted) {
            throw new DeviceSettingsBridge.Failure("busy");
        }
        // The flag is committed synchronously before the alarm exists, so the next process can see
        // it. If the commit fails, the request stops with write_failed and nothing has been
        // scheduled.
        if (!this.state.edit()
                .putBoolean("pending", true)
                .putInt("pid", Process.myPid())
                .putLong("scheduledAt", System.currentTimeMillis())
                .commit()) {
            throw new DeviceSettingsBridge.Failure("write_failed");
        }
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent under the same fixed request
        // code, so only one restart alarm stays live.
        final PendingIntent operation = PendingIntent.getActivity(
                this.owner.activity,
                20546,
                restart,
                PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        try {
            // The relaunch fires 800 ms of elapsed realtime from now, which is later than the kill
            // posted at 250 ms.
            manager.setExact(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 800L,
                    operation);
            final boolean posted = new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    this.owner.activity.finishAffinity();
                    Process.killProcess(Process.myPid());
                } catch (final Exception ignored) {
                    // If finishing or killing throws, the alarm, pending flag and submitted state
                    // are undone. The failure goes out through emit because request has already
                    // returned.
                    manager.cancel(operation);
                    this.state.edit().putBoolean("pending", false).commit();
                    this.submitted = false;
                    this.owner.emit(
                            "restart",
                            operationId,
                            "failed",
                            "restart_failed",
                            null);
                }
            }, 250L);
            if (!posted) {
                throw new DeviceSettingsBridge.Failure("restart_failed");
            }
            this.submitted = true;
            return new JSONObject()
                    .put("canRestart", true)
                    .put("phase", "scheduled");
        } catch (final Exception e) {
            // Any failure inside the try, including a refused post, undoes the alarm and the flag,
            // then rethrows so the bridge can map it.
            manager.cancel(operation);
            this.state.edit().putBoolean("pending", false).commit();
            throw e;
        }
    }

    @Override
    public void close() {
        // No retained resources.
    }
}
