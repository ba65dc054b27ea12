/*
 * Runs the phone as a Bluetooth LE GATT peripheral for a setup flow. start() opens a GATT server
 * with identity, command and status characteristics, then advertises the service with an
 * eight-byte discriminator in the scan response. Centrals write framed commands, and a
 * FrameAssembler kept for each device address rebuilds them. Provision and cancel messages are
 * checked against the setup nonce and recorded in request-id ledgers, then reported to the app
 * through emit events and to subscribed centrals as chunked STATUS notifications sent one at a
 * time. All mutable state is static and guarded by the class monitor, which the GATT callbacks and
 * public methods share; initialize must succeed before start, and stop resets the session.
 */
package com.alrator.puddibear.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class PB01PeripheralBridge {
    private static final String TAG = "PB01Ble";
    private static final UUID SERVICE = UUID.fromString("7d2e0001-6f4b-4f31-9d65-8a8b21d0b001");
    private static final UUID IDENTITY = UUID.fromString("7d2e0002-6f4b-4f31-9d65-8a8b21d0b001");
    private static final UUID COMMAND = UUID.fromString("7d2e0003-6f4b-4f31-9d65-8a8b21d0b001");
    private static final UUID STATUS = UUID.fromString("7d2e0004-6f4b-4f31-9d65-8a8b21d0b001");
    /**
     * Standard Client Characteristic Configuration descriptor UUID; centrals write it to turn
     * STATUS notifications on.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Five minutes: the length of each advertise window before expireAdvertiseWindow stops
     * advertising and decides whether to begin another.
     */
    private static final long ADVERTISE_WINDOW_MS = 300000;
    /**
     * Main-thread handler shared by the advertise window timers, the notification stall watchdog
     * and the posting of app events.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Activity activity;
    private static String callbackObject;
    private static String flowId;
    private static BluetoothGattServer server;
    private static BluetoothLeAdvertiser advertiser;
    private static BluetoothGattCharacteristic identityCharacteristic;
    private static BluetoothGattCharacteristic statusCharacteristic;
    /**
     * Empty until start stores the identity JSON, so an IDENTITY read before then returns zero
     * bytes.
     */
    private static byte[] identityValue = new byte[0];
    /**
     * Last published status body, served to STATUS reads and getSnapshot and split into
     * notification chunks by enqueueStatus.
     */
    private static String statusJson = "{\"state\":\"ready\"}";
    /**
     * Counter for app events; neither start nor stop resets it, so event_sequence keeps rising
     * across flows.
     */
    private static long sequence;
    /**
     * Counter embedded in each status body; start resets it so the first ready status of a flow
     * carries sequence 1.
     */
    private static long statusSequence;
    /**
     * Queued STATUS chunks, one entry per subscriber per chunk; the head is the one being sent or
     * waiting to be sent.
     */
    private static final ArrayDeque<Notification> notifications = new ArrayDeque<>();
    private static final Set<BluetoothDevice> subscribers = new HashSet<>();
    private static final Map<String, FrameAssembler> assemblers = new HashMap<>();
    /**
     * Per-address copy of the status bytes taken at an offset-0 read, so the follow-up offset
     * reads of one long read see the same bytes even if the status changes in between.
     */
    private static final Map<String, byte[]> statusReadSnapshots = new HashMap<>();
    /**
     * Provision requests by request id, each with its payload hash and the state last set for it.
     */
    private static final Map<Long, LedgerEntry> ledger = new HashMap<>();
    /**
     * Cancel request id mapped to its payload hash, used only to spot replays and conflicts.
     */
    private static final Map<Long, byte[]> cancelLedger = new HashMap<>();
    private static String currentSetupNonce;
    /**
     * Central that first enabled notifications; while set, commands and subscriptions from other
     * addresses are refused.
     */
    private static BluetoothDevice activeCentral;
    private static boolean advertising;
    private static boolean notificationInFlight;
    private static Notification notificationPending;
    /**
     * Counts sends of the same head chunk, so the stall watchdog can give up after three.
     */
    private static int notificationAttempts;
    private static AdvertiseData advertiseData;
    private static AdvertiseData advertiseScanResponse;
    /**
     * Bumped by every window start and by stop, so a delayed expiry carrying an older number does
     * nothing.
     */
    private static int advertiseGeneration;

    private static final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            emit("advertising", null, true);
        }
        @Override public void onStartFailure(int errorCode) {
            // Clearing the flag lets maybeRestartAdvertising try again on a later disconnect or
            // state change.
            advertising = false;
            emit("failed", "BLE_UNSUPPORTED", false);
        }
    };

    private static final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            // Reads use the class monitor like every other entry point, because the values they
            // serve are replaced by start, publishStatus and stop.
            synchronized (PB01PeripheralBridge.class) {
                byte[] value;
                if (characteristic.getUuid().equals(IDENTITY)) {
                    value = identityValue;
                } else {
                    String address = device.getAddress();
                    // Offset 0 begins a read, so a fresh snapshot is taken here; later offsets of
                    // the same long read slice that snapshot.
                    if (offset == 0) {
                        value = statusJson.getBytes(StandardCharsets.UTF_8);
                        statusReadSnapshots.put(address, value);
                    } else {
                        // Without a snapshot for this address, for example after a disconnect
                        // cleared it, the current status is sliced instead.
                        value = statusReadSnapshots.getOrDefault(address, statusJson.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // An offset equal to the length is allowed and yields an empty slice, which ends a
                // long read.
                if (offset > value.length) {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                    return;
                }
                // At most 512 bytes per response: a 600-byte value gives 512 bytes at offset 0 and
                // the remaining 88 at offset 512.
                int length = Math.min(value.length - offset, 512);
                byte[] slice = new byte[length];
                System.arraycopy(value, offset, slice, 0, length);
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, slice);
            }
        }

        // The write is acknowledged before any validation, so the central always sees GATT
        // success. Rejections reach it only as a failed STATUS notification, and a central that
        // does not own the session gets none.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            synchronized (PB01PeripheralBridge.class) {
                if (responseNeeded) {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }
                // Only plain writes to COMMAND at offset 0 carry frames; prepared writes and
                // offset writes are turned down as invalid frames.
                if (!characteristic.getUuid().equals(COMMAND) || preparedWrite || offset != 0) {
                    publishStatus("failed", "BLE_FRAME_INVALID", false);
                    emit("failed", "BLE_FRAME_INVALID", false);
                    return;
                }
                if (activeCentral != null && !activeCentral.getAddress().equals(device.getAddress())) {
                    // The refusal leaves the owner's STATUS and the app's flow untouched.
                    Log.w(TAG, "command refused code=BLE_DEVICE_BUSY");
                    return;
                }
                // Partial messages are tracked per device address, so chunks from different
                // centrals never mix in one buffer.
                FrameAssembler assembler = assemblers.get(device.getAddress());
                if (assembler == null) {
                    assembler = new FrameAssembler();
                    assemblers.put(device.getAddress(), assembler);
                }
                try {
                    Message message = assembler.append(value);
                    // A null result means more chunks are awaited or a matching duplicate was
                    // ignored.
                    if (message == null) return;
                    Log.i(TAG, "command assembled type=" + message.type + " bytes=" + message.payload.length);
                    if (message.type == 1) {
                        handleProvision(message);
                    } else if (message.type == 2) {
                        handleCancel(message);
                    } else {
                        assembler.reset();
                        publishStatus("failed", "BLE_FRAME_INVALID", false);
                        emit("failed", "BLE_FRAME_INVALID", false);
                    }
                } catch (FrameException error) {
                    // Dropping the partial message means the sender must resend from chunk 0 after
                    // any rejected frame.
                    assembler.reset();
                    Log.w(TAG, "frame rejected code=" + error.code);
                    publishStatus("failed", error.code, false);
                    emit("failed", error.code, false);
                }
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            synchronized (PB01PeripheralBridge.class) {
                if (responseNeeded) server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                // Under the CCC standard a first byte of 1 turns notifications on; writes that
                // turn them off are acknowledged but leave the subscriber set as it is.
                if (descriptor.getUuid().equals(CCC) && value != null && value.length >= 2 && value[0] == 1) {
                    if (activeCentral != null && !activeCentral.getAddress().equals(device.getAddress())) {
                        // As with its commands, another central leaves the app's flow untouched.
                        Log.w(TAG, "subscription refused code=BLE_DEVICE_BUSY");
                        return;
                    }
                    // The first subscriber becomes the owner and stays so until it disconnects
                    // with no subscribers left.
                    activeCentral = device;
                    subscribers.add(device);
                    Log.i(TAG, "status subscribed centrals=" + subscribers.size());
                }
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            synchronized (PB01PeripheralBridge.class) {
                // A completion removes the chunk that was in flight, whatever the status, and lets
                // the queue move on to the next one.
                if (notificationPending != null) notifications.remove(notificationPending);
                notificationPending = null;
                // With the flag cleared, the pending two-second watchdog for this chunk returns
                // without effect.
                notificationInFlight = false;
                drainNotifications();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            synchronized (PB01PeripheralBridge.class) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    subscribers.remove(device);
                    // A disconnect discards that device's half-built message and read snapshot, so
                    // a reconnecting central starts clean.
                    assemblers.remove(device.getAddress());
                    statusReadSnapshots.remove(device.getAddress());
                    // Ownership is released only once the owner has gone and no subscriber
                    // remains.
                    if (activeCentral != null && activeCentral.getAddress().equals(device.getAddress()) && subscribers.isEmpty()) {
                        activeCentral = null;
                    }
                    // Advertising may resume only when nobody is subscribed; canAdvertise also
                    // checks the ledger.
                    if (subscribers.isEmpty()) maybeRestartAdvertising();
                }
            }
        }
    };

    private PB01PeripheralBridge() {}

    /**
     * Stores the activity and callback object even when it returns false. On API 31 and above
     * without BLUETOOTH_ADVERTISE it requests the permission and returns false; the grant is not
     * observed here, so the caller retries start later.
     */
    public static synchronized boolean initialize(Activity owner, String object) {
        activity = owner;
        callbackObject = object;
        // No owner means nothing can be checked or advertised.
        if (owner == null) return false;
        if (Build.VERSION.SDK_INT >= 31 && owner.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
            owner.requestPermissions(new String[] { Manifest.permission.BLUETOOTH_ADVERTISE }, 42103);
            return false;
        }
        return true;
    }

    public static synchronized boolean start(String newFlowId, String identityJson) {
        // A null identity returns false with no event, and the previous flow id stays in place.
        if (identityJson == null) return false;
        // Set before the checks so every failure event below carries the new flow id.
        flowId = newFlowId;
        if (activity == null) {
            emit("failed", "BLE_UNSUPPORTED", false);
            return false;
        }
        if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
            // A denied permission is reported as retryable, and initialize prompts for it again.
            emit("failed", "BLE_PERMISSION_DENIED", true);
            initialize(activity, callbackObject);
            return false;
        }
        if (!initialize(activity, callbackObject)) {
            emit("failed", "BLE_UNSUPPORTED", false);
            return false;
        }
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            emit("failed", "BLE_POWERED_OFF", true);
            return false;
        }
        if (!adapter.isMultipleAdvertisementSupported()) {
            emit("failed", "BLE_UNSUPPORTED", false);
            return false;
        }
        byte[] discriminator;
        String setupNonce;
        try {
            JSONObject object = new JSONObject(identityJson);
            // The discriminator is URL-safe base64 without padding or wrapping and must decode to
            // exactly 8 bytes.
            discriminator = Base64.decode(object.getString("ble_discriminator"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            setupNonce = object.getString("setup_nonce");
            if (discriminator.length != 8 || setupNonce.isEmpty()) throw new IllegalArgumentException("invalid identity");
        } catch (Exception error) {
            emit("failed", "BLE_DISCRIMINATOR_INVALID", false);
            return false;
        }

        // Tears down any earlier server, advertiser and ledgers first; stop clears the nonce but
        // not flowId, callbackObject, identityValue or statusJson.
        stop();
        flowId = newFlowId;
        currentSetupNonce = setupNonce;
        // The whole identity JSON, not only the discriminator, is what centrals read from
        // IDENTITY.
        identityValue = identityJson.getBytes(StandardCharsets.UTF_8);
        statusSequence = 0;
        statusJson = statusBody("ready", null, false);
        server = manager.openGattServer(activity, callback);
        if (server == null) {
            emit("failed", "BLE_UNSUPPORTED", false);
            return false;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Identity is read-only, status is readable and notifiable through the CCC descriptor, and
        // command accepts writes with a response.
        identityCharacteristic = new BluetoothGattCharacteristic(IDENTITY, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        statusCharacteristic = new BluetoothGattCharacteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic commandCharacteristic = new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        statusCharacteristic.addDescriptor(descriptor);
        service.addCharacteristic(identityCharacteristic);
        service.addCharacteristic(commandCharacteristic);
        service.addCharacteristic(statusCharacteristic);
        if (!server.addService(service)) {
            emit("failed", "BLE_UNSUPPORTED", false);
            stop();
            return false;
        }

        advertiser = adapter.getBluetoothLeAdvertiser();
        // The advertisement carries only the service UUID; the discriminator goes in the scan
        // response as service data.
        AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(false).addServiceUuid(new ParcelUuid(SERVICE)).build();
        // Nine bytes: a leading byte of 2 followed by the eight discriminator bytes.
        byte[] serviceData = new byte[9];
        serviceData[0] = 2;
        System.arraycopy(discriminator, 0, serviceData, 1, discriminator.length);
        AdvertiseData scanResponse = new AdvertiseData.Builder().setIncludeDeviceName(false).addServiceData(new ParcelUuid(SERVICE), serviceData).build();
        advertiseData = data;
        advertiseScanResponse = scanResponse;
        // The data is kept in fields so later windows can restart advertising without start.
        startAdvertiseWindow();
        emit("ready", null, true);
        return true;
    }

    private static synchronized void startAdvertiseWindow() {
        // The new generation ties this window to its own expiry callback.
        int generation = ++advertiseGeneration;
        advertising = true;
        // A timeout of 0 leaves advertising running with no platform limit; the window length
        // comes from the posted expiry instead.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build();
        // The advertiser field must be set; start sets it before the first call, and
        // maybeRestartAdvertising checks it before later ones.
        advertiser.startAdvertising(settings, advertiseData, advertiseScanResponse, advertiseCallback);
        scheduleAdvertiseWindow(generation);
    }

    private static void scheduleAdvertiseWindow(int generation) {
        MAIN.postDelayed(() -> expireAdvertiseWindow(generation), ADVERTISE_WINDOW_MS);
    }

    private static synchronized void expireAdvertiseWindow(int generation) {
        // A later window or stop has moved the generation on, or the session has ended, so this
        // expiry is stale.
        if (generation != advertiseGeneration || advertiser == null) return;
        // Stopping may throw once the adapter is gone; the flag is cleared either way.
        try {
            advertiser.stopAdvertising(advertiseCallback);
        } catch (Exception ignored) {
        }
        advertising = false;
        // Restarts at once when allowed, so advertising runs in back-to-back windows while no
        // central is subscribed and no request is active.
        maybeRestartAdvertising();
    }

    /**
     * Advertising is allowed only with no subscribers and with every ledger entry failed or
     * cancelled; an empty ledger passes.
     */
    private static boolean canAdvertise() {
        if (!subscribers.isEmpty()) return false;
        for (LedgerEntry entry : ledger.values()) {
            if (!replaceable(entry.state)) return false;
        }
        return true;
    }

    private static synchronized void maybeRestartAdvertising() {
        // Skips when a window is already running or when stop has cleared the advertiser or its
        // data.
        if (advertising || advertiser == null || advertiseData == null || !canAdvertise()) return;
        startAdvertiseWindow();
    }

    /**
     * Lets the app move the newest request through its states. It returns false and publishes
     * cancelled instead when a cancel arrived during activation and the app now reports completing
     * or completed.
     */
    public static synchronized boolean setState(String state, String errorCode, boolean retryable) {
        if (state == null || state.isEmpty()) return false;
        LedgerEntry entry = currentEntry();
        // A cancel flagged while activation was running turns any later completion into cancelled.
        if (entry != null && entry.cancelRequested && ("activation_completing".equals(state) || "completed".equals(state))) {
            entry.state = "cancelled";
            publishStatus("cancelled", null, false);
            maybeRestartAdvertising();
            return false;
        }
        // With an empty ledger the state is still published to STATUS but not recorded.
        if (entry != null) entry.state = state;
        publishStatus(state, errorCode, retryable);
        // Ending a request can reopen advertising, since canAdvertise needs every entry to be
        // failed or cancelled.
        if (entry != null && ("failed".equals(state) || "cancelled".equals(state))) maybeRestartAdvertising();
        return true;
    }

    public static synchronized String getSnapshot() { return statusJson; }

    /**
     * Ends the session: closes the server, stops advertising, and clears every queue, ledger and
     * owner.
     */
    public static synchronized void stop() {
        // Errors while stopping or closing are swallowed so the fields below are still reset.
        try { if (advertiser != null) advertiser.stopAdvertising(advertiseCallback); } catch (Exception ignored) {}
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        advertiser = null;
        server = null;
        identityCharacteristic = null;
        statusCharacteristic = null;
        notifications.clear();
        subscribers.clear();
        assemblers.clear();
        statusReadSnapshots.clear();
        notificationInFlight = false;
        notificationPending = null;
        notificationAttempts = 0;
        activeCentral = null;
        ledger.clear();
        cancelLedger.clear();
        currentSetupNonce = null;
        advertising = false;
        advertiseData = null;
        advertiseScanResponse = null;
        // Invalidates any expiry still posted to the handler.
        advertiseGeneration += 1;
    }

    /**
     * Accepts a provision only when the nonce matches, protocol_version is 2, and both wifi and
     * activation keys exist.
     */
    private static void handleProvision(Message message) {
        JSONObject provision;
        try {
            provision = new JSONObject(new String(message.payload, StandardCharsets.UTF_8));
        } catch (Exception error) {
            rejectProvision("BLE_FRAME_INVALID", false);
            return;
        }
        // A missing nonce reads as empty and fails the equality test.
        String nonce = provision.optString("setup_nonce", "");
        if (currentSetupNonce == null || !currentSetupNonce.equals(nonce)) {
            rejectProvision("BLE_NONCE_ROTATED", false);
            return;
        }
        if (provision.optInt("protocol_version", 0) != 2 || !provision.has("wifi") || !provision.has("activation")) {
            rejectProvision("BLE_FRAME_INVALID", false);
            return;
        }
        // The hash of the raw payload bytes identifies the request content for retransmission
        // checks.
        byte[] hash = sha256(message.payload);
        LedgerEntry existing = ledger.get(message.requestId);
        // A resent request id with the same bytes republishes its current state; different bytes
        // are a conflict.
        if (existing != null) {
            if (!Arrays.equals(existing.fingerprint, hash)) {
                rejectProvision("BLE_REQUEST_CONFLICT", false);
                return;
            }
            publishStatus(existing.state, null, false);
            return;
        }
        // A new request id is accepted only if every earlier request ended as failed or cancelled.
        for (LedgerEntry entry : ledger.values()) {
            if (!replaceable(entry.state)) {
                rejectProvision("BLE_REQUEST_NOT_REPLACEABLE", false);
                return;
            }
        }
        LedgerEntry entry = new LedgerEntry(message.requestId, hash);
        entry.state = "accepted";
        ledger.put(message.requestId, entry);
        Log.i(TAG, "provision accepted frames ledger=" + ledger.size());
        publishStatus("accepted", null, false);
        emit("accepted", null, true);
        // The raw provision JSON goes to the app inside the event details, quoted as a string.
        emitDetails("provision", null, true, "provision_json", new String(message.payload, StandardCharsets.UTF_8));
    }

    private static void rejectProvision(String code, boolean retryable) {
        Log.w(TAG, "provision rejected code=" + code);
        publishStatus("failed", code, retryable);
        emit("failed", code, retryable);
    }

    /**
     * Handles a cancel message. Its validation errors go to the app only; STATUS changes only on
     * the paths that call publishStatus.
     */
    private static void handleCancel(Message message) {
        JSONObject cancel;
        try { cancel = new JSONObject(new String(message.payload, StandardCharsets.UTF_8)); }
        catch (Exception error) { emit("failed", "BLE_FRAME_INVALID", false); return; }
        String nonce = cancel.optString("setup_nonce", "");
        // A missing target id reads as 0 and is rejected with the nonce check.
        long targetRequestId = cancel.optLong("target_request_id", 0);
        if (currentSetupNonce == null || !currentSetupNonce.equals(nonce) || targetRequestId == 0) {
            emit("failed", "BLE_FRAME_INVALID", false);
            return;
        }
        byte[] hash = sha256(message.payload);
        // Cancels are deduplicated by their own request id: the same bytes repeat the cancelled
        // event, and different bytes are a conflict.
        byte[] existingCancel = cancelLedger.get(message.requestId);
        if (existingCancel != null) {
            if (!Arrays.equals(existingCancel, hash)) {
                emit("failed", "BLE_REQUEST_CONFLICT", false);
                return;
            }
            emit("cancelled", null, true);
            return;
        }
        // Recorded before acting, so a replay of this cancel never reaches the ledger logic below.
        cancelLedger.put(message.requestId, hash);
        LedgerEntry entry = ledger.get(targetRequestId);
        // An unknown target may still be in transit, so every partial message from every device is
        // discarded.
        if (entry == null) {
            for (FrameAssembler assembler : assemblers.values()) assembler.reset();
            publishStatus("cancelled", null, false);
            emit("cancelled", null, true);
            return;
        }
        // A completed request stays completed; the cancel only republishes that state and sends
        // the app no event.
        if ("completed".equals(entry.state)) {
            publishStatus("completed", null, false);
            return;
        }
        if ("cancelled".equals(entry.state)) {
            emit("cancelled", null, true);
            return;
        }
        // A failed request is relabelled cancelled.
        if ("failed".equals(entry.state)) {
            entry.state = "cancelled";
            publishStatus("cancelled", null, false);
            emit("cancelled", null, true);
            return;
        }
        // The flag lets setState rewrite a later completion to cancelled.
        entry.cancelRequested = true;
        // During activation_completing the state is left alone; the app's next setState settles
        // it.
        if (!"activation_completing".equals(entry.state)) {
            entry.state = "cancelled";
            publishStatus("cancelled", null, false);
        }
        emitDetails("cancel", null, true, "target_request_id", Long.toString(targetRequestId));
        emit("cancelled", null, true);
    }

    private static boolean replaceable(String state) {
        return "failed".equals(state) || "cancelled".equals(state);
    }

    /**
     * Picks the entry with the highest request id, not the one inserted last.
     */
    private static LedgerEntry currentEntry() {
        LedgerEntry latest = null;
        for (LedgerEntry entry : ledger.values()) {
            if (latest == null || entry.requestId > latest.requestId) latest = entry;
        }
        return latest;
    }

    private static synchronized void publishStatus(String state, String errorCode, boolean retryable) {
        statusJson = statusBody(state, errorCode, retryable);
        enqueueStatus();
    }

    /**
     * Pre-increments the sequence: with statusSequence at 2, ("failed", "BLE_NONCE_ROTATED",
     * false) gives
     * {"protocol_version":2,"sequence":3,"state":"failed","error_code":"BLE_NONCE_ROTATED","retryable":false}.
     */
    private static String statusBody(String state, String errorCode, boolean retryable) {
        String encodedError = errorCode == null ? "null" : "\"" + errorCode + "\"";
        return "{\"protocol_version\":2,\"sequence\":" + (++statusSequence)
            + ",\"state\":\"" + state + "\",\"error_code\":" + encodedError
            + ",\"retryable\":" + retryable + "}";
    }

    /**
     * Builds one app event with identical event and state fields and empty details. It is dropped
     * silently before initialize or without a flow id.
     */
    private static void emit(String state, String errorCode, boolean retryable) {
        if (callbackObject == null || flowId == null) return;
        String encodedError = errorCode == null ? "null" : "\"" + errorCode + "\"";
        String event = "{\"flow_id\":\"" + flowId + "\",\"event_sequence\":" + (++sequence)
            + ",\"event\":\"" + state + "\",\"state\":\"" + state + "\",\"error_code\":"
            + encodedError + ",\"retryable\":" + retryable + ",\"details\":{}}";
        // Delivered on the main thread, so events arrive after the lock is released and in the
        // order they were posted.
        MAIN.post(() -> UnityBridge.send(callbackObject, "OnNativeEvent", event));
    }

    /**
     * Same as emit but with one details entry whose value is JSON-quoted.
     */
    private static void emitDetails(String state, String errorCode, boolean retryable, String key, String value) {
        if (callbackObject == null || flowId == null) return;
        String encodedError = errorCode == null ? "null" : "\"" + errorCode + "\"";
        String event = "{\"flow_id\":\"" + flowId + "\",\"event_sequence\":" + (++sequence)
            + ",\"event\":\"" + state + "\",\"state\":\"" + state + "\",\"error_code\":"
            + encodedError + ",\"retryable\":" + retryable + ",\"details\":{\"" + key + "\":"
            + JSONObject.quote(value) + "}}";
        MAIN.post(() -> UnityBridge.send(callbackObject, "OnNativeEvent", event));
    }

    /**
     * Splits the current status into 7-byte chunks and queues every chunk for each subscriber
     * before starting the send loop.
     */
    private static synchronized void enqueueStatus() {
        if (server == null || statusCharacteristic == null) return;
        byte[] status = statusJson.getBytes(StandardCharsets.UTF_8);
        int chunkBytes = 7;
        // Rounds up: an 80-byte body gives (80 + 6) / 7 = 12 chunks, eleven of 7 bytes and a last
        // of 3; an empty body still yields one chunk.
        int chunks = Math.max(1, (status.length + chunkBytes - 1) / chunkBytes);
        // Masked to 31 bits, so the id written into the frame header is never negative.
        int statusId = (int) (System.nanoTime() & 0x7fffffff);
        for (BluetoothDevice device : subscribers) {
            for (int index = 0; index < chunks; index++) {
                int start = index * chunkBytes;
                int length = Math.min(chunkBytes, status.length - start);
                // Header: version, type, first/last flags, id, index, count, payload length.
                byte[] frame = new byte[13 + length];
                frame[0] = 1;
                frame[1] = (byte) (1 << 7);
                // Bit 1 marks the first chunk and bit 2 the last; a single-chunk status carries
                // both, giving 3.
                frame[2] = (byte) ((index == 0 ? 1 : 0) | (index == chunks - 1 ? 2 : 0));
                putInt(frame, 3, statusId);
                putShort(frame, 7, index);
                putShort(frame, 9, chunks);
                putShort(frame, 11, length);
                System.arraycopy(status, start, frame, 13, length);
                notifications.add(new Notification(device, frame));
            }
        }
        drainNotifications();
    }

    /**
     * Sends only the queue head and keeps one send in flight. The next send starts from
     * onNotificationSent, from the stall watchdog, or right away when a send is refused.
     */
    private static synchronized void drainNotifications() {
        if (notificationInFlight || server == null || notifications.isEmpty()) return;
        Notification notification = notifications.peekFirst();
        // The chunk is placed in the characteristic value before the notify call.
        statusCharacteristic.setValue(notification.value);
        // The attempt count carries on only when the same chunk is being resent after a stall.
        notificationAttempts = notificationPending == notification ? notificationAttempts + 1 : 1;
        notificationInFlight = true;
        notificationPending = notification;
        // Two-second watchdog: if no completion arrives for this chunk it resends, and after three
        // attempts it drops the chunk.
        MAIN.postDelayed(() -> {
            synchronized (PB01PeripheralBridge.class) {
                if (server == null || !notificationInFlight || notificationPending != notification) return;
                // A retry keeps notificationPending, so drainNotifications counts it as the next
                // attempt at the same chunk.
                if (notificationAttempts < 3) {
                    Log.w(TAG, "notify send stalled, retrying queued=" + notifications.size());
                } else {
                    Log.w(TAG, "notify send stalled repeatedly, dropping queued=" + (notifications.size() - 1));
                    notifications.removeFirst();
                    notificationPending = null;
                }
                notificationInFlight = false;
                drainNotifications();
            }
        }, 2000);
        // A refused send drops the chunk at once with no retry.
        if (!server.notifyCharacteristicChanged(notification.device, statusCharacteristic, false)) {
            Log.w(TAG, "notify send failed queued=" + (notifications.size() - 1));
            notifications.removeFirst();
            notificationPending = null;
            notificationInFlight = false;
        }
        // After a refusal, the loop moves straight on to the next queued chunk.
        if (!notificationInFlight) {
            drainNotifications();
        }
    }

    private static byte[] sha256(byte[] value) {
        try { return MessageDigest.getInstance("SHA-256").digest(value); }
        catch (Exception error) { return new byte[0]; }
    }

    /**
     * Writes the low 16 bits big-endian.
     */
    private static void putShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    /**
     * Writes all 32 bits big-endian, high byte first.
     */
    private static void putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    /**
     * One provision request: its id and payload hash are fixed, while its state and cancel flag
     * change as the flow moves on.
     */
    private static final class LedgerEntry {
        final long requestId;
        final byte[] fingerprint;
        String state;
        boolean cancelRequested;
        LedgerEntry(long requestId, byte[] fingerprint) {
            this.requestId = requestId;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Rebuilds one message from chunk frames that carry the same 13-byte header as outgoing status
     * frames. Chunks must arrive in order, and state persists between calls until a message
     * completes or reset is called.
     */
    private static final class FrameAssembler {
        long requestId = 0;
        int chunkCount = 0;
        int next = 0;
        int bytes = 0;
        byte type = 0;
        final ArrayList<byte[]> chunks = new ArrayList<>();

        Message append(byte[] frame) throws FrameException {
            // Only the first and last flag bits may be set; any higher bit makes the frame
            // invalid.
            if (frame == null || frame.length < 13 || frame[0] != 1 || (frame[2] & 0xfc) != 0)
                throw new FrameException("BLE_FRAME_INVALID");
            // The id is read unsigned, so every 32-bit value except 0 is usable.
            long id = readInt(frame, 3) & 0xffffffffL;
            int index = readShort(frame, 7);
            int total = readShort(frame, 9);
            int size = readShort(frame, 11);
            // Flags must match position: of 3 chunks, index 0 needs bit 1, index 2 needs bit 2,
            // and index 1 needs neither.
            if (id == 0 || total < 1 || total > 1024 || index >= total || size != frame.length - 13
                || index == 0 != ((frame[2] & 1) != 0) || index == total - 1 != ((frame[2] & 2) != 0))
                throw new FrameException("BLE_FRAME_INVALID");
            // A repeated chunk is accepted only if it matches the one already stored.
            if (index < next && next > 0) {
                if (id != requestId || index >= chunks.size() || !Arrays.equals(chunks.get(index), Arrays.copyOfRange(frame, 13, frame.length)))
                    throw new FrameException("BLE_FRAME_CONFLICT");
                return null;
            }
            // The first chunk fixes the id, count and type that every later chunk must repeat.
            if (next == 0) { requestId = id; chunkCount = total; type = frame[1]; }
            if (id != requestId || total != chunkCount || frame[1] != type || index != next)
                throw new FrameException("BLE_FRAME_CONFLICT");
            // Caps the rebuilt payload at 4096 bytes across all chunks.
            if (bytes + size > 4096) throw new FrameException("BLE_PAYLOAD_TOO_LARGE");
            byte[] payload = Arrays.copyOfRange(frame, 13, frame.length);
            chunks.add(payload);
            bytes += size;
            next += 1;
            if (next != chunkCount) return null;
            byte[] assembled = new byte[bytes];
            int cursor = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, assembled, cursor, chunk.length);
                cursor += chunk.length;
            }
            Message message = new Message(type, requestId, assembled);
            // Reset clears the buffer so the next message can start at index 0.
            reset();
            return message;
        }

        void reset() { requestId = 0; chunkCount = 0; next = 0; bytes = 0; type = 0; chunks.clear(); }
        /**
         * Reads a big-endian int; the caller masks it to treat it as unsigned.
         */
        static int readInt(byte[] data, int offset) { return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff); }
        /**
         * Reads a big-endian unsigned short, from 0 to 65535.
         */
        static int readShort(byte[] data, int offset) { return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff); }
    }

    /**
     * A completed command: frame type byte, request id from the header, and the joined payload.
     */
    private static final class Message { final int type; final long requestId; final byte[] payload; Message(int type, long requestId, byte[] payload) { this.type = type; this.requestId = requestId; this.payload = payload; } }
    /**
     * Carries the error code that is published to STATUS and emitted to the app.
     */
    private static final class FrameException extends Exception { final String code; FrameException(String code) { this.code = code; } }
    /**
     * One queued STATUS chunk and the subscriber it is meant for.
     */
    private static final class Notification { final BluetoothDevice device; final byte[] value; Notification(BluetoothDevice device, byte[] value) { this.device = device; this.value = value; } }
}
