/*
 * Runs the phone bridge and the box bridge against each other through Air and checks the JSON
 * events each bridge sends to its own Unity target, PB01Phone or PB01Box. setUp empties the
 * recorded Unity messages and switches on Bluetooth, permissions and location. connectPhone then
 * starts the box, starts the phone's scan, and has Air advertise and link, in that order, before a
 * test reads, provisions or cancels. The helpers read UnityPlayer.MESSAGES as target, method and
 * payload entries. tearDown disconnects the flow and stops the box, because both bridges are
 * driven through static calls.
 */
package com.alrator.puddibear.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import host.bluetooth.AdvertiserStandIn;
import host.bluetooth.GattClientStandIn;
import host.bluetooth.GattServerStandIn;
import host.bluetooth.ScannerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GattServerStandIn.class, GattClientStandIn.class, AdvertiserStandIn.class,
        ScannerStandIn.class})
public class PB01ProvisioningTest {
    // The box's identity JSON and the phone's scan use the same discriminator, so a started scan
    // can find the started box.
    static final String DISCRIMINATOR = "AQIDBAUGBwg";
    static final String NONCE = "nonce-7f3a";
    static final String FLOW = "flow-1";
    private Activity activity;
    private Air air;

    @Before
    public void setUp() {
        // MESSAGES is static and outlives a test, so it is emptied before either bridge can send.
        UnityPlayer.MESSAGES.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The adapter, multiple-advertisement support and location all start switched on;
        // individual tests turn one off to reach a single failure path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
        air = new Air();
    }

    @After
    public void tearDown() {
        // Both bridges are static, so the flow is dropped and the box stopped before the next
        // test; the idle lets work they posted to the main looper run.
        PB01BleBridge.disconnect(FLOW);
        PB01PeripheralBridge.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // padding only lengthens the JSON; 700 characters push it past one 512-byte read slice.
    static String identity(String padding) throws Exception {
        return new JSONObject().put("ble_discriminator", DISCRIMINATOR).put("setup_nonce", NONCE)
                .put("device_id", "pb01-7f3a").put("padding", padding).toString();
    }

    static String provision(String nonce, String ssid) throws Exception {
        return new JSONObject().put("protocol_version", 2).put("setup_nonce", nonce).put("purpose", "setup")
                .put("wifi", new JSONObject().put("ssid", ssid).put("password", "secret123"))
                .put("activation", new JSONObject().put("activation_id", "act-1")).toString();
    }

    static List<JSONObject> events(String target) throws Exception {
        final List<JSONObject> events = new ArrayList<>();
        for (String[] message : UnityPlayer.MESSAGES) {
            // Keeps only OnNativeEvent messages for one target, parsed in the order they were
            // sent.
            if (message[0].equals(target) && message[1].equals("OnNativeEvent")) events.add(new JSONObject(message[2]));
        }
        return events;
    }

    static List<String> names(String target) throws Exception {
        final List<String> names = new ArrayList<>();
        for (JSONObject event : events(target)) {
            // An event with an error_code reads as "event:code", for example
            // "failed:BLE_SCAN_TIMEOUT"; otherwise it reads as just the event name.
            names.add(event.getString("event") + (event.isNull("error_code") ? "" : ":" + event.getString("error_code")));
        }
        return names;
    }

    static JSONObject last(String target) throws Exception {
        final List<JSONObject> events = events(target);
        return events.get(events.size() - 1);
    }

    /** The state in the phone's latest status event. */
    static JSONObject phoneStatus() throws Exception {
        // Works only when the phone's last event carries details.snapshot_json; otherwise
        // getString throws and the test fails.
        return new JSONObject(last("PB01Phone").getJSONObject("details").getString("snapshot_json"));
    }

    private void startBox(String identity) {
        assertTrue(PB01PeripheralBridge.initialize(activity, "PB01Box"));
        assertTrue(PB01PeripheralBridge.start("box-flow", identity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectPhone(String identity) throws Exception {
        startBox(identity);
        assertTrue(PB01BleBridge.initialize(activity, "PB01Phone"));
        assertTrue(PB01BleBridge.startScan(FLOW, Air.SERVICE.toString(), DISCRIMINATOR));
        shadowOf(Looper.getMainLooper()).idle();
        // The order matters: advertise() reads the running box's advertiser and reaches only scans
        // already started, and link() needs the GATT that the phone opened after discovery.
        air.advertise();
        air.link();
    }

    private int provisioned() throws Exception {
        assertTrue(PB01BleBridge.sendProvisioning(FLOW, provision(NONCE, "Home")));
        // carry() runs until the traffic settles, so the id read afterwards belongs to frames that
        // have already reached the box.
        air.carry();
        return PB01BleBridge.getProvisionRequestId(FLOW);
    }

    // B2, B3, B4, P1

    @Test
    public void thePhoneFindsTheBoxReadsItsIdentityAndProvisionsIt() throws Exception {
        // The 700-character padding makes the identity longer than 512 bytes, so the read below
        // needs more than one slice.
        final String identity = identity("x".repeat(700));
        connectPhone(identity);
        assertEquals(List.of("ready", "advertising"), names("PB01Box"));
        assertEquals(List.of("scanning", "discovered", "connecting", "connected", "ready"), names("PB01Phone"));
        // The second phone event is the discovery, and it names the box by its Bluetooth address.
        assertEquals(Air.BOX, events("PB01Phone").get(1).getJSONObject("details").getString("peripheral_ref"));

        assertTrue(PB01BleBridge.readIdentity(FLOW));
        air.carry();
        assertEquals("identity", last("PB01Phone").getString("event"));
        assertEquals(identity, last("PB01Phone").getJSONObject("details").getString("identity_json"));
        assertEquals(identity, PB01BleBridge.getSnapshot(FLOW));
        final List<GattServerStandIn.Sent> slices = air.boxRadio().responses;
        // The next-to-last response being a full 512 bytes shows that the identity came back in
        // more than one slice.
        assertEquals(512, slices.get(slices.size() - 2).value.length);

        final int requestId = provisioned();
        assertTrue(requestId > 1000);
        final List<JSONObject> box = events("PB01Box");
        // The box reports accepted just before its last event, and that last event carries the
        // provision JSON exactly as the phone sent it.
        assertEquals("accepted", box.get(box.size() - 2).getString("event"));
        assertEquals(provision(NONCE, "Home"), last("PB01Box").getJSONObject("details").getString("provision_json"));
        assertEquals("accepted", phoneStatus().getString("state"));

        // A state set on the box reaches the phone through a STATUS notification, after which both
        // sides hold the same snapshot.
        assertTrue(PB01PeripheralBridge.setState("completed", null, false));
        air.carry();
        assertEquals("completed", phoneStatus().getString("state"));
        assertEquals(PB01PeripheralBridge.getSnapshot(), PB01BleBridge.getSnapshot(FLOW));

        assertTrue(PB01BleBridge.disconnect(FLOW));
        // Disconnecting closes the phone's GATT and clears the flow's snapshot to an empty string.
        assertTrue(shadowOf(air.gatt).isClosed());
        assertEquals("", PB01BleBridge.getSnapshot(FLOW));
    }

    @Test
    public void theBoxDeduplicatesResendsAndRefusesConflictsAndStaleNonces() throws Exception {
        connectPhone(identity(""));
        provisioned();
        // A copy of the frames the phone wrote for its one request, taken before anything else is
        // sent.
        final List<byte[]> frames = new ArrayList<>(air.phoneRadio.written);

        // The air repeats the request's frames: the box answers with its state again, not a second request.
        for (byte[] frame : frames) air.writeFrom(air.phone, frame);
        air.carry();
        assertEquals(1, names("PB01Box").stream().filter("accepted"::equals).count());
        assertEquals("accepted", phoneStatus().getString("state"));

        // The same request id with another body.
        final int requestId = java.nio.ByteBuffer.wrap(frames.get(0), 3, 4).getInt();
        // Hand-built frames reuse that id with a Work body; the box reports BLE_REQUEST_CONFLICT
        // both as its own failed event and in the status the phone receives.
        for (byte[] frame : frames(requestId, provision(NONCE, "Work").getBytes())) air.writeFrom(air.phone, frame);
        air.carry();
        assertEquals("failed:BLE_REQUEST_CONFLICT", names("PB01Box").get(names("PB01Box").size() - 1));
        assertEquals("BLE_REQUEST_CONFLICT", phoneStatus().getString("error_code"));

        // A request whose nonce differs from the identity's setup_nonce is answered with
        // BLE_NONCE_ROTATED.
        assertTrue(PB01BleBridge.sendProvisioning(FLOW, provision("old-nonce", "Home")));
        air.carry();
        assertEquals("BLE_NONCE_ROTATED", phoneStatus().getString("error_code"));
    }

    /** Provision frames as the phone cuts them: 13-byte header, 7 payload bytes each. */
    static List<byte[]> frames(int requestId, byte[] payload) {
        final List<byte[]> frames = new ArrayList<>();
        // This is a ceiling division: a 20-byte payload gives (20 + 6) / 7 = 3 frames of 7, 7 and
        // 6 bytes, and an empty payload gives no frames.
        final int count = (payload.length + 6) / 7;
        for (int i = 0; i < count; i++) {
            final int length = Math.min(7, payload.length - i * 7);
            final java.nio.ByteBuffer frame = java.nio.ByteBuffer.allocate(13 + length);
            // The header is two bytes of 1, then a flag byte with bit 0 on the first frame and bit
            // 1 on the last (3 for a lone frame), then the big-endian request id, index, count and
            // length: 3 + 4 + 2 + 2 + 2 = 13 bytes.
            frame.put((byte) 1).put((byte) 1).put((byte) ((i == 0 ? 1 : 0) | (i == count - 1 ? 2 : 0)))
                    .putInt(requestId).putShort((short) i).putShort((short) count).putShort((short) length)
                    .put(payload, i * 7, length);
            frames.add(frame.array());
        }
        return frames;
    }

    // B6

    @Test
    public void cancelReachesTheBoxAndCancelsTheRequest() throws Exception {
        connectPhone(identity(""));
        final int requestId = provisioned();
        // A cancel with an empty nonce is refused by the bridge.
        assertFalse(PB01BleBridge.cancel(FLOW, "", requestId, null));
        assertTrue(PB01BleBridge.cancel(FLOW, NONCE, requestId, null));
        air.carry();
        final List<JSONObject> box = events("PB01Box");
        // The box's next-to-last event names the cancelled request by its id as a string, and its
        // last event is the cancellation itself.
        assertEquals(Integer.toString(requestId),
                box.get(box.size() - 2).getJSONObject("details").getString("target_request_id"));
        assertEquals("cancelled", last("PB01Box").getString("event"));
        assertEquals("cancelled", phoneStatus().getString("state"));
        // A completion reported after the cancel stays cancelled.
        assertFalse(PB01PeripheralBridge.setState("completed", null, false));
        air.carry();
        assertEquals("cancelled", phoneStatus().getString("state"));
    }

    // B2 rules

    @Test
    public void scanInputIsCheckedAndAnotherBoxIsNotMatched() throws Exception {
        startBox(identity(""));
        assertTrue(PB01BleBridge.initialize(activity, "PB01Phone"));
        // A discriminator that fails the bridge's check and a service string that is not a UUID
        // are each refused, and each emits one failed event with its own code, in call order.
        assertFalse(PB01BleBridge.startScan(FLOW, Air.SERVICE.toString(), "AQID"));
        assertFalse(PB01BleBridge.startScan(FLOW, "not-a-uuid", DISCRIMINATOR));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed:BLE_DISCRIMINATOR_INVALID", "failed:BLE_SERVICE_INVALID"), names("PB01Phone"));

        // With a well-formed but different discriminator, the box advertises, yet the phone's last
        // event stays scanning rather than discovered.
        assertTrue(PB01BleBridge.startScan(FLOW, Air.SERVICE.toString(), "CAcGBQQDAgE"));
        shadowOf(Looper.getMainLooper()).idle();
        air.advertise();
        assertEquals("scanning", last("PB01Phone").getString("event"));
        // Bluetooth is turned off before the scan times out.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, 15 seconds of looper time end the scan with BLE_SCAN_TIMEOUT, and
        // the permissions granted in setUp still read as present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("failed:BLE_SCAN_TIMEOUT", names("PB01Phone").get(names("PB01Phone").size() - 1));
        assertTrue(PB01BleBridge.hasBlePermissions());
    }

    // P1 rules

    @Test
    public void theBoxServesOneCentralAndRejectsBadFrames() throws Exception {
        connectPhone(identity(""));
        // A second central, not the linked phone, subscribes to STATUS and writes a complete
        // provision request under id 77.
        final BluetoothDevice other = air.adapter.getRemoteDevice("22:33:44:55:66:77");
        air.box().onDescriptorWriteRequest(other, 90, air.boxSide(Air.STATUS).getDescriptor(Air.CCC),
                false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        for (byte[] frame : frames(77, provision(NONCE, "Home").getBytes())) air.writeFrom(other, frame);
        air.carry();
        // The other central is refused without touching the owner's STATUS or the app's flow.
        assertEquals(List.of("ready", "advertising"), names("PB01Box"));
        assertEquals("ready", new JSONObject(PB01PeripheralBridge.getSnapshot()).getString("state"));
        assertEquals("ready", last("PB01Phone").getString("event"));

        // A three-byte write from the owner, shorter than the 13-byte header that frames() builds,
        // ends with BLE_FRAME_INVALID in the status.
        air.writeFrom(air.phone, new byte[] {1, 1, 3});
        air.carry();
        assertEquals("BLE_FRAME_INVALID", phoneStatus().getString("error_code"));

        // The radio is taken before stop, so the assertion checks the server that was running.
        final GattServerStandIn radio = air.boxRadio();
        PB01PeripheralBridge.stop();
        assertTrue(radio.isClosed());
    }

    @Test
    public void aStalledStatusChunkIsTriedThreeTimesThenDropped() throws Exception {
        connectPhone(identity(""));
        final List<GattServerStandIn.Sent> sent = air.boxRadio().notifications;
        // The notification list only grows, so its size before the state change marks where this
        // test's chunks begin.
        final int before = sent.size();
        air.boxRadio().stalled = true;
        assertTrue(PB01PeripheralBridge.setState("accepted", null, false));
        // Six seconds of looper time let the retries play out. Each chunk's index is read from
        // bytes 7 and 8 as an unsigned short, and 0, 0, 0, 1 means chunk 0 went out three times
        // before the box moved on to chunk 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        final List<Integer> indexes = new ArrayList<>();
        for (GattServerStandIn.Sent chunk : sent.subList(before, sent.size())) {
            indexes.add(java.nio.ByteBuffer.wrap(chunk.value, 7, 2).getShort() & 0xffff);
        }
        assertEquals(List.of(0, 0, 0, 1), indexes);
    }

    @Test
    public void aProvisioningSentDuringTheIdentityReadWaitsForIt() throws Exception {
        connectPhone(identity(""));
        assertTrue(PB01BleBridge.readIdentity(FLOW));
        assertTrue(PB01BleBridge.sendProvisioning(FLOW, provision(NONCE, "Home")));
        // While the identity read still awaits its answer, the provisioning frames are held back
        // rather than written.
        assertTrue(air.phoneRadio.written.isEmpty());
        air.carry();
        // carry() answers the read first; the held frames then go out, and the box accepts them.
        assertEquals("accepted", phoneStatus().getString("state"));
    }

    @Test
    public void aBrokenStatusFrameFailsThePhoneFlow() throws Exception {
        connectPhone(identity(""));
        final android.bluetooth.BluetoothGattCharacteristic status = air.phoneView.getCharacteristic(Air.STATUS);
        // A hand-built 13-byte frame is pushed straight into the phone's GATT callback, bypassing
        // the box, and the phone fails its flow with BLE_FRAME_INVALID.
        status.setValue(new byte[] {1, (byte) 0x80, 0, 0, 0, 0, 9, 0, 0, 0, 1, 0, 0});
        air.phoneRadio.getGattCallback().onCharacteristicChanged(air.gatt, status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed:BLE_FRAME_INVALID", names("PB01Phone").get(names("PB01Phone").size() - 1));
    }

    // B5

    private static android.widget.ListView list(android.view.View view) {
        // Searches a view tree depth-first for the first ListView and returns null when there is
        // none.
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final android.widget.ListView found = list(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the network list and returns its rows. */
    private android.widget.ListView networks(PB01WifiDialog sheet) {
        // Clicking the selector opens the list as a popup window, found as the latest popup after
        // the looper runs.
        sheet.networkSelector.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return list(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView());
    }

    private static List<String> rows(android.widget.ListView list) {
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private static void pick(android.widget.ListView list, int row) {
        // Clicks by position with no row view, which still fires the list's item click listener.
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWifiSheetListsNetworksAndSendsTheChosenOneWithTheActivation() throws Exception {
        final android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager)
                activity.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        final android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        // Four scan results: Cafe twice with different signal strengths, an open Guest network
        // with no security in its capabilities, and Home, which is also the connected network.
        shadowOf(wifi).setScanResults(List.of(
                org.robolectric.shadows.ShadowScanResult.newInstance("Cafe", "aa:aa:aa:aa:aa:01", "[WPA2-PSK-CCMP][ESS]", -80, 2412),
                org.robolectric.shadows.ShadowScanResult.newInstance("Guest", "aa:aa:aa:aa:aa:02", "[ESS]", -70, 2412),
                org.robolectric.shadows.ShadowScanResult.newInstance("Cafe", "aa:aa:aa:aa:aa:03", "[WPA2-PSK-CCMP][ESS]", -40, 2437),
                org.robolectric.shadows.ShadowScanResult.newInstance("Home", "aa:aa:aa:aa:aa:04", "[WPA2-PSK-CCMP][ESS]", -90, 2437)));
        connectPhone(identity(""));
        assertTrue(PB01BleBridge.requestWifiAndSend(FLOW, "setup", NONCE, "act-1", "auth-1", "2026-12-17T00:00:00Z"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wifi_input", last("PB01Phone").getString("event"));
        final PB01WifiDialog sheet = (PB01WifiDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet preselects the network the phone is connected to.
        assertEquals("Home", sheet.networkSelector.getText().toString());

        android.widget.ListView list = networks(sheet);
        // Home comes first with a current-network label, the duplicate Cafe appears once, and the
        // last row is the manual-entry choice.
        assertEquals(List.of("Home（当前网络）", "Cafe", "Guest", "其它网络（手动输入）…"), rows(list));
        assertFalse(sheet.connectButton.isEnabled());
        sheet.passwordInput.setText("secret123");
        assertTrue(sheet.connectButton.isEnabled());

        // Row 2 is Guest: picking it clears the typed password and, as an open network, enables
        // connect without one.
        pick(list, 2);
        assertEquals("Guest", sheet.networkSelector.getText().toString());
        assertEquals("", sheet.passwordInput.getText().toString());
        assertTrue("an open network needs no password", sheet.connectButton.isEnabled());

        // Row 3, the manual row, shows the SSID field; a five-character password keeps connect
        // disabled, while secret123 enables it.
        pick(networks(sheet), 3);
        assertEquals(android.view.View.VISIBLE, sheet.ssidInput.getVisibility());
        assertFalse(sheet.connectButton.isEnabled());
        sheet.ssidInput.setText("Attic");
        sheet.passwordInput.setText("short");
        assertFalse(sheet.connectButton.isEnabled());
        sheet.passwordInput.setText("secret123");
        assertTrue(sheet.connectButton.isEnabled());

        // Connecting closes the sheet and sends exactly one provision, whose Wi-Fi is the manually
        // typed network and whose activation carries the authorization passed to
        // requestWifiAndSend.
        sheet.connectButton.performClick();
        air.carry();
        assertFalse(sheet.isShowing());
        final List<String> phone = names("PB01Phone");
        assertTrue(phone.contains("provisioning"));
        final JSONObject sent = new JSONObject(events("PB01Box").stream()
                .filter(event -> event.optString("event").equals("provision")).findFirst().get()
                .getJSONObject("details").getString("provision_json"));
        assertEquals("Attic", sent.getJSONObject("wifi").getString("ssid"));
        assertEquals("secret123", sent.getJSONObject("wifi").getString("password"));
        assertEquals("auth-1", sent.getJSONObject("activation").getString("device_authorization"));
        assertEquals(1, names("PB01Box").stream().filter("provision"::equals).count());

        assertTrue(PB01BleBridge.requestWifiAndSend(FLOW, "setup", NONCE, "act-1", "auth-1", "2026-12-17T00:00:00Z"));
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling a second sheet ends the phone flow with a cancelled event coded
        // BLE_CANCELLED.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled:BLE_CANCELLED", names("PB01Phone").get(names("PB01Phone").size() - 1));
    }

    // B1

    private List<JSONObject> prepared() throws Exception {
        // Collects OnScannerPrepared answers from every target, in the order they were sent.
        final List<JSONObject> answers = new ArrayList<>();
        for (String[] message : UnityPlayer.MESSAGES) {
            if (message[1].equals("OnScannerPrepared")) answers.add(new JSONObject(message[2]));
        }
        return answers;
    }

    @Test
    public void prepareScannerReportsWhenBluetoothPermissionsAndLocationAreReady() throws Exception {
        assertTrue(PB01BleBridge.initialize(activity, "PB01Phone"));
        // An empty request id is refused at once, while with everything ready r1 reports success
        // with a null error.
        assertFalse(PB01BleBridge.prepareScanner(""));
        assertTrue(PB01BleBridge.prepareScanner("r1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"request_id\":\"r1\",\"success\":true,\"error\":null}", prepared().get(0).toString());

        // Bluetooth off: the system's enable prompt, which the user accepts.
        shadowOf(air.adapter).setEnabled(false);
        PB01BleBridge.prepareScanner("r2");
        shadowOf(Looper.getMainLooper()).idle();
        final org.robolectric.shadows.ShadowActivity.IntentForResult enable =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(air.adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prepared().get(1).getBoolean("success"));
    }

    @Test
    public void aDeniedPermissionPromptReportsPermissionDenied() throws Exception {
        // Denying BLUETOOTH_SCAN makes hasBlePermissions false and makes prepareScanner open the
        // system permission prompt.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(PB01BleBridge.initialize(activity, "PB01Phone"));
        assertFalse(PB01BleBridge.hasBlePermissions());
        PB01BleBridge.prepareScanner("r3");
        shadowOf(Looper.getMainLooper()).idle();
        final org.robolectric.shadows.ShadowActivity.IntentForResult prompt =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.intent.getAction());
        final String[] asked = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.BLUETOOTH_SCAN));
        final int[] results = new int[asked.length];
        // Every requested permission is answered with -1, PackageManager.PERMISSION_DENIED, and
        // the bridge reports BLE_PERMISSION_DENIED.
        Arrays.fill(results, -1);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new android.content.Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BLE_PERMISSION_DENIED", prepared().get(0).getString("error"));
    }

    @Test
    public void locationOffShowsTheDialogAndCancelledOrReusedPreparationsNeverReport() throws Exception {
        // With location off, preparing shows an alert dialog instead of reporting at once.
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertTrue(PB01BleBridge.initialize(activity, "PB01Phone"));
        PB01BleBridge.prepareScanner("r4");
        shadowOf(Looper.getMainLooper()).idle();
        final android.app.AlertDialog dialog =
                (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancelling r4 dismisses its dialog, and r4 never produces an answer.
        PB01BleBridge.cancelPrepareScanner("r4");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // r5 is requested twice before the looper runs, yet pressing the negative button yields a
        // single answer.
        PB01BleBridge.prepareScanner("r5");
        PB01BleBridge.prepareScanner("r5");
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final List<JSONObject> answers = prepared();
        // A single answer in total, for r5 with BLE_PERMISSION_DENIED, also shows that the
        // cancelled r4 stayed silent.
        assertEquals(1, answers.size());
        assertEquals("r5", answers.get(0).getString("request_id"));
        assertEquals("BLE_PERMISSION_DENIED", answers.get(0).getString("error"));
    }
}
