/*
 * Reports the device's Wi-Fi status, scan results and connector operation state as JSON, and emits
 * a "wifi" event through the owner whenever any of these change. request handles four actions:
 * connect and enable are handed to a connector class found by reflection, scan starts a platform
 * scan, and every accepted action returns a fresh snapshot. Scans finish through finishScan,
 * called by either the scan-results broadcast or a 15 second timeout. Connector events enter
 * through operationChanged and other Wi-Fi broadcasts through publishConnection. The mutable
 * fields are guarded by this object's monitor, and events are emitted after that lock is released;
 * ensureReader runs before any work, and after close every request fails with "unavailable".
 */
package com.alrator.puddibear.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceWifiReader implements DeviceSettingsBridge.Module {
    private final DeviceSettingsBridge owner;
    private final WifiManager wifi;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * registered makes the receiver register only once, closed is set by close and never cleared,
     * and scanning is true only from a successful startScan until finishScan or close.
     */
    private boolean registered, closed, scanning;
    private long scanId;
    /**
     * Keeps the last successful scan list, so a failed or timed-out scan still reports the
     * previous networks.
     */
    private JSONArray networks = new JSONArray();
    private String scanState = "idle";
    /**
     * Holds the last JSON state from the connector; snapshot copies its fields and falls back to
     * defaults when a key is absent.
     */
    private JSONObject operation = new JSONObject();
    /**
     * Runs on the main looper and does nothing if the scan already finished, because finishScan
     * returns early once scanning is false.
     */
    private final Runnable timeout = () -> finishScan(false, "scan_timeout");
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A results broadcast whose EXTRA_RESULTS_UPDATED is false ends the scan as
            // "scan_failed", while the Wi-Fi state and network state actions only publish a new
            // snapshot.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()))
                finishScan(intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false), "scan_failed");
            else publishConnection();
        }
    };
    DeviceWifiReader(DeviceSettingsBridge owner) {
        this.owner = owner;
        // The application context's WifiManager may be null, and ensureReader then rejects every
        // request.
        wifi = (WifiManager)owner.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
    /**
     * Registers the receiver on the first accepted request, so no broadcasts arrive before a
     * client asks for Wi-Fi data.
     */
    private void ensureReader() throws Exception {
        if (wifi == null || closed) throw new DeviceSettingsBridge.Failure("unavailable");
        if (!registered) {
            IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            owner.activity.registerReceiver(receiver, filter);
            registered = true;
        }
    }
    @Override public synchronized JSONObject request(String action, JSONObject details, long operationId) throws Exception {
        // Unknown actions are rejected before ensureReader, so they never register the receiver.
        if (!"read".equals(action) && !"scan".equals(action) && !"connect".equals(action) && !"enable".equals(action))
            throw new DeviceSettingsBridge.Failure("unsupported", false);
        ensureReader();
        if ("connect".equals(action) || "enable".equals(action)) {
            // The connector replies with JSON holding "accepted"; if that is missing or false its
            // "error" is thrown, defaulting to "unavailable", and operationChanged receives later
            // progress events.
            JSONObject accepted = connector(action, operationId, details.toString(), this::operationChanged);
            if (!accepted.optBoolean("accepted"))
                throw new DeviceSettingsBridge.Failure(accepted.optString("error", "unavailable"));
            operation = accepted;
        }
        if ("scan".equals(action)) {
            // Checks run in order busy, radio off, fine-location permission, location off, so a
            // second scan while the radio is off still fails with "busy".
            if (scanning) throw new DeviceSettingsBridge.Failure("busy");
            if (!wifi.isWifiEnabled())
                throw new DeviceSettingsBridge.Failure("wifi_disabled", false);
            if (owner.activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
                throw new DeviceSettingsBridge.Failure("permission_denied");
            LocationManager locations = (LocationManager)owner.activity.getSystemService(Context.LOCATION_SERVICE);
            if (locations == null || !locations.isLocationEnabled())
                throw new DeviceSettingsBridge.Failure("location_disabled", false);
            // The id is kept so the completion event, which may come from the receiver or the
            // timeout, reports the operation that asked.
            scanId = operationId;
            scanning = true;
            scanState = "scanning";
            // When startScan refuses, no timeout is posted and scanning is reset, so the next scan
            // request is not blocked as busy.
            if (!wifi.startScan()) {
                scanning = false;
                scanState = "failed";
                throw new DeviceSettingsBridge.Failure("scan_throttled");
            }
            // The timeout is removed again in finishScan and in close.
            handler.postDelayed(timeout, 15000L);
        }
        return snapshot();
    }
    /**
     * Looks up the connector's static settings method by name on every call. It takes the method
     * name, operation id, details as JSON text and an event consumer, and returns a JSON string.
     */
    private JSONObject connector(String method, long operationId, String details,
                                 Consumer<String> events) throws Exception {
        // The class and method are resolved on each call; a lookup failure propagates from request
        // but is swallowed by snapshot.
        Class<?> connector = Class.forName(
                "com.alrator.puddibear.ble.PB01WifiConnector");
        Method settings = connector.getMethod("settings", Activity.class, String.class,
                Long.TYPE, String.class, Consumer.class);
        // The method is static, so it is invoked with a null receiver, and its String result is
        // parsed as JSON.
        return new JSONObject((String)settings.invoke(null, owner.activity, method, operationId, details, events));
    }
    /**
     * Replaces the operation state with each connector event; text that fails to parse is dropped
     * without emitting anything.
     */
    private void operationChanged(String raw) {
        final long id;
        final String original;
        final JSONObject value;
        synchronized (this) {
            if (closed) return;
            try {
                operation = new JSONObject(raw);
                id = operation.optLong("operationId");
                original = operation.optString("originalError");
                value = snapshot();
            } catch (Exception ignored) { return; }
        }
        // An empty originalError reports "succeeded"; for example, originalError "auth" emits
        // "failed" with error "auth".
        owner.emit("wifi", id, original.isEmpty() ? "succeeded" : "failed", original, value);
    }
    private void finishScan(boolean updated, String fallback) {
        final long id;
        String state;
        JSONObject value;
        synchronized (this) {
            // Whichever of the receiver and the timeout arrives second finds scanning false and
            // returns, so each scan emits exactly one event.
            if (closed || !scanning) return;
            id = scanId;
            scanning = false;
            handler.removeCallbacks(timeout);
            try {
                // With updated false, networks is left unchanged and only scanState becomes
                // "failed".
                if (updated) networks = scanResults(wifi.getScanResults());
                // For example, an updated scan with no visible named networks gives scanState
                // "empty" and event state "succeeded".
                scanState = updated ? (networks.length() == 0 ? "empty" : "ready") : "failed";
                state = updated ? "succeeded" : "failed";
                fallback = updated ? "" : fallback;
                value = snapshot();
            } catch (SecurityException ignored) { state = "failed"; fallback = "permission_denied"; value = null; scanState = state; }
            catch (Exception ignored) { state = "failed"; fallback = "read_failed"; value = null; scanState = state; }
        }
        owner.emit("wifi", id, state, fallback, value);
    }
    private void publishConnection() {
        JSONObject value;
        synchronized (this) {
            if (closed) return;
            try { value = snapshot(); } catch (Exception ignored) { value = null; }
        }
        // Uses id 0 because these broadcasts do not belong to any request.
        owner.emit("wifi", 0, value == null ? "failed" : "succeeded",
                value == null ? "read_failed" : "", value);
    }
    private JSONObject snapshot() throws Exception {
        // Refresh the connector's operation state; on failure the last known state is kept.
        try { operation = connector("state", 0, "{}", null); }
        catch (Exception ignored) {}
        boolean enabled = wifi.isWifiEnabled();
        WifiInfo info = wifi.getConnectionInfo();
        SupplicantState supplicant = info == null ? null : info.getSupplicantState();
        // Connected needs the radio on, a network id of at least 0 and a COMPLETED supplicant
        // state.
        boolean connected = enabled && info != null && info.getNetworkId() >= 0 &&
                supplicant == SupplicantState.COMPLETED;
        String ssid = info == null ? "" : info.getSSID();
        // The unknown-SSID placeholder becomes empty, and surrounding quotes are removed, so
        // "\"Home\"" becomes Home.
        if (ssid == null || "<unknown ssid>".equals(ssid)) ssid = "";
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        String internet = "unknown";
        ConnectivityManager manager = (ConnectivityManager)owner.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the first network with Wi-Fi transport is checked: validated gives "validated", a
        // captive portal or no internet capability gives "limited", otherwise it stays "unknown".
        if (connected && manager != null) for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) internet = "validated";
            else if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) internet = "unknown";
            else internet = "limited";
            break;
        }
        // Disabled outranks connected, and connected outranks the in-progress supplicant states.
        String state = !enabled ? "disabled" : connected ? "connected" :
                supplicant == SupplicantState.AUTHENTICATING || supplicant == SupplicantState.FOUR_WAY_HANDSHAKE ? "authenticating" :
                supplicant == SupplicantState.ASSOCIATING || supplicant == SupplicantState.ASSOCIATED ? "associating" : "disconnected";
        // info is non-null whenever connected is true, so the hasIp check can call getIpAddress
        // safely.
        return new JSONObject().put("radioEnabled", enabled).put("ssid", connected ? ssid : "")
                .put("connectionState", state).put("hasIp", connected && info.getIpAddress() != 0)
                .put("internet", internet).put("busy", operation.optBoolean("busy"))
                .put("radioBusy", operation.optBoolean("radioBusy"))
                .put("operationId", operation.optLong("operationId"))
                .put("eventSequence", operation.optLong("eventSequence"))
                .put("operationState", operation.optString("operationState"))
                .put("targetSsid", operation.optString("targetSsid"))
                .put("previousSsid", operation.optString("previousSsid"))
                .put("originalError", operation.optString("originalError"))
                .put("restoration", operation.optString("restoration"))
                .put("restoreError", operation.optString("restoreError"))
                .put("scanning", scanning).put("scanState", scanState).put("networks", networks);
    }
    /**
     * Skips hidden networks and names security from the capabilities string, first match wins:
     * "[WPA2-PSK-CCMP][SAE][ESS]" gives "wpa3" because SAE is tested before PSK, and "[ESS][WPS]"
     * gives "open".
     */
    private static JSONArray scanResults(List<ScanResult> input) throws Exception {
        JSONArray result = new JSONArray();
        if (input == null) return result;
        List<DeviceWifiScanList.Entry> filtered = new ArrayList<>();
        for (ScanResult item : input) {
            if (item == null || item.SSID == null || item.SSID.isEmpty()) continue;
            String capabilities = item.capabilities == null ? "" : item.capabilities;
            String security = capabilities.contains("WAPI") ? "unsupported" :
                    capabilities.contains("EAP")? "enterprise" : capabilities.contains("SAE") ? "wpa3" :
                    capabilities.contains("OWE") ? "enhanced_open" : capabilities.contains("WEP") ? "wep" :
                    capabilities.contains("PSK") ? "wpa_psk" :
                    capabilities.replace("[ESS]", "").replace("[WPS]", "").isEmpty() ? "open" : "unsupported";
            filtered.add(new DeviceWifiScanList.Entry(
                    item.BSSID, item.SSID, security, item.level));
        }
        // Each entry's id is the BSSID of the strongest access point kept, and signal is a level
        // from 0 to 3.
        for (DeviceWifiScanList.Entry item : DeviceWifiScanList.strongestPerNetwork(filtered))
            result.put(new JSONObject().put("id", item.id).put("ssid", item.ssid)
                    .put("security", item.security)
                    .put("signal", WifiManager.calculateSignalLevel(item.rssi, 4))
                    .put("passwordFormSupported",
                            item.security.equals("wpa_psk") || item.security.equals("open")));
        return result;
    }
    /**
     * After close, the receiver and timeout callbacks return early on closed, and a later request
     * throws "unavailable".
     */
    @Override public synchronized void close() {
        closed = true; scanning = false; handler.removeCallbacks(timeout);
        if (registered) owner.activity.unregisterReceiver(receiver);
        registered = false; networks = new JSONArray();
    }
}
