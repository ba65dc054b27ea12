/*
 * Bridges Android's WifiManager to PB01WifiConnection and PB01WifiEnableOperation for two callers:
 * a BLE flow that sends legacy JSON lifecycle events to a stored callback object through
 * UnityBridge, and a settings bridge that returns and emits latest-state JSON. Every public entry
 * point and every posted callback synchronizes on the class, so the static fields are read and
 * written under one lock. prepare, reached through initialize or settings, must run first; connect
 * and restorePrevious return false while manager is null. Work starts on the main looper via
 * MAIN.post and advances through delayed polls and broadcast-driven polls until the operation
 * stops owning its coordinator claim.
 */
package com.alrator.puddibear.ble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Android Wi-Fi facade for legacy flow payloads and contextual settings state machines.
 */
public final class PB01WifiConnector {
    private PB01WifiConnector() {}

    /**
     * Used as the deadline for the target attempt, for a settings restore phase, and for BLE
     * restore polling.
     */
    private static final long WIFI_TIMEOUT_MS = 45000L;
    /**
     * nextPollDelay caps this to the time left, so with 1200 ms remaining the next poll runs after
     * 1200 ms, not 3000.
     */
    private static final long WIFI_POLL_MS = 3000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final PB01WifiOperationCoordinator OWNER = PB01WifiOperationCoordinator.SHARED;
    private static WifiManager manager;
    private static Context context;
    private static boolean registered;
    /**
     * Counter for the legacy event_sequence field; it is advanced once per emitted BLE payload and
     * is independent of the coordinator's sequence.
     */
    private static long sequence;
    private static String callbackObject;
    /**
     * Kept after the attempt ends so isConnectedToTarget can still answer for the latest BLE
     * target.
     */
    private static String targetSsid;
    /**
     * Network that was associated before the latest BLE attempt; restorePrevious reconnects to it.
     */
    private static PB01WifiConnection.Network blePrevious;
    /**
     * One counter serves both the "ble" and "ble_restore" acquisitions, so their ids never repeat
     * across the two kinds.
     */
    private static long bleId;
    /**
     * Starts as an empty object, so a "state" request before any settings operation returns only
     * accepted and radioBusy.
     */
    private static String settingsState = "{}";
    /**
     * Latest connection of either kind; the receiver routes broadcasts only to this one.
     */
    private static PB01WifiConnection connection;
    /**
     * Tracks only the BLE connection, so a later settings connect is not cancelled by
     * restorePrevious.
     */
    private static PB01WifiConnection bleConnection;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ignored, Intent intent) {
            synchronized (PB01WifiConnector.class) {
                PB01WifiConnection current = connection;
                // Broadcasts that arrive with no connection or after it finished are dropped.
                if (current == null || !current.active()) return;
                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())
                        && intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                        == WifiManager.ERROR_AUTHENTICATING) {
                    // authenticationFailed checks again that the rejection concerns the target
                    // network before failing.
                    current.authenticationFailed();
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // Any network change triggers an immediate poll instead of waiting for the
                    // next scheduled one.
                    current.poll();
                }
            }
        }
    };

    /** Stores activity context and registers supplicant/network callbacks exactly once. */
    private static boolean prepare(Activity activity) {
        if (activity == null) return false;
        // The application context is stored, so the registration and later calls do not depend on
        // the given activity.
        context = activity.getApplicationContext();
        if (manager == null) manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (manager == null) return false;
        // registered is set only after registerReceiver succeeds, so a failed registration is
        // retried on the next prepare while prepare still returns true and work proceeds on timed
        // polls alone.
        if (!registered) {
            try {
                IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to the
                    // receiver.
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
                registered = true;
            } catch (Exception ignored) {}
        }
        return true;
    }

    /** Records the callback object unless a radio operation is in progress. */
    public static synchronized boolean initialize(Activity activity, String nextCallback) {
        if (!prepare(activity)) return false;
        // While a radio operation runs the callback cannot be swapped; the call succeeds only when
        // the same callback is passed again.
        if (OWNER.busy()) return nextCallback != null && nextCallback.equals(callbackObject);
        callbackObject = nextCallback;
        ensureRadioEnabled();
        return true;
    }

    /** Best-effort attempt to turn on the Wi-Fi radio. */
    private static void ensureRadioEnabled() {
        // The result of setWifiEnabled is ignored; the radio state is checked later by validation
        // and polling.
        try { if (!manager.isWifiEnabled()) manager.setWifiEnabled(true); } catch (Exception ignored) {}
    }

    /** Starts one BLE Wi-Fi connection. */
    public static synchronized boolean connect(String ssid, String password) {
        // Refused before prepare has found a manager or while another operation holds the radio.
        if (manager == null || OWNER.busy()) return false;
        // Security is inferred from the password, so a 1 to 7 character password becomes wpa_psk,
        // fails validation and is reported as WIFI_AUTH_FAILED.
        String security = password == null || password.isEmpty() ? "open" : "wpa_psk";
        String invalid = PB01WifiConnection.validate(ssid, security, password);
        if (!invalid.isEmpty()) {
            emitBle(callbackObject, "wifi_failed", invalid.equals("ssid_invalid")
                    ? "WIFI_SSID_REQUIRED" : "WIFI_AUTH_FAILED", true);
            // Invalid input is reported as a wifi_failed event and counts as handled, so true is
            // returned without acquiring an operation.
            return true;
        }
        PB01WifiOperationCoordinator.Operation operation =
                OWNER.acquire("ble", ++bleId);
        if (operation == null) return false;
        // Captured now, so events for this attempt go to this callback even if it changes later.
        String callback = callbackObject;
        targetSsid = ssid;
        // Cleared so a later restorePrevious cannot reconnect to the network of an older attempt.
        blePrevious = null;
        ensureRadioEnabled();
        // Busy states map to wifi_connecting with no code; connected maps to wifi_connected and is
        // the only non-retryable case; any other end maps to wifi_failed with WIFI_AUTH_FAILED for
        // auth_failed and WIFI_CONNECT_TIMEOUT for every other error. autoRestore is false, so BLE
        // attempts never restore on their own.
        PB01WifiConnection next = new PB01WifiConnection(OWNER, operation, port(), state -> { synchronized (PB01WifiConnector.class) {
            // Copies the pre-attempt network on each state so restorePrevious still has it after
            // the connection ends.
            if (connection != null && connection.previous() != null) blePrevious = connection.previous();
            emitBle(callback,
                    state.busy ? "wifi_connecting" : state.phase.equals("connected")
                            ? "wifi_connected" : "wifi_failed",
                    state.busy || state.phase.equals("connected") ? null
                            : state.error.equals("auth_failed") ? "WIFI_AUTH_FAILED" : "WIFI_CONNECT_TIMEOUT",
                    !state.phase.equals("connected"));
        }}, ssid, false, WIFI_TIMEOUT_MS);
        connection = bleConnection = next;
        // Start is deferred to the main looper so connect returns at once; the active check skips
        // a start after a cancel.
        MAIN.post(() -> { synchronized (PB01WifiConnector.class) {
            if (next.active()) { next.start(security, password); schedule(next); }
        }});
        return true;
    }

    /** Handles a bounded settings bridge request. */
    public static synchronized String settings(Activity activity, String action, long requestId, String payload,
                                               Consumer<String> emit) throws Exception {
        if (!prepare(activity)) return rejected("unavailable");
        // Returns the latest stored snapshot plus whether any radio operation currently holds the
        // claim.
        if ("state".equals(action)) return new JSONObject(settingsState).put("accepted", true)
                .put("radioBusy", OWNER.busy()).toString();
        if (!"connect".equals(action) && !"enable".equals(action)) return rejected("unsupported");
        // Malformed payload JSON throws out of settings, since the method declares Exception.
        JSONObject request = new JSONObject(payload);
        String ssid = request.optString("ssid", "");
        String security = request.optString("security", "");
        String password = request.optString("password", "");
        if ("connect".equals(action)) {
            String invalid = PB01WifiConnection.validate(ssid, security, password);
            if (!invalid.isEmpty()) return rejected(invalid);
            // Checked only for connect; enable exists to turn the radio on.
            if (!manager.isWifiEnabled()) return rejected("wifi_disabled");
        }
        PB01WifiOperationCoordinator.Operation operation =
                OWNER.acquire("settings", requestId);
        // A second concurrent settings or BLE operation is rejected as busy.
        if (operation == null) return rejected("busy");
        if ("enable".equals(action)) {
            // A provisional snapshot with sequence 0 is stored first, so a "state" request before
            // the main looper runs already reports enabling.
            settingsState = state(requestId, 0, "enabling", true, "", "", "", "not_attempted", "").toString();
            MAIN.post(() -> enable(operation, emit));
        }
        else {
            settingsState = state(requestId, 0, "connecting", true, ssid, "", "", "not_attempted", "").toString();
            // autoRestore is true here, so a failed settings connect tries to reconnect the
            // previous network before reporting.
            PB01WifiConnection next = new PB01WifiConnection(OWNER, operation, port(), state -> { synchronized (PB01WifiConnector.class) {
                String encoded = state(state.id, state.sequence, state.phase, state.busy,
                        state.target, state.previous, state.error, state.restoration, state.restoreError).toString();
                settingsState = encoded;
                if (emit != null) MAIN.post(() -> emit.accept(encoded));
            }}, ssid, true, WIFI_TIMEOUT_MS);
            // bleConnection is left alone, so restorePrevious keeps addressing only BLE work.
            connection = next;
            MAIN.post(() -> { synchronized (PB01WifiConnector.class) {
                if (next.active()) { next.start(security, password); schedule(next); }
            }});
        }
        // Returns the provisional snapshot stored above, marked accepted.
        return new JSONObject(settingsState).put("accepted", true).toString();
    }

    /** Continues scheduling a single target observation timeout. */
    private static void schedule(PB01WifiConnection current) {
        if (!current.active()) return;
        MAIN.postDelayed(() -> { synchronized (PB01WifiConnector.class) {
            // Each run re-posts itself, so the chain stops after the first poll that finds the
            // operation ended.
            if (current.active()) { current.poll(); schedule(current); }
        }}, current.nextPollDelay(WIFI_POLL_MS));
    }

    /** Runs the enable operation on the Android main looper. */
    private static void enable(PB01WifiOperationCoordinator.Operation operation, Consumer<String> emit) {
        synchronized (PB01WifiConnector.class) {
        PB01WifiEnableOperation enable = new PB01WifiEnableOperation(OWNER, operation, new PB01WifiEnableOperation.Port() {
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            @Override public boolean enabled() { return manager.isWifiEnabled(); }
            @Override public boolean enable() { return manager.setWifiEnabled(true); }
        }, (id, seq, error) -> {
            String encoded = state(id, seq, error.isEmpty() ? "enabled" : "failed", false,
                    "", "", error, "not_attempted", "").toString();
            settingsState = encoded;
            if (emit != null) MAIN.post(() -> emit.accept(encoded));
        });
        enable.start();
        pollEnable(enable);
        }
    }

    /** Polls the owned enable operation on a bounded cadence. */
    private static void pollEnable(PB01WifiEnableOperation operation) {
        // The 250 ms chain stops once the enable operation no longer owns its claim.
        if (!operation.active()) return;
        MAIN.postDelayed(() -> { synchronized (PB01WifiConnector.class) {
            operation.poll();
            pollEnable(operation);
        }}, 250);
    }

    /** Encodes a stable latest-state object. */
    private static JSONObject state(long id, long seq, String phase, boolean busy, String target, String previous,
                                    String error, String restoration, String restoreError) {
        JSONObject object = new JSONObject();
        try {
            // Every key is always written, so consumers see one stable shape whatever the phase.
            object.put("operationId", id).put("eventSequence", seq).put("operationState", phase)
                    .put("busy", busy).put("targetSsid", target).put("previousSsid", previous)
                    .put("originalError", error).put("restoration", restoration).put("restoreError", restoreError);
        } catch (Exception e) { throw new IllegalStateException(e); }
        return object;
    }

    /** Encodes a synchronous settings command rejection. */
    private static String rejected(String error) throws Exception {
        return new JSONObject().put("accepted", false).put("error", error).toString();
    }

    /** Builds the platform adapter that keeps WifiManager calls localized. */
    private static PB01WifiConnection.Port port() {
        return new PB01WifiConnection.Port() {
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            @Override public PB01WifiConnection.Network current() {
                WifiInfo info = manager.getConnectionInfo();
                boolean radioEnabled = manager.isWifiEnabled();
                // With no WifiInfo the network is id -1 and neither associated nor holding an IP;
                // otherwise association needs the radio on, a non-negative id and a COMPLETED
                // supplicant, and an IP needs the radio on and a non-zero address.
                return info == null ? new PB01WifiConnection.Network(-1, "", false, false)
                        : new PB01WifiConnection.Network(info.getNetworkId(), unquote(info.getSSID()),
                        radioEnabled && info.getNetworkId() >= 0
                                && info.getSupplicantState() == SupplicantState.COMPLETED,
                        radioEnabled && info.getIpAddress() != 0);
            }
            @Override public int connect(String ssid, String security, String password) {
                WifiConfiguration config = buildConfiguration(ssid, password);
                if (config == null) return -1;
                int networkId = manager.addNetwork(config);
                // Returns -1 when the network cannot be added, enabled or reconnected, which the
                // connection reports as connect_failed.
                return networkId >= 0 && manager.enableNetwork(networkId, true) && manager.reconnect()
                        ? networkId : -1;
            }
            @Override public boolean restore(int networkId) {
                // Enabling with true asks the platform to prefer this network over others before
                // reconnecting.
                return manager.enableNetwork(networkId, true) && manager.reconnect();
            }
        };
    }

    /** Reports whether a BLE workflow is currently associated with its target SSID. */
    public static synchronized boolean isConnectedToTarget() {
        if (manager == null || targetSsid == null) return false;
        try {
            PB01WifiConnection.Network current = port().current();
            // Same test as the connection's target match: associated, holding an IP and with an
            // equal SSID.
            return current.associated && current.hasIp && targetSsid.equals(current.ssid);
        } catch (Exception ignored) { return false; }
    }

    /** Cancels and/or restores exactly one BLE-owned change. */
    public static synchronized boolean restorePrevious() {
        if (manager == null) return false;
        boolean activeWork = bleConnection != null && bleConnection.active();
        // Active BLE work is cancelled first, and its pre-attempt network is captured before the
        // cancel.
        if (activeWork) { blePrevious = bleConnection.previous(); bleConnection.cancel(); }
        PB01WifiConnection.Network previous = blePrevious;
        // Without a recorded previous network the result is simply whether work was cancelled.
        if (previous == null) return activeWork;
        PB01WifiOperationCoordinator.Operation operation = OWNER.acquire("ble_restore", ++bleId);
        if (operation == null) return false;
        try {
            if (!port().restore(previous.id)) {
                // The claim is released at once when the restore request fails, so the radio is
                // not left busy.
                OWNER.finish(operation);
                return false;
            }
        } catch (Exception ignored) {
            OWNER.finish(operation);
            return false;
        }
        // The deadline is fixed here, so polling stops at most about 45 s later.
        pollRestore(operation, previous, SystemClock.elapsedRealtime() + WIFI_TIMEOUT_MS);
        return true;
    }

    /** Polls the BLE restoration until it reconnects or the deadline passes. */
    private static void pollRestore(PB01WifiOperationCoordinator.Operation operation, PB01WifiConnection.Network previous, long deadline) {
        if (!OWNER.owns(operation)) return;
        try {
            PB01WifiConnection.Network now = port().current();
            // Success needs only the same network id associated with an IP; the SSID is not
            // compared. Reaching the deadline also releases the claim, and no event is emitted
            // either way.
            if ((now.id == previous.id && now.associated && now.hasIp)
                    || SystemClock.elapsedRealtime() >= deadline) { OWNER.finish(operation); return; }
        } catch (Exception ignored) { OWNER.finish(operation); return; }
        MAIN.postDelayed(() -> { synchronized (PB01WifiConnector.class) {
            pollRestore(operation, previous, deadline);
        }}, WIFI_POLL_MS);
    }

    private static WifiConfiguration buildConfiguration(String ssid, String password) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = quote(ssid);
        if (password == null || password.isEmpty()) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // A 64-character key is handed over unquoted as a raw hex PSK; shorter passphrases are
            // quoted as WifiConfiguration expects.
            configuration.preSharedKey = password.length() == 64 ? password : quote(password);
        }
        return configuration;
    }

    /** Wraps a value in quotes, as WifiConfiguration expects; the platform takes the inside as is. */
    private static String quote(String value) {
        return "\"" + value + "\"";
    }

    /** Strips the surrounding quotes Android adds to SSIDs. */
    private static String unquote(String value) {
        // "\"Home\"" becomes "Home"; values without surrounding quotes are returned unchanged and
        // null becomes "".
        return value != null && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value == null ? "" : value;
    }

    /** Serializes one legacy payload lifecycle event. */
    private static void emitBle(String target, String event, String code, boolean retryable) {
        // With no callback object nothing is emitted, though the sequence counter is not advanced
        // either.
        if (target == null) return;
        try {
            // state repeats event, error_code is JSON null when absent and details is always an
            // empty object.
            JSONObject payload = new JSONObject().put("flow_id", "pb01-wifi").put("event_sequence", ++sequence)
                    .put("event", event).put("state", event).put("error_code", code == null ? JSONObject.NULL : code)
                    .put("retryable", retryable).put("details", new JSONObject());
            String message = payload.toString();
            // Delivery happens on the main looper, after the caller releases the class lock.
            MAIN.post(() -> UnityBridge.send(target, "OnNativeEvent", message));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
