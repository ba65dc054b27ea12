/*
 * A fragment with no UI that carries out the system-facing side of PB01ServiceReadiness. It checks
 * permissions, the Bluetooth adapter and location state, and it launches the permission prompt,
 * the Bluetooth enable request, and a location dialog that leads to location settings. ensure
 * attaches one fragment per activity by tag and passes each request to its readiness queue. The
 * fragment's resume and pause drive the queue's foreground flag, and permission and activity
 * results are routed back by request code so the queue can continue. Static helpers also check
 * permissions and location for any context and open Wi-Fi or app settings pages.
 */
package com.alrator.puddibear.ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

/** Headless fragment that makes the system requests for permissions, Bluetooth and location. */
public final class PB01ProvisioningServices extends Fragment
    implements PB01ServiceReadiness.Port {
  private static final String TAG = "PB01ProvisioningServices";

  /**
   * These request codes tell the three kinds of result apart in onRequestPermissionsResult and
   * onActivityResult.
   */
  private static final int PERMISSIONS = 42105;
  private static final int BLUETOOTH = 42106;
  private static final int LOCATION = 42107;

  /**
   * The readiness queue holds the request state, and this fragment serves as its Port.
   */
  private final PB01ServiceReadiness readiness = new PB01ServiceReadiness(this);
  /**
   * Holds the dialog only while it is on screen, so cancel and onDestroy can dismiss it.
   */
  private AlertDialog locationDialog;

  public static void ensure(
      Activity activity,
      Object owner,
      int requirements,
      PB01ServiceReadiness.Listener listener) {
    // With no activity the listener is told BLE_UNSUPPORTED at once, on the caller's thread.
    if (activity == null) {
      if (listener != null) listener.finished("BLE_UNSUPPORTED");
      return;
    }
    // All fragment and queue work runs on the UI thread, because PB01ServiceReadiness has no
    // locking of its own.
    activity.runOnUiThread(
        () -> {
          // A finishing or destroyed activity cannot host the fragment, so the request ends with
          // BLE_CANCELLED.
          if (!usable(activity)) {
            if (listener != null) listener.finished("BLE_CANCELLED");
            return;
          }
          try {
            // Reusing the fragment by tag keeps one queue per activity; a repeat call with the
            // same owner replaces that owner's earlier request.
            PB01ProvisioningServices fragment = find(activity);
            if (fragment == null) {
              fragment = new PB01ProvisioningServices();
              activity
                  .getFragmentManager()
                  .beginTransaction()
                  .add(fragment, TAG)
                  .commitAllowingStateLoss();
              // Runs the transaction now, so the fragment is attached before it makes a request.
              activity.getFragmentManager().executePendingTransactions();
            }
            fragment.readiness.request(owner, requirements, listener);
          } catch (RuntimeException error) {
            // Failures while adding the fragment or starting the request end the call with
            // BLE_UNSUPPORTED.
            Log.w(TAG, "service check unavailable: " + error.getClass().getSimpleName());
            if (listener != null) listener.finished("BLE_UNSUPPORTED");
          }
        });
  }

  public static void cancel(Activity activity, Object owner) {
    if (activity == null || owner == null) return;
    activity.runOnUiThread(
        () -> {
          PB01ProvisioningServices fragment = find(activity);
          if (fragment == null) return;
          // A cancelled owner receives no callback.
          fragment.readiness.cancel(owner);
          // When no remaining request needs location, an open location dialog is no longer needed.
          // Dismissing it does not fire its cancel listener, so locationReturned is called
          // directly to take the queue out of its location wait.
          if (!fragment.readiness.hasLocationRequests() && fragment.locationDialog != null) {
            fragment.locationDialog.dismiss();
            fragment.locationDialog = null;
            fragment.readiness.locationReturned();
          }
        });
  }

  private static PB01ProvisioningServices find(Activity activity) {
    return (PB01ProvisioningServices)
        activity.getFragmentManager().findFragmentByTag(TAG);
  }

  public static boolean isForeground(Activity activity) {
    if (activity == null || !usable(activity)) return false;
    final PB01ProvisioningServices fragment = find(activity);
    // The result is true only while the fragment exists and is resumed, which is also when the
    // queue may issue prompts.
    return fragment != null && fragment.isResumed();
  }

  private static boolean usable(Activity activity) {
    return !activity.isFinishing() && !activity.isDestroyed();
  }

  @Override
  public void onResume() {
    // Resuming also restarts the queue, so work that paused while a settings screen was in front
    // carries on after the user comes back.
    super.onResume();
    readiness.setForeground(true);
  }

  @Override
  public void onPause() {
    // The foreground flag is cleared before pausing so that no new prompt is raised while another
    // screen covers this one.
    readiness.setForeground(false);
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Clearing drops pending requests without calling their listeners.
    readiness.clear();
    if (locationDialog != null) {
      locationDialog.dismiss();
      locationDialog = null;
    }
    super.onDestroy();
  }

  public static boolean hasBlePermission(Context context) {
    if (context == null) return false;
    // Before API 31, BLE scanning rests on fine location, so the BLE check is the same as the
    // Wi-Fi check.
    if (Build.VERSION.SDK_INT < 31) return hasWifiPermission(context);
    return granted(context, Manifest.permission.BLUETOOTH_SCAN)
        && granted(context, Manifest.permission.BLUETOOTH_CONNECT);
  }

  public static boolean hasWifiPermission(Context context) {
    return context != null
        && granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private static boolean granted(Context context, String permission) {
    return context.checkSelfPermission(permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean isLocationEnabled(Context context) {
    if (context == null) return false;
    final LocationManager manager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (manager == null) return false;
    try {
      // API 28 and later have a single location switch; older versions count either the GPS or the
      // network provider as enabled.
      if (Build.VERSION.SDK_INT >= 28) return manager.isLocationEnabled();
      return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
          || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (RuntimeException error) {
      // A failure while querying is treated as location being off.
      return false;
    }
  }

  @Override
  public int missingPermissions(int requirements) {
    int missing = 0;
    if ((requirements & PB01ServiceReadiness.BLE) != 0 && !hasBlePermission(getActivity())) {
      missing |=
          Build.VERSION.SDK_INT >= 31
              ? PB01ServiceReadiness.BLUETOOTH_PERMISSION
              : PB01ServiceReadiness.LOCATION_PERMISSION;
    }
    if ((requirements & PB01ServiceReadiness.WIFI) != 0
        && !hasWifiPermission(getActivity())) {
      missing |= PB01ServiceReadiness.LOCATION_PERMISSION;
    }
    return missing;
  }

  private BluetoothAdapter adapter() {
    final BluetoothManager manager =
        (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
    return manager == null ? null : manager.getAdapter();
  }

  @Override
  public boolean bluetoothSupported() {
    return adapter() != null;
  }

  @Override
  public boolean bluetoothEnabled() {
    // A SecurityException while reading adapter state counts as Bluetooth being off.
    try {
      final BluetoothAdapter bluetooth = adapter();
      return bluetooth != null && bluetooth.isEnabled();
    } catch (SecurityException error) {
      return false;
    }
  }

  @Override
  public boolean needsLocation(int requirements) {
    // Wi-Fi always needs location on; BLE needs it only before API 31.
    return (requirements & PB01ServiceReadiness.WIFI) != 0
        || (Build.VERSION.SDK_INT < 31
            && (requirements & PB01ServiceReadiness.BLE) != 0);
  }

  @Override
  public boolean locationEnabled() {
    return isLocationEnabled(getActivity());
  }

  @Override
  public void requestPermissions(int missing) {
    final ArrayList<String> permissions = new ArrayList<>();
    // The Bluetooth runtime permissions exist only from API 31, so the Bluetooth bit adds nothing
    // on older versions.
    if ((missing & PB01ServiceReadiness.BLUETOOTH_PERMISSION) != 0
        && Build.VERSION.SDK_INT >= 31) {
      permissions.add(Manifest.permission.BLUETOOTH_SCAN);
      permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
    }
    if ((missing & PB01ServiceReadiness.LOCATION_PERMISSION) != 0) {
      permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    try {
      // The answer comes back in onRequestPermissionsResult. If the request throws, the return is
      // reported at once, so the queue re-checks and fails requests that are still missing
      // permissions instead of waiting forever.
      requestPermissions(permissions.toArray(new String[0]), PERMISSIONS);
    } catch (RuntimeException error) {
      readiness.permissionsReturned();
    }
  }

  @Override
  public void requestBluetooth() {
    try {
      // The result arrives in onActivityResult. If the launch throws, bluetoothReturned runs at
      // once and fails BLE requests if Bluetooth is still off.
      startActivityForResult(
          new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH);
    } catch (RuntimeException error) {
      readiness.bluetoothReturned();
    }
  }

  @Override
  public void requestLocation(int missingRequirements) {
    try {
      // When a request needs both BLE and Wi-Fi, the BLE wording is shown.
      final boolean ble =
          (missingRequirements & PB01ServiceReadiness.BLE) != 0;
      locationDialog =
          new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
              .setTitle("开启定位服务")
              .setMessage(
                  ble
                      ? "连接小熊盒子需要开启手机的定位服务。开启后返回，即可继续扫码配网。"
                      : "查找附近的 Wi-Fi 需要开启手机的定位服务。开启后返回，即可继续配网；也可以暂不开启并手动输入网络。")
              .setPositiveButton(
                  "去开启",
                  (dialog, which) -> {
                    // The field is cleared before settings opens, so cancel will not try to
                    // dismiss the dialog. The queue stays in its location wait until
                    // onActivityResult brings the LOCATION code back.
                    locationDialog = null;
                    try {
                      startActivityForResult(
                          new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION);
                    } catch (RuntimeException error) {
                      readiness.locationReturned();
                    }
                  })
              .setNegativeButton(
                  "暂不开启",
                  (dialog, which) -> {
                    // Declining ends the wait now; locationReturned fails location-dependent
                    // requests if location is still off.
                    locationDialog = null;
                    readiness.locationReturned();
                  })
              .setOnCancelListener(
                  dialog -> {
                    // Back or an outside tap is handled the same way as declining.
                    locationDialog = null;
                    readiness.locationReturned();
                  })
              .create();
      locationDialog.setOnShowListener(
          dialog -> {
            // The colors are set in the show listener because the dialog's buttons are only
            // available once it has been shown.
            locationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF975014);
            locationDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF707078);
          });
      locationDialog.show();
    } catch (RuntimeException error) {
      // If building or showing the dialog fails, the return is reported at once so the queue does
      // not stay in its location wait.
      locationDialog = null;
      readiness.locationReturned();
    }
  }

  public static void openWifiSettings(Activity activity) {
    openSettings(
        activity,
        new Intent(
            Build.VERSION.SDK_INT >= 29
                ? Settings.Panel.ACTION_WIFI
                : Settings.ACTION_WIFI_SETTINGS));
  }

  public static void openAppSettings(Activity activity) {
    openSettings(
        activity,
        new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.getPackageName())));
  }

  private static void openSettings(Activity activity, Intent intent) {
    try {
      activity.startActivity(intent);
    } catch (RuntimeException error) {
      Log.w(TAG, "settings page unavailable");
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Grant results are ignored because the queue re-checks permissions through
    // missingPermissions.
    if (requestCode == PERMISSIONS) readiness.permissionsReturned();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // resultCode is ignored for the same reason: the queue reads the live Bluetooth or location
    // state.
    if (requestCode == BLUETOOTH) readiness.bluetoothReturned();
    else if (requestCode == LOCATION) readiness.locationReturned();
  }
}
