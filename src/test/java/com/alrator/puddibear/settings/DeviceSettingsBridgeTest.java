/*
 * Tests drive DeviceSettingsBridge under Robolectric through its string interface: request(module,
 * action, id, argsJson) returns a JSON envelope, and later outcomes arrive as JSON strings through
 * the callback into events. The helpers check the envelope's module, operationId, status,
 * errorCode and canRetry, then unwrap payloadJson. Broadcasts, settings observers and delayed
 * tasks only run when a test idles the main looper, so each assertion on events follows such a
 * step. Some tests skip the bridge and exercise its helper classes directly with in-memory ports,
 * so one rule can be checked at a time.
 */
package com.alrator.puddibear.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.alrator.puddibear.ble.WifiProcessReset;
import com.unity3d.player.UnityPlayerActivity;

import host.bluetooth.A2dpStandIn;
import host.bluetooth.BluetoothDeviceStandIn;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Registers A2dpStandIn and BluetoothDeviceStandIn as shadows, so A2DP proxy and remote-device
 * calls made by the bridge reach objects the tests reach through Shadow.extract.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {A2dpStandIn.class, BluetoothDeviceStandIn.class})
public class DeviceSettingsBridgeTest {
    // audioDevice gives this UUID to each device it builds; in the scan test a found device
    // without it is left out of the device list.
    private static final String AUDIO_UUID = "0000110b-0000-1000-8000-00805f9b34fb";
    private Activity activity;
    private DeviceSettingsBridge bridge;
    // Every JSON string the bridge pushes, in arrival order; an unprompted change such as a
    // brightness slider move arrives with operationId 0.
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void setUp() {
        WifiProcessReset.freshProcess();
        // setup() runs the activity through create, start and resume, so it is live for settings,
        // receivers and system services.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A pushed string that is not valid JSON becomes an AssertionError thrown inside the
        // bridge's callback, failing the test at the step that raised the event.
        bridge = new DeviceSettingsBridge(activity, json -> {
            try {
                events.add(new JSONObject(json));
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
    }

    // Every synchronous reply must echo the module and operation id it was sent with; checking
    // this here makes every helper verify routing.
    private JSONObject request(String module, String action, long id, String args) throws Exception {
        final JSONObject envelope = new JSONObject(bridge.request(module, action, id, args));
        assertEquals(module, envelope.getString("module"));
        assertEquals(id, envelope.getLong("operationId"));
        return envelope;
    }

    // The assertion message carries the whole envelope, so a failure shows its error code;
    // payloadJson is itself a JSON string and is parsed a second time.
    private JSONObject ok(String module, String action, long id, String args) throws Exception {
        final JSONObject envelope = request(module, action, id, args);
        assertEquals(envelope.toString(), "succeeded", envelope.getString("status"));
        return new JSONObject(envelope.getString("payloadJson"));
    }

    // Always sends operation id 7 and checks only status, errorCode and canRetry; any payload on a
    // failure is ignored.
    private void failed(String code, boolean canRetry, String module, String action, String args) throws Exception {
        final JSONObject envelope = request(module, action, 7, args);
        assertEquals("failed", envelope.getString("status"));
        assertEquals(code, envelope.getString("errorCode"));
        assertEquals(canRetry, envelope.getBoolean("canRetry"));
    }

    // Reads the newest event's payload; with no event yet, get(-1) throws, so a missing event also
    // fails the test.
    private JSONObject lastEvent() throws Exception {
        final JSONObject event = events.get(events.size() - 1);
        return new JSONObject(event.getString("payloadJson"));
    }

    // Robolectric queues broadcast delivery on the main looper; idling runs the receivers before
    // the caller asserts.
    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // S1

    @Test
    public void brightnessReadWriteAndChangeEvents() throws Exception {
        // Manual mode first, so read reports automatic false and set_manual below is accepted.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        JSONObject state = ok("brightness", "read", 1, "{}");
        assertEquals(100, state.getInt("setting"));
        assertFalse(state.getBoolean("automatic"));
        // canWrite is true here because the WRITE_SETTINGS app op is only set to errored at the
        // end of the test.
        assertTrue(state.getBoolean("canWrite"));

        // The user moves the system slider; the settings provider tells its observers.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 140);
        // notifyChange plus idle delivers the observer callback; the bridge re-reads the value and
        // pushes 140 with operationId 0.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, events.get(events.size() - 1).getLong("operationId"));
        assertEquals(140, lastEvent().getInt("setting"));

        // Requested values are clamped into the reported range: 3 is raised to 10 and 900 is
        // lowered to 255.
        assertEquals(10, ok("brightness", "set_manual", 2, "{\"value\":3}").getInt("setting"));
        assertEquals(255, ok("brightness", "set_manual", 3, "{\"value\":900}").getInt("setting"));
        assertTrue(ok("brightness", "set_auto", 4, "{\"automatic\":true}").getBoolean("automatic"));
        // Once automatic mode is on, a manual write is refused as mode_changed and marked
        // retryable.
        failed("mode_changed", true, "brightness", "set_manual", "{\"value\":50}");
        // Leaving automatic mode keeps the last manual value, 255 from the earlier clamped write.
        state = ok("brightness", "set_auto", 5, "{\"automatic\":false}");
        assertEquals(255, state.getInt("setting"));

        // With the app op errored, a write fails as permission_denied, still retryable.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        failed("permission_denied", true, "brightness", "set_manual", "{\"value\":50}");
    }

    @Test
    public void brightnessRollsBackAFailedModeSwitch() throws Exception {
        // In-memory store starting in automatic mode with value 4.
        final Map<String, Integer> values = new HashMap<>();
        values.put(DeviceBrightnessSettings.MODE, DeviceBrightnessSettings.AUTOMATIC);
        values.put(DeviceBrightnessSettings.VALUE, 4);
        final List<String> writes = new ArrayList<>();
        final DeviceBrightnessSettings settings = new DeviceBrightnessSettings(new DeviceBrightnessSettings.Store() {
            @Override public int getInt(String key) { return values.get(key); }
            @Override public boolean putInt(String key, int value) {
                writes.add(key + "=" + value);
                // Only the write of MODE to MANUAL is refused, so the switch fails partway
                // through.
                if (key.equals(DeviceBrightnessSettings.MODE) && value == DeviceBrightnessSettings.MANUAL) return false;
                values.put(key, value);
                return true;
            }
            @Override public boolean canWrite() { return true; }
        });
        try {
            settings.setAutomatic(false);
            throw new AssertionError("the mode write fails");
        } catch (DeviceBrightnessSettings.Failure expected) {
            assertEquals("write_failed", expected.code);
        }
        // The log shows the order: value 4 is raised to 10 before the mode write, the failed
        // MODE=0 attempt follows, then the prior state is put back in reverse order, mode 1 and
        // then value 4.
        assertEquals(List.of(DeviceBrightnessSettings.VALUE + "=10", DeviceBrightnessSettings.MODE + "=0",
                DeviceBrightnessSettings.MODE + "=1", DeviceBrightnessSettings.VALUE + "=4"), writes);
        // Rollback leaves the stored value where it started, not at the clamped 10.
        assertEquals(4, (int) values.get(DeviceBrightnessSettings.VALUE));
    }

    // S2

    @Test
    public void storageReadsTheFilesVolume() throws Exception {
        // Canonical path, because the reported volume path is compared with it and the stats are
        // registered under it.
        final java.io.File files = activity.getFilesDir().getCanonicalFile();
        // ShadowStatFs takes total, free and available block counts at 4096 bytes per block: total
        // 1000 blocks gives 4,096,000 bytes, and availableBytes uses the 200 available blocks
        // rather than the 250 free ones.
        ShadowStatFs.registerStats(files, 1000, 250, 200);
        final JSONObject state = ok("storage", "read", 1, "{}");
        assertEquals(files.getPath(), state.getString("volume"));
        assertEquals(1000L * 4096, state.getLong("totalBytes"));
        assertEquals(200L * 4096, state.getLong("availableBytes"));

        // Available blocks now exceed the total, 200 against 100, and read rejects these figures
        // as read_failed.
        ShadowStatFs.registerStats(files, 100, 250, 200);
        failed("read_failed", true, "storage", "read", "{}");
    }

    // S3

    @Test
    public void restartSchedulesARelaunchThenEndsTheProcess() throws Exception {
        // Preflight is gated on exact-alarm permission and reports permission_denied while it is
        // missing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        failed("permission_denied", true, "restart", "preflight", "{}");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("ready", ok("restart", "preflight", 1, "{}").getString("phase"));

        // Schedule sets an ELAPSED_REALTIME_WAKEUP alarm whose PendingIntent relaunches
        // UnityPlayerActivity.
        assertEquals("scheduled", ok("restart", "schedule", 2, "{}").getString("phase"));
        final ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        final Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), relaunch.getComponent().getClassName());
        // While a restart is scheduled, a second schedule is refused as busy.
        failed("busy", true, "restart", "schedule", "{}");

        // After 250 ms of looper time the bridge finishes the activity and kills its own pid,
        // which ShadowProcess records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The relaunched process finds the pending flag of another pid and clears it.
        activity.getSharedPreferences("pb_device_restart", Context.MODE_PRIVATE).edit()
                .putInt("pid", android.os.Process.myPid() + 1).commit();
        final DeviceSettingsBridge relaunched = new DeviceSettingsBridge(activity, json -> {});
        assertEquals("succeeded", new JSONObject(relaunched.request("restart", "preflight", 3, "{}")).getString("status"));
    }

    // S4

    private WifiManager wifi() {
        // Service from the application context; the shadow state set on it is what the wifi
        // actions observe in these tests.
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    // Builds an associated WifiInfo in COMPLETED supplicant state with an address, which read
    // reports as connected with hasIp true.
    private void associate(String ssid, int networkId) throws Exception {
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.10"));
        shadowOf(wifi()).setConnectionInfo(info);
    }

    @Test
    public void wifiReadsAndScansTheRadio() throws Exception {
        wifi().setWifiEnabled(true);
        associate("Home", 1);
        JSONObject state = ok("wifi", "read", 1, "{}");
        assertTrue(state.getBoolean("radioEnabled"));
        assertEquals("Home", state.getString("ssid"));
        assertEquals("connected", state.getString("connectionState"));
        assertTrue(state.getBoolean("hasIp"));

        // Scan preconditions are checked one at a time: fine location permission, then location
        // services, then the radio. Only the permission failure is marked retryable.
        failed("permission_denied", true, "wifi", "scan", "{}");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        failed("location_disabled", false, "wifi", "scan", "{}");
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
        wifi().setWifiEnabled(false);
        failed("wifi_disabled", false, "wifi", "scan", "{}");
        wifi().setWifiEnabled(true);

        // A scan only starts; results arrive later as an event, and a second scan while one is
        // pending is refused as busy.
        assertTrue(ok("wifi", "scan", 2, "{}").getBoolean("scanning"));
        failed("busy", true, "wifi", "scan", "{}");
        // Two Cafe entries at -80 and -40, one Open entry, and one with an empty SSID. The result
        // keeps Cafe first because it was seen first, with the id of its stronger -40 entry; the
        // empty SSID is dropped.
        shadowOf(wifi()).setScanResults(List.of(
                ShadowScanResult.newInstance("Cafe", "aa:aa:aa:aa:aa:01", "[WPA2-PSK-CCMP][ESS]", -80, 2412),
                ShadowScanResult.newInstance("Open", "aa:aa:aa:aa:aa:02", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "aa:aa:aa:aa:aa:03", "[WPA2-PSK-CCMP][ESS]", -40, 2437),
                ShadowScanResult.newInstance("", "aa:aa:aa:aa:aa:04", "[ESS]", -30, 2437)));
        // With EXTRA_RESULTS_UPDATED true the scan completes, and the event carries the scan's
        // operation id 2.
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        assertEquals(2, events.get(events.size() - 1).getLong("operationId"));
        state = lastEvent();
        assertEquals("ready", state.getString("scanState"));
        final JSONArray networks = state.getJSONArray("networks");
        assertEquals(2, networks.length());
        assertEquals("aa:aa:aa:aa:aa:03", networks.getJSONObject(0).getString("id"));
        // A result with [WPA2-PSK-CCMP] maps to wpa_psk, and one with only [ESS] maps to open.
        assertEquals("wpa_psk", networks.getJSONObject(0).getString("security"));
        assertEquals("open", networks.getJSONObject(1).getString("security"));

        assertTrue(ok("wifi", "scan", 3, "{}").getBoolean("scanning"));
        // A not-updated result reports scan_failed, yet the payload still lists the two networks
        // from the previous scan.
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
        assertEquals("scan_failed", events.get(events.size() - 1).getString("errorCode"));
        assertEquals(2, lastEvent().getJSONArray("networks").length());
    }

    @Test
    public void wifiConnectAndEnableGoThroughTheConnector() throws Exception {
        wifi().setWifiEnabled(true);
        associate("Home", 1);
        // Connect returns at once with busy true and the target SSID; the outcome comes later as
        // an event.
        JSONObject state = ok("wifi", "connect", 4, "{\"ssid\":\"Cafe\",\"security\":\"wpa_psk\",\"password\":\"secret123\"}");
        assertTrue(state.getBoolean("busy"));
        assertEquals("Cafe", state.getString("targetSsid"));
        // While a connect is pending, another connect of any kind is refused as busy.
        failed("busy", true, "wifi", "connect", "{\"ssid\":\"Other\",\"security\":\"open\"}");
        // A five-character password is refused as password_invalid rather than busy, so the
        // password is checked before the busy state.
        failed("password_invalid", true, "wifi", "connect", "{\"ssid\":\"Cafe\",\"security\":\"wpa_psk\",\"password\":\"short\"}");
        // The host joins the network it was told to.
        shadowOf(Looper.getMainLooper()).idle();
        // WifiInfo reports the SSID in quotes, unlike the unquoted form the bridge puts in its
        // payloads.
        assertEquals("\"Cafe\"", wifi().getConnectionInfo().getSSID());
        state = lastEvent();
        // The completion event records the network left behind and the final state under the
        // connect's own operation id.
        assertEquals("Home", state.getString("previousSsid"));
        assertEquals(4, events.get(events.size() - 1).getLong("operationId"));
        assertEquals("connected", state.getString("operationState"));
        assertFalse(state.getBoolean("busy"));

        wifi().setWifiEnabled(false);
        // Enable is asynchronous too: busy first, then an enabled event once the looper runs.
        assertTrue(ok("wifi", "enable", 5, "{}").getBoolean("busy"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("enabled", lastEvent().getString("operationState"));
        assertTrue(wifi().isWifiEnabled());
    }

    // S5

    private BluetoothAdapter adapter;
    private A2dpStandIn a2dp;
    private BluetoothA2dp profile;

    // Remote device carrying AUDIO_UUID with the given bond state; substring(15) keeps the last
    // two address digits, so 00:11:22:33:44:01 is named Speaker 01.
    private BluetoothDevice audioDevice(String address, int bond) {
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        final BluetoothDeviceStandIn shadow = Shadow.extract(device);
        shadow.setUuids(new ParcelUuid[] {ParcelUuid.fromString(AUDIO_UUID)});
        shadow.setBondState(bond);
        shadow.setName("Speaker " + address.substring(15));
        return device;
    }

    // Sets the adapter, profile and a2dp fields, so every Bluetooth test calls it first. It yields
    // an enabled adapter, an A2DP proxy backed by A2dpStandIn and exactly one bonded speaker.
    private BluetoothDevice bluetoothHost() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        profile = Shadow.newInstanceOf(BluetoothA2dp.class);
        a2dp = Shadow.extract(profile);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, profile);
        final BluetoothDevice speaker = audioDevice("00:11:22:33:44:01", BluetoothDevice.BOND_BONDED);
        final Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(speaker);
        shadowOf(adapter).setBondedDevices(bonded);
        return speaker;
    }

    // Updates the proxy's view of the connection before broadcasting, so the proxy and the
    // broadcast report the same state.
    private void a2dpState(BluetoothDevice device, int state) {
        a2dp.addDevice(device, state);
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, state));
    }

    // Same pattern for bonding: the shadow's bond state changes first, then the broadcast
    // announces it.
    private void bondState(BluetoothDevice device, int state) {
        ((BluetoothDeviceStandIn) Shadow.extract(device)).setBondState(state);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private static String address(BluetoothDevice device) {
        return "{\"address\":\"" + device.getAddress() + "\"}";
    }

    @Test
    public void bluetoothAudioOffForbidsEveryBondedDeviceAndOnRestoresThem() throws Exception {
        final BluetoothDevice speaker = bluetoothHost();
        JSONObject state = ok("bluetooth", "read", 1, "{}");
        assertTrue(state.getBoolean("canManage"));
        assertTrue(state.getBoolean("audioEnabled"));
        assertEquals(speaker.getAddress(), state.getJSONArray("devices").getJSONObject(0).getString("address"));

        // Turning audio off sets CONNECTION_POLICY_FORBIDDEN on the bonded speaker; a later
        // connect is refused as audio_disabled and marked not retryable.
        state = ok("bluetooth", "set_enabled", 2, "{\"enabled\":false}");
        assertFalse(state.getBoolean("audioEnabled"));
        assertTrue(state.getBoolean("enabledKnown"));
        assertEquals(BluetoothProfile.CONNECTION_POLICY_FORBIDDEN, profile.getConnectionPolicy(speaker));
        failed("audio_disabled", false, "bluetooth", "connect", address(speaker));

        // Turning audio back on restores CONNECTION_POLICY_ALLOWED on the speaker.
        assertTrue(ok("bluetooth", "set_enabled", 3, "{\"enabled\":true}").getBoolean("audioEnabled"));
        assertEquals(BluetoothProfile.CONNECTION_POLICY_ALLOWED, profile.getConnectionPolicy(speaker));
        assertTrue(ok("bluetooth", "restore", 4, "{}").getBoolean("audioEnabled"));
    }

    @Test
    public void bluetoothConnectsDisconnectsAndTimesOut() throws Exception {
        final BluetoothDevice speaker = bluetoothHost();
        // Connect sends a proxy connect, logged in a2dp.requests, and stays pending; a disconnect
        // during that time is refused as busy.
        JSONObject state = ok("bluetooth", "connect", 5, address(speaker));
        assertEquals("connecting", state.getString("pendingAction"));
        assertTrue(a2dp.requests.contains("connect " + speaker.getAddress()));
        failed("busy", true, "bluetooth", "disconnect", address(speaker));
        // The STATE_CONNECTED broadcast completes operation 5 with an event.
        a2dpState(speaker, BluetoothProfile.STATE_CONNECTED);
        assertEquals(5, events.get(events.size() - 1).getLong("operationId"));
        assertEquals("succeeded", lastEvent().getString("operationState"));

        assertEquals("disconnecting", ok("bluetooth", "disconnect", 6, address(speaker)).getString("pendingAction"));
        a2dpState(speaker, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("succeeded", lastEvent().getString("operationState"));

        // An address that is neither bonded nor found is refused as invalid_device and marked not
        // retryable.
        failed("invalid_device", false, "bluetooth", "connect", "{\"address\":\"00:11:22:33:44:99\"}");
        ok("bluetooth", "connect", 7, address(speaker));
        // With no state broadcast, the connect times out within 45 seconds of looper time. The
        // event fails with bluetooth_timeout, and its payload clears busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        final JSONObject timedOut = events.get(events.size() - 1);
        assertEquals(7, timedOut.getLong("operationId"));
        assertEquals("failed", timedOut.getString("status"));
        assertEquals("bluetooth_timeout", timedOut.getString("errorCode"));
        state = lastEvent();
        assertEquals("bluetooth_timeout", state.getString("operationError"));
        assertFalse(state.getBoolean("busy"));
    }

    @Test
    public void bluetoothScanFindsAudioDevicesAndPairsThemWithAPasskey() throws Exception {
        bluetoothHost();
        // Scanning and in-app pairing run here with BLUETOOTH_PRIVILEGED granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_PRIVILEGED);
        assertTrue(ok("bluetooth", "scan", 8, "{}").getBoolean("scanning"));
        final BluetoothDevice headphones = audioDevice("00:11:22:33:44:02", BluetoothDevice.BOND_NONE);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headphones));
        final BluetoothDevice keyboard = adapter.getRemoteDevice("00:11:22:33:44:03");
        // The keyboard has no UUIDs, so the list after discovery holds only the bonded speaker and
        // the headphones.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, keyboard));
        // Cancelling first stops discovery on the adapter before the finished broadcast, and the
        // event then reports scanning false.
        adapter.cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        JSONObject state = lastEvent();
        assertFalse(state.getBoolean("scanning"));
        assertEquals(2, state.getJSONArray("devices").length());

        ((BluetoothDeviceStandIn) Shadow.extract(headphones)).setCreatedBond(true);
        assertEquals("pairing", ok("bluetooth", "connect", 9, address(headphones)).getString("pendingAction"));
        // Sent as an ordered broadcast, the way pairing requests are delivered; passkey 42 is
        // shown zero-padded to six digits as 000042.
        activity.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headphones)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 42), null);
        shadowOf(Looper.getMainLooper()).idle();
        state = lastEvent();
        assertEquals("application", state.getString("pairingMode"));
        assertEquals("000042", state.getString("pairingCode"));
        // The request id must be echoed back with confirm or cancel to identify this prompt.
        final long requestId = state.getLong("pairingRequestId");

        // A request id one higher than issued is refused as stale_pairing_request, and the device
        // is left unconfirmed.
        failed("stale_pairing_request", false, "bluetooth", "confirm_pairing",
                "{\"operationId\":9,\"address\":\"" + headphones.getAddress() + "\",\"pairingRequestId\":" + (requestId + 1) + "}");
        ok("bluetooth", "confirm_pairing", 10,
                "{\"operationId\":9,\"address\":\"" + headphones.getAddress() + "\",\"pairingRequestId\":" + requestId + "}");
        assertEquals(Boolean.TRUE, ((BluetoothDeviceStandIn) Shadow.extract(headphones)).getPairingConfirmation());
        // Once bonded, the same operation moves on to connecting, and the A2DP connection
        // completes it.
        bondState(headphones, BluetoothDevice.BOND_BONDED);
        assertEquals("connecting", lastEvent().getString("pendingAction"));
        a2dpState(headphones, BluetoothProfile.STATE_CONNECTED);
        assertEquals("succeeded", lastEvent().getString("operationState"));
    }

    @Test
    public void bluetoothPairingCanBeCancelledAndForgetNeedsConfirmation() throws Exception {
        final BluetoothDevice speaker = bluetoothHost();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_PRIVILEGED);
        ok("bluetooth", "scan", 11, "{}");
        final BluetoothDevice headphones = audioDevice("00:11:22:33:44:02", BluetoothDevice.BOND_NONE);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headphones));
        adapter.cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ((BluetoothDeviceStandIn) Shadow.extract(headphones)).setCreatedBond(true);
        ok("bluetooth", "connect", 12, address(headphones));
        activity.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headphones)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 7), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling with the matching request id ends operation 12 with pairing_cancelled and
        // clears busy.
        final JSONObject state = ok("bluetooth", "cancel_pairing", 13, "{\"operationId\":12,\"address\":\""
                + headphones.getAddress() + "\",\"pairingRequestId\":" + lastEvent().getLong("pairingRequestId") + "}");
        assertEquals("pairing_cancelled", state.getString("operationError"));
        assertFalse(state.getBoolean("busy"));

        // Forget without confirmed:true is refused as confirmation_required; with it, forgetting
        // stays pending until the BOND_NONE broadcast completes operation 14.
        failed("confirmation_required", false, "bluetooth", "forget", address(speaker));
        assertEquals("forgetting", ok("bluetooth", "forget", 14, "{\"address\":\"" + speaker.getAddress()
                + "\",\"confirmed\":true}").getString("pendingAction"));
        bondState(speaker, BluetoothDevice.BOND_NONE);
        assertEquals(14, events.get(events.size() - 1).getLong("operationId"));
        assertEquals("succeeded", lastEvent().getString("operationState"));
    }

    @Test
    public void audioPolicyOriginalsAreRecordedOnceAndDroppedWhenForgotten() throws Exception {
        // A starts at CONNECTION_POLICY_ALLOWED (100) and B at CONNECTION_POLICY_FORBIDDEN (0);
        // choice is -1 until persist runs.
        final Map<String, Integer> policies = new HashMap<>(Map.of("A", 100, "B", 0));
        final int[] choice = {-1};
        final Map<String, Integer> originals = new HashMap<>();
        final DeviceAudioPolicyCoordinator coordinator = new DeviceAudioPolicyCoordinator(new DeviceAudioPolicyCoordinator.Port() {
            @Override public int choice() { return choice[0]; }
            @Override public boolean persist(int next, Map<String, Integer> values) {
                choice[0] = next;
                originals.clear();
                originals.putAll(values);
                return true;
            }
            @Override public Map<String, Integer> originals() { return new HashMap<>(originals); }
            @Override public Map<String, Integer> bondedPolicies() { return new HashMap<>(policies); }
            @Override public int policy(String address) { return policies.get(address); }
            @Override public void setPolicy(String address, int policy) { policies.put(address, policy); }
            @Override public int connectionState(String address) { return BluetoothProfile.STATE_DISCONNECTED; }
            @Override public void disconnect(String address) {}
        });
        assertTrue(coordinator.enabled());
        assertTrue(coordinator.turnOff());
        // The second turnOff succeeds without overwriting the recorded originals with A's now
        // forbidden value.
        assertTrue(coordinator.turnOff());
        // Only A is recorded; B was already forbidden and has nothing to restore.
        assertEquals(Map.of("A", 100), originals);
        assertFalse(coordinator.enabled());
        // A policy of 50 is neither value above, and turnOff aborts with audio_policy_unavailable.
        policies.put("B", 50);
        try {
            coordinator.turnOff();
            throw new AssertionError("an unknown policy aborts");
        } catch (Exception expected) {
            assertEquals("audio_policy_unavailable", expected.getMessage());
        }
        policies.put("B", 0);
        // Forgetting A drops its recorded original, so turnOn leaves A at 0 while the stored
        // choice becomes 1.
        coordinator.forgotten("A");
        assertTrue(originals.isEmpty());
        coordinator.turnOn();
        assertEquals(0, (int) policies.get("A"));
        assertEquals(1, choice[0]);
    }

    @Test
    public void pairingRequestIdsRiseAndRepeatedPromptsKeepTheirId() {
        final DeviceBluetoothPairingRequest pairing = new DeviceBluetoothPairingRequest();
        // The third argument acts as a deadline: observations at times 10 and 20 are accepted, and
        // one at 1000 is not.
        pairing.begin(1, "A", 1000);
        // The first passkey prompt issues a request id; the same prompt seen again keeps that id.
        assertTrue(pairing.observe(1, "A", BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION, 42, true, true, true, 10));
        final long first = pairing.request();
        assertTrue(pairing.observe(1, "A", BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION, 42, true, true, true, 20));
        assertEquals(first, pairing.request());
        // A PIN prompt is not taken in-app and switches the mode to system.
        assertFalse(pairing.observe(1, "A", BluetoothDevice.PAIRING_VARIANT_PIN, -1, true, true, true, 30));
        assertEquals("system", pairing.mode());
        // A prompt for another operation id is ignored.
        assertFalse(pairing.observe(2, "A", BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION, 1, true, true, true, 40));
        assertFalse(pairing.observe(1, "A", BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION, 1, true, true, true, 1000));
        pairing.begin(3, "A", 2000);
        pairing.observe(3, "A", BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION, 5, true, true, true, 10);
        // A new session's id exceeds the first by more than one, so ids keep rising across
        // sessions.
        assertTrue(pairing.request() > first + 1);
        // matches accepts times below the deadline of 2000 and rejects the deadline itself.
        assertFalse(pairing.matches(3, "A", pairing.request(), 2000));
        assertTrue(pairing.matches(3, "A", pairing.request(), 1999));
    }

    @Test
    public void scanListKeepsTheStrongestEntryPerNetworkInFirstSeenOrder() {
        // A network is keyed by SSID and security. For A/open, -60 beats -70; the B entries tie at
        // -50, so the first stays. A/wpa_psk counts as a separate network. The order follows first
        // sight of each network: A/open, B, A/wpa_psk.
        final List<DeviceWifiScanList.Entry> entries = DeviceWifiScanList.strongestPerNetwork(List.of(
                new DeviceWifiScanList.Entry("1", "A", "open", -70),
                new DeviceWifiScanList.Entry("2", "B", "open", -50),
                new DeviceWifiScanList.Entry("3", "A", "open", -60),
                new DeviceWifiScanList.Entry("4", "A", "wpa_psk", -90),
                new DeviceWifiScanList.Entry("5", "B", "open", -50)));
        assertEquals(3, entries.size());
        assertEquals("3", entries.get(0).id);
        assertEquals("2", entries.get(1).id);
        assertEquals("4", entries.get(2).id);
    }

    // S6 and close

    @Test
    public void powerIsUnavailableAndCloseEndsEverything() throws Exception {
        // The power module fails as power_interface_unavailable and an unknown module as
        // unsupported, both not retryable.
        failed("power_interface_unavailable", false, "power", "read", "{}");
        failed("unsupported", false, "display", "read", "{}");
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        ok("brightness", "read", 1, "{}");
        // After close, requests fail as unavailable but stay retryable, and a settings change no
        // longer yields any event.
        bridge.close();
        failed("unavailable", true, "brightness", "read", "{}");
        activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }
}
