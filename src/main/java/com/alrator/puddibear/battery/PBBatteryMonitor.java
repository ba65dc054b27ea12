/*
 * Tracks the device battery through the sticky ACTION_BATTERY_CHANGED broadcast and passes a 0 to
 * 100 level, a charging flag and a validity flag to one listener. start registers a receiver on
 * the application context and at once publishes the sticky intent that registration returns; after
 * that, the receiver publishes each later broadcast. publish drops any reading whose three values
 * match the last one sent. All state is static and guarded by the class lock, start first tears
 * down any earlier registration, and stop clears everything.
 */
package com.alrator.puddibear.battery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

/** Watches battery broadcasts and reports level, charging state and validity on change. */
public final class PBBatteryMonitor {
  public interface Listener {
    void onBatteryStateChanged(int level, boolean charging, boolean valid);
  }

  private static final String TAG = "PBBattery";
  private static BroadcastReceiver receiver;
  private static Listener listener;
  private static Context applicationContext;
  /**
   * -1 is outside the clamped 0..100 range, so the first publish after start always reaches the
   * listener.
   */
  private static int lastLevel = -1;
  private static boolean lastCharging;
  private static boolean lastValid;

  private PBBatteryMonitor() {}

  public static synchronized boolean start(Activity activity, Listener nextListener) {
    // Tearing down first means a second start replaces the earlier receiver and listener instead
    // of leaving a second registration; the old listener gets no further callbacks.
    stopLocked();
    if (activity == null || nextListener == null) return false;
    applicationContext = activity.getApplicationContext();
    listener = nextListener;
    lastLevel = -1;
    lastCharging = false;
    lastValid = false;
    receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            publish(intent);
          }
        };
    try {
      final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      Intent sticky;
      // The overload that takes an export flag exists only from API 33, so older versions use the
      // two-argument form.
      if (Build.VERSION.SDK_INT >= 33) {
        sticky = applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        sticky = applicationContext.registerReceiver(receiver, filter);
      }
      // Registering for a sticky broadcast returns the last battery intent, so the listener gets a
      // reading at once; a null result publishes an invalid reading.
      publish(sticky);
      return true;
    } catch (Exception error) {
      Log.w(TAG, "battery receiver unavailable: " + error.getClass().getSimpleName());
      // A failed registration is rolled back, so no half-started state is left behind.
      stopLocked();
      return false;
    }
  }

  public static synchronized void stop() {
    stopLocked();
  }

  private static void stopLocked() {
    if (applicationContext != null && receiver != null) {
      try {
        applicationContext.unregisterReceiver(receiver);
      } catch (Exception ignored) {
      }
    }
    // State is reset whether or not unregistering threw, so a later start always begins from
    // scratch.
    receiver = null;
    listener = null;
    applicationContext = null;
    lastLevel = -1;
    lastCharging = false;
    lastValid = false;
  }

  private static synchronized void publish(Intent intent) {
    final Listener currentListener = listener;
    if (currentListener == null) return;
    // A null intent or missing extras fall back to -1, unknown status or 0, and a level or scale
    // fallback makes the reading invalid.
    final int rawLevel = intent == null ? -1 : intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    final int scale = intent == null ? -1 : intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    final int status =
        intent == null ? BatteryManager.BATTERY_STATUS_UNKNOWN
            : intent.getIntExtra(
                BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
    final int plugged = intent == null ? 0 : intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    final boolean valid = rawLevel >= 0 && scale > 0;
    // Example: rawLevel 37 and scale 50 give round(74.0) = 74. An invalid reading reports 0 with
    // valid false, and the clamp keeps odd extras inside 0..100.
    final int level =
        Math.max(0, Math.min(100, valid ? Math.round(rawLevel * 100f / scale) : 0));
    // Any plug source counts as charging, so a full battery that is plugged in still reports true.
    final boolean charging =
        status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL
            || plugged != 0;
    if (level == lastLevel && charging == lastCharging && valid == lastValid) return;
    lastLevel = level;
    lastCharging = charging;
    lastValid = valid;
    // Listener exceptions are logged and swallowed, so they cannot escape into broadcast delivery
    // or into start.
    try {
      currentListener.onBatteryStateChanged(level, charging, valid);
    } catch (Exception error) {
      Log.w(TAG, "battery callback failed: " + error.getClass().getSimpleName());
    }
  }
}
