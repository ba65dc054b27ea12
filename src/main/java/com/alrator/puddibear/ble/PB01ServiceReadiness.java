/*
 * Runs readiness checks one at a time for many owners. Each request names BLE and/or Wi-Fi needs,
 * and advance takes the oldest one through permissions, Bluetooth support and power, then
 * location, asking the Port to prompt for whatever is missing. While a prompt is out, waiting
 * records which kind it is, and nothing moves until the matching *Returned call clears it,
 * re-checks the state and fails every queued request that still lacks that service. Work proceeds
 * only while foreground is set. Each listener is called at most once, with null on success or a
 * failure code. No method is synchronized, so all calls must come from one thread.
 */
package com.alrator.puddibear.ble;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PB01ServiceReadiness {
  public static final int BLE = 1;
  public static final int WIFI = 1 << 1;
  /**
   * Permission bits form a separate set that reuses the requirement values, so the two must not be
   * mixed.
   */
  public static final int BLUETOOTH_PERMISSION = 1;
  public static final int LOCATION_PERMISSION = 1 << 1;

  public interface Listener {
    void finished(String failureReason);
  }

  public interface Port {
    int missingPermissions(int requirements);

    boolean bluetoothSupported();

    boolean bluetoothEnabled();

    boolean needsLocation(int requirements);

    boolean locationEnabled();

    void requestPermissions(int missingPermissions);

    void requestBluetooth();

    void requestLocation(int requirements);
  }

  /**
   * NONE also serves as the empty permission mask in advance.
   */
  private static final int NONE = 0;
  private static final int PERMISSIONS = 1;
  private static final int BLUETOOTH = 2;
  private static final int LOCATION = 3;

  private static final class Request {
    final Object owner;
    final int services;
    final Listener listener;

    Request(Object owner, int services, Listener listener) {
      this.owner = owner;
      this.services = services;
      this.listener = listener;
    }
  }

  private final Port port;
  /**
   * Insertion order makes the oldest request come first; re-requesting with the same owner
   * replaces the value but keeps its place in the order.
   */
  private final Map<Object, Request> requests = new LinkedHashMap<>();
  private boolean foreground;
  /**
   * Stops a callback that calls request or a *Returned method during the loop from starting a
   * nested loop; the outer loop sees the change on its next pass.
   */
  private boolean advancing;
  private int waiting = NONE;
  /**
   * The mask from the last permission prompt, later used to tell which requests were denied.
   */
  private int requestedPermissions;

  public PB01ServiceReadiness(Port port) {
    this.port = port;
  }

  public void request(Object owner, int services, Listener listener) {
    requests.put(owner, new Request(owner, services, listener));
    advance();
  }

  public void cancel(Object owner) {
    // Cancelling does not clear a pending wait; the queue moves on when that prompt returns.
    requests.remove(owner);
  }

  public boolean hasRequests() {
    return !requests.isEmpty();
  }

  public boolean hasLocationRequests() {
    for (Request request : requests.values()) {
      if (port.needsLocation(request.services)) return true;
    }
    return false;
  }

  public void setForeground(boolean value) {
    foreground = value;
    // Going to the background only pauses the queue; a prompt already out stays pending.
    if (value) advance();
  }

  public void clear() {
    requests.clear();
    foreground = false;
    // Requests and the wait state are dropped without calling any listener.
    waiting = NONE;
  }

  public void permissionsReturned() {
    if (waiting != PERMISSIONS) return;
    final int denied = requestedPermissions;
    waiting = NONE;
    // The loop iterates over a copy because finish removes entries. A request fails only if it
    // still lacks a permission that was asked for. Example: after a prompt for 2, a Wi-Fi request
    // still missing 2 fails, while one missing only 1 stays queued and is prompted next.
    for (Request request : new ArrayList<>(requests.values())) {
      if ((port.missingPermissions(request.services) & denied) != 0) {
        finish(request, "BLE_PERMISSION_DENIED");
      }
    }
    advance();
  }

  /** After the Bluetooth prompt returns with Bluetooth still off, requests needing BLE end. */
  public void bluetoothReturned() {
    if (waiting != BLUETOOTH) return;
    waiting = NONE;
    if (!port.bluetoothEnabled()) {
      for (Request request : new ArrayList<>(requests.values())) {
        if ((request.services & BLE) != 0) {
          // The failure reason depends on whether an adapter exists at all.
          finish(request, port.bluetoothSupported() ? "BLE_POWERED_OFF" : "BLE_UNSUPPORTED");
        }
      }
    }
    advance();
  }

  public void locationReturned() {
    if (waiting != LOCATION) return;
    waiting = NONE;
    if (!port.locationEnabled()) {
      for (Request request : new ArrayList<>(requests.values())) {
        if (port.needsLocation(request.services)) {
          // Location left off is reported with the same code as a denied permission.
          finish(request, "BLE_PERMISSION_DENIED");
        }
      }
    }
    advance();
  }

  private void advance() {
    if (!foreground || advancing || waiting != NONE) return;
    advancing = true;
    try {
      while (foreground && waiting == NONE && !requests.isEmpty()) {
        // Each pass either sets waiting or removes the head request, so the loop ends when a
        // prompt goes out, the queue pauses, or no requests remain.
        final Request request = requests.values().iterator().next();
        final int missing = port.missingPermissions(request.services);
        if (missing != NONE) {
          // waiting is set before the Port call, so a synchronous *Returned call from a failed
          // prompt is accepted and the loop continues from its result.
          waiting = PERMISSIONS;
          requestedPermissions = missing;
          port.requestPermissions(missing);
          continue;
        }
        // A device with no adapter fails at once, without a prompt.
        if ((request.services & BLE) != 0 && !port.bluetoothSupported()) {
          finish(request, "BLE_UNSUPPORTED");
          continue;
        }
        // Permissions are checked first because reading adapter state can need them.
        if ((request.services & BLE) != 0 && !port.bluetoothEnabled()) {
          waiting = BLUETOOTH;
          port.requestBluetooth();
          continue;
        }
        if (port.needsLocation(request.services) && !port.locationEnabled()) {
          waiting = LOCATION;
          port.requestLocation(request.services);
          continue;
        }
        // A request that passes every check succeeds, and its listener is called with null.
        finish(request, null);
      }
    } finally {
      advancing = false;
    }
  }

  private void finish(Request request, String failure) {
    // The identity check ignores a request that was cancelled or replaced during an earlier
    // callback.
    if (requests.get(request.owner) != request) return;
    requests.remove(request.owner);
    if (request.listener != null) request.listener.finished(failure);
  }
}
