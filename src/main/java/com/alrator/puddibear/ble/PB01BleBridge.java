/*
 * Runs one Bluetooth LE setup session at a time for a host that calls these static entry points
 * and receives JSON callbacks through UnityBridge.send. A session moves from a pending readiness
 * request (PendingScan) to a Flow that scans for an advertisement carrying the expected
 * discriminator, connects, finds the identity, command and status characteristics, and enables
 * status notifications. Outgoing commands are split into small framed chunks and written one at a
 * time from a queue, while status notifications are reassembled by FrameAssembler. A native Wi-Fi
 * dialog, fed by a once-per-second tick and a broadcast receiver, collects credentials and sends
 * them with the activation data as one provisioning stream. Session state sits in static fields
 * guarded by the class lock, and timers, dialog work and callbacks run on the main looper.
 */
package com.alrator.puddibear.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/** Single-active Android setup BLE coordinator for Unity. */
public final class PB01BleBridge {
    private static final String TAG = "PB01Ble";
    /**
     * SERVICE is the service looked up after connecting and the key for the advertised service
     * data. The scan filter uses the UUID passed to startScan instead, so the two must agree for a
     * device to be both found and used.
     */
    private static final UUID SERVICE = UUID.fromString("7d2e0001-6f4b-4f31-9d65-8a8b21d0b001");
    private static final UUID IDENTITY = UUID.fromString("7d2e0002-6f4b-4f31-9d65-8a8b21d0b001");
    private static final UUID COMMAND = UUID.fromString("7d2e0003-6f4b-4f31-9d65-8a8b21d0b001");
    private static final UUID STATUS = UUID.fromString("7d2e0004-6f4b-4f31-9d65-8a8b21d0b001");
    /**
     * CCC is the standard Client Characteristic Configuration descriptor. Writing the enable value
     * to it on the status characteristic turns on notifications at the remote end.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid SERVICE_PARCEL = new ParcelUuid(SERVICE);
    /**
     * Every frame fits in ATT_VALUE bytes: a 13-byte HEADER plus at most 7 payload bytes. A
     * 100-byte payload therefore goes out as ceil(100 / 7) = 15 frames.
     */
    private static final int ATT_VALUE = 20;
    private static final int HEADER = 13;
    /**
     * Wi-Fi scan states, computed by currentWifiScanState in the order permission, location,
     * radio. Any state other than WIFI_READY shows a hint and a settings button in the dialog.
     */
    private static final int WIFI_READY = 0;
    private static final int WIFI_PERMISSION = 1;
    private static final int WIFI_LOCATION = 2;
    private static final int WIFI_DISABLED = 3;
    /**
     * Request ids for outgoing frame streams are process-wide and pre-incremented, so the first
     * stream gets 1001 and getProvisionRequestId can use 0 for "none".
     */
    private static final AtomicInteger REQUESTS = new AtomicInteger(1000);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set by initialize. Most entry points refuse to run while activity is null.
     */
    private static Activity activity;
    private static String callbackObject;
    /**
     * flow is the session once scanning has begun; pendingScan is a scan still waiting for
     * Bluetooth readiness. stopFlow clears both, so at most one session exists.
     */
    private static Flow flow;
    private static PendingScan pendingScan;
    /**
     * Keyed by the caller's request id, with at most one preparation per id because prepareScanner
     * cancels an earlier one with the same id first.
     */
    private static final Map<String, ScannerPreparation> scannerPreparations = new HashMap<>();
    /**
     * These views and selection fields belong to the Wi-Fi dialog currently shown; stopWifiScan
     * clears every one of them when that dialog closes.
     */
    private static PB01WifiDialog wifiDialog;
    private static TextView wifiScanHint;
    private static Button wifiNetworkSelector;
    private static ListPopupWindow wifiDropdown;
    private static PB01WifiDialog.NetworkAdapter wifiNetworkAdapter;
    private static TextView wifiPasswordHint;
    private static EditText wifiSsidInput;
    private static EditText wifiPasswordInput;
    private static Switch wifiManualOpenInput;
    /**
     * SSIDs of the listed rows, in display order. The adapter holds one extra row after them for
     * manual entry, so a position equal to this list's size means the manual row.
     */
    private static final List<String> wifiRowSsids = new ArrayList<>();
    /**
     * Open status by SSID, gathered across refreshes. Within one refresh an SSID counts as open
     * only if every scan result for it was open.
     */
    private static final Map<String, Boolean> wifiOpenNetworks = new HashMap<>();
    private static boolean wifiManualSelected;
    private static String wifiSelectedSsid;
    private static BroadcastReceiver wifiScanReceiver;
    /**
     * wifiScanState is the state seen at the previous tick, wifiWasForeground whether the app was
     * in the foreground then, and lastWifiScanStartAt the elapsed-realtime of the last scan
     * request, with 0 meaning none yet.
     */
    private static int wifiScanState;
    private static boolean wifiWasForeground;
    private static long lastWifiScanStartAt;
    /**
     * Reschedules itself every second while the dialog is showing and stops once the dialog is
     * gone; stopWifiScan also removes it.
     */
    private static final Runnable wifiScanTick = new Runnable() {
        @Override
        public void run() {
            if (wifiDialog == null || !wifiDialog.isShowing()) {
                return;
            }
            // In the background the tick only keeps polling. Clearing wifiWasForeground makes the
            // first tick after returning refresh the rows, because permission, location or Wi-Fi
            // may have been changed in settings meanwhile.
            if (!PB01ProvisioningServices.isForeground(activity)) {
                wifiWasForeground = false;
                MAIN.postDelayed(this, 1000L);
                return;
            }
            final int state = currentWifiScanState();
            // Rows refresh on return to the foreground or on a state change. Example: permission
            // granted while away moves the state from WIFI_PERMISSION to WIFI_READY, which both
            // refreshes and starts a scan at once.
            final boolean returned = !wifiWasForeground || state != wifiScanState;
            wifiWasForeground = true;
            if (state != wifiScanState) {
                wifiScanState = state;
                // Resetting to 0 lets a newly ready state scan immediately instead of waiting out
                // the 30-second gap.
                lastWifiScanStartAt = 0L;
            }
            if (returned) {
                refreshWifiRows();
            }
            // A scan is requested at most every 30 seconds; in between, rows come from cached
            // results and the broadcast receiver. Example: scan at 0 s, ticks at 1 to 29 s skip,
            // the tick at 30 s scans again.
            if (state == WIFI_READY
                    && (lastWifiScanStartAt == 0L || SystemClock.elapsedRealtime() - lastWifiScanStartAt >= 30_000L)) {
                lastWifiScanStartAt = SystemClock.elapsedRealtime();
                try {
                    // startScan may return false when the system refuses it; that is only logged,
                    // and the timestamp is already advanced, so the next attempt waits the full 30
                    // seconds.
                    final boolean started = wifiManager().startScan();
                    Log.i(TAG, "wifi scan tick started=" + started + " rows=" + wifiRowSsids.size());
                } catch (Exception firstException) {
                    Log.w(TAG, "wifi scan tick failed: " + firstException);
                }
            }
            MAIN.postDelayed(this, 1000L);
        }
    };

    private PB01BleBridge() {}

    /**
     * Must come before the other entry points. A later call replaces both values; the result only
     * says whether an activity was supplied.
     */
    public static synchronized boolean initialize(Activity nextActivity, String nextCallbackObject) {
        activity = nextActivity;
        callbackObject = nextCallbackObject;
        return activity != null;
    }

    /** Asks for the scanner's services and permissions; the result arrives as OnScannerPrepared. */
    public static synchronized boolean prepareScanner(String requestId) {
        // A rejected request gets no callback. An accepted one always ends in a single
        // OnScannerPrepared, within 180 seconds at most.
        if (activity == null || requestId == null || requestId.isEmpty() || requestId.length() > 128) {
            return false;
        }
        // The work runs on the main thread, the same thread that runs cancelPrepareScanner and the
        // timeout.
        MAIN.post(() -> {
            // A repeated id replaces the earlier preparation. The old one is removed here, so its
            // late result fails the identity check in finishScannerPreparation and sends nothing.
            cancelScannerPreparation(requestId);
            final ScannerPreparation preparation = new ScannerPreparation(requestId);
            scannerPreparations.put(requestId, preparation);
            // If neither the readiness callback nor a cancel arrives within 180 seconds, the
            // timeout finishes the preparation with BLE_CANCELLED.
            MAIN.postDelayed(preparation.timeout, 180_000L);
            PB01ProvisioningServices.ensure(activity, preparation,
                PB01ServiceReadiness.BLE | PB01ServiceReadiness.WIFI, error ->
                finishScannerPreparation(preparation, error));
        });
        return true;
    }

    /** Cancels a pending preparation on the main thread. */
    public static void cancelPrepareScanner(String requestId) {
        if (requestId != null) {
            MAIN.post(() -> cancelScannerPreparation(requestId));
        }
    }

    private static void cancelScannerPreparation(String requestId) {
        final ScannerPreparation preparation = scannerPreparations.remove(requestId);
        if (preparation == null) {
            return;
        }
        MAIN.removeCallbacks(preparation.timeout);
        PB01ProvisioningServices.cancel(activity, preparation);
    }

    /**
     * The reference check drops results from preparations that were cancelled, replaced or already
     * finished, so each preparation reports at most once.
     */
    private static void finishScannerPreparation(ScannerPreparation preparation, String error) {
        if (scannerPreparations.get(preparation.id) != preparation) {
            return;
        }
        scannerPreparations.remove(preparation.id);
        MAIN.removeCallbacks(preparation.timeout);
        try {
            // Builds, for example, {"request_id":"r1","success":false,"error":"BLE_CANCELLED"}; on
            // success error is JSON null.
            final String json = new JSONObject()
                .put("request_id", preparation.id)
                .put("success", error == null)
                .put("error", error == null ? JSONObject.NULL : error)
                .toString();
            UnityBridge.send(callbackObject, "OnScannerPrepared", json);
        } catch (JSONException ignored) {}
    }

    /**
     * Checks the discriminator and then the service UUID; a bad value is reported as non-retryable
     * BLE_DISCRIMINATOR_INVALID or BLE_SERVICE_INVALID. Returning true only means the scan now
     * waits for Bluetooth readiness.
     */
    public static synchronized boolean startScan(String flowId, String serviceUuidText, String discriminatorB64) {
        if (activity == null || flowId == null || flowId.isEmpty()) {
            return false;
        }
        final byte[] discriminator;
        try {
            discriminator = decodeDiscriminator(discriminatorB64);
        } catch (IllegalArgumentException invalidDiscriminator) {
            fail(flowId, "BLE_DISCRIMINATOR_INVALID", false);
            return false;
        }
        final UUID service;
        try {
            service = UUID.fromString(serviceUuidText);
        } catch (Exception invalidService) {
            fail(flowId, "BLE_SERVICE_INVALID", false);
            return false;
        }
        // Stopping before the new pending scan is stored ends the earlier flow, its Wi-Fi dialog
        // and its readiness request, which keeps a single session.
        stopFlow();
        final PendingScan pending = new PendingScan(flowId, service, discriminator);
        pendingScan = pending;
        PB01ProvisioningServices.ensure(activity, pending, PB01ServiceReadiness.BLE, error -> {
            // A later startScan or disconnect may have replaced or cleared pendingScan before
            // readiness answers. The reference check turns that stale answer into a no-op.
            synchronized (PB01BleBridge.class) {
                if (pendingScan != pending) {
                    return;
                }
                pendingScan = null;
                if (error != null) {
                    fail(flowId, error, true);
                } else {
                    startReadyScan(pending);
                }
            }
        });
        return true;
    }

    @SuppressLint("MissingPermission")
    private static void startReadyScan(PendingScan pending) {
        final String flowId = pending.flowId;
        if (!ready(flowId)) {
            return;
        }
        final BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            fail(flowId, "BLE_UNSUPPORTED", false);
            return;
        }
        final BluetoothLeScanner scanner;
        try {
            // Without the runtime permission, isEnabled and getBluetoothLeScanner can throw
            // SecurityException, which is reported as BLE_PERMISSION_DENIED.
            if (!adapter.isEnabled()) {
                fail(flowId, "BLE_POWERED_OFF", true);
                return;
            }
            scanner = adapter.getBluetoothLeScanner();
        } catch (SecurityException permission) {
            fail(flowId, "BLE_PERMISSION_DENIED", true);
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, so null counts as powered
        // off.
        if (scanner == null) {
            fail(flowId, "BLE_POWERED_OFF", true);
            return;
        }
        // The flow is stored before scanning starts because a matching result can arrive at once,
        // and its callback calls connect, which needs flow.
        final Flow current = new Flow(flowId, scanner, pending.discriminator);
        flow = current;
        final List<ScanFilter> filters = new ArrayList<>();
        // The filter only matches the advertised service UUID; the discriminator is checked for
        // each result in matchesDiscriminator.
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(pending.service)).build());
        final ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, current.scanCallback);
        } catch (SecurityException permission) {
            fail(flowId, "BLE_PERMISSION_DENIED", true);
            stopFlow();
            return;
        } catch (IllegalStateException poweredOff) {
            fail(flowId, "BLE_POWERED_OFF", true);
            stopFlow();
            return;
        }
        emit(flowId, "scanning", "scanning", null, null, true);
        // The 15-second scan timeout fires only while this flow is still current and no connection
        // attempt has set gatt; connect sets gatt, which disarms it.
        MAIN.postDelayed(() -> {
            synchronized (PB01BleBridge.class) {
                if (flow == current && current.gatt == null) {
                    // Bluetooth may have been turned off meanwhile, and then stopScan throws.
                    try { scanner.stopScan(current.scanCallback); } catch (Exception ignored) {}
                    fail(flowId, "BLE_SCAN_TIMEOUT", true);
                }
            }
        }, 15_000L);
    }

    @SuppressLint("MissingPermission")
    public static synchronized boolean connect(String flowId, String address) {
        if (!ready(flowId) || flow == null) {
            return false;
        }
        final BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(address);
        } catch (Exception invalidAddress) {
            fail(flowId, "BLE_DEVICE_INVALID", false);
            return false;
        }
        // A null handle from connectGatt is reported as a retryable connect timeout.
        final BluetoothGatt gatt = device.connectGatt(activity, false, flow.gattCallback,
            BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            fail(flowId, "BLE_CONNECT_TIMEOUT", true);
            return false;
        }
        if (flow.gatt != null) {
            // A repeated connect replaces the earlier connection, which is closed, not left open.
            flow.gatt.close();
        }
        flow.gatt = gatt;
        final Flow active = flow;
        // The timer captures the flow object, so a stopped or newer flow ignores it. Otherwise it
        // fails and stops the flow unless onConnectionStateChange has set connected.
        MAIN.postDelayed(() -> {
            synchronized (PB01BleBridge.class) {
                if (flow == active && !active.connected) {
                    fail(flowId, "BLE_CONNECT_TIMEOUT", true);
                    stopFlow();
                }
            }
        }, 15_000L);
        emit(flowId, "connecting", "connecting", address, null, true);
        return true;
    }

    public static synchronized boolean readIdentity(String flowId) {
        // A read needs discovered characteristics. enqueueRead skips it without error while a
        // write or another read is in flight.
        if (!ready(flowId) || flow == null || flow.gatt == null || flow.identity == null) {
            return false;
        }
        // The value arrives in onCharacteristicRead, which saves it as the snapshot and emits an
        // identity event.
        flow.enqueueRead(flow.identity);
        return true;
    }

    /**
     * Sends caller-supplied JSON as a PROVISION frame stream. It needs the command characteristic,
     * so service discovery must be done. The 4096-byte cap matches FrameAssembler's receive cap;
     * 4096 bytes make ceil(4096 / 7) = 586 frames.
     */
    public static synchronized boolean sendProvisioning(String flowId, String requestJson) {
        if (!ready(flowId) || flow == null || flow.command == null || requestJson == null) {
            return false;
        }
        final byte[] payload = requestJson.getBytes(StandardCharsets.UTF_8);
        if (payload.length > 4096) {
            fail(flowId, "BLE_PAYLOAD_TOO_LARGE", false);
            return false;
        }
        // enqueueFrames records this stream's request id, which getProvisionRequestId returns for
        // a later cancel.
        flow.enqueueFrames(FrameAssembler.PROVISION, payload);
        return true;
    }

    /** Collects Wi-Fi credentials in a native dialog, then sends them with the activation as one provisioning frame stream. */
    public static synchronized boolean requestWifiAndSend(
        String flowId, String purpose, String setupNonce, String activationId,
        String deviceAuthorization, String activationExpiresAt
    ) {
        // True means the request was accepted: the dialog is built later on the UI thread, and
        // nothing is sent until Connect is pressed.
        if (!ready(flowId) || flow == null || flow.command == null || purpose == null || setupNonce == null
            || activationId == null || deviceAuthorization == null || activationExpiresAt == null) {
            return false;
        }
        // Capturing the flow lets the UI code detect a flow stopped or replaced between this call
        // and the UI thread running.
        final Flow captured = flow;
        emit(flowId, "wifi_input", "awaiting_wifi", null, null, true);
        activity.runOnUiThread(() -> {
            synchronized (PB01BleBridge.class) {
                if (flow != captured) {
                    return;
                }
            }
            // Only one dialog at a time; a request made while one is showing is dropped, although
            // awaiting_wifi has already been emitted.
            if (wifiDialog != null && wifiDialog.isShowing()) {
                return;
            }
            final PB01WifiDialog dialog = new PB01WifiDialog(activity);
            wifiDialog = dialog;
            wifiScanHint = dialog.scanHint;
            wifiNetworkSelector = dialog.networkSelector;
            wifiSsidInput = dialog.ssidInput;
            wifiPasswordInput = dialog.passwordInput;
            wifiPasswordHint = dialog.passwordHint;
            wifiManualOpenInput = dialog.manualOpenInput;
            // The action button follows the current state: missing permission opens app settings,
            // disabled Wi-Fi opens Wi-Fi settings, and any other state asks for the Wi-Fi services
            // again.
            dialog.scanAction.setOnClickListener(view -> {
                final int state = currentWifiScanState();
                if (state == WIFI_PERMISSION) {
                    PB01ProvisioningServices.openAppSettings(activity);
                } else if (state == WIFI_DISABLED) {
                    PB01ProvisioningServices.openWifiSettings(activity);
                } else {
                    requestWifiServices(dialog);
                }
            });
            wifiNetworkAdapter = new PB01WifiDialog.NetworkAdapter(dialog.getContext());
            wifiDropdown = new ListPopupWindow(dialog.getContext());
            wifiDropdown.setAnchorView(wifiNetworkSelector);
            wifiDropdown.setAdapter(wifiNetworkAdapter);
            wifiDropdown.setModal(true);
            wifiDropdown.setBackgroundDrawable(PB01WifiDialog.rounded(dialog.getContext(), Color.WHITE, 16));
            // Closing the dropdown refreshes the selector label, so its open or closed look
            // follows the popup.
            wifiDropdown.setOnDismissListener(PB01BleBridge::updateWifiSelector);
            wifiNetworkSelector.setOnClickListener(view -> {
                if (wifiDropdown.isShowing()) {
                    wifiDropdown.dismiss();
                } else {
                    showWifiDropdown();
                }
            });
            // Any text change or open toggle recomputes whether a password is required and whether
            // Connect is enabled.
            final TextWatcher wifiInputChanged = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence source, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence source, int start, int count, int after) {
                    updateWifiInputState();
                }
                @Override public void afterTextChanged(Editable value) {}
            };
            wifiSsidInput.addTextChangedListener(wifiInputChanged);
            wifiPasswordInput.addTextChangedListener(wifiInputChanged);
            wifiManualOpenInput.setOnCheckedChangeListener((button, checked) -> updateWifiInputState());
            wifiDropdown.setOnItemClickListener((parent, view, position, identifier) -> {
                // Positions 0 to size-1 are listed networks and position size is the manual row;
                // anything else is ignored.
                if (position < 0 || position > wifiRowSsids.size()) {
                    return;
                }
                boolean clearPassword = true;
                if (position == wifiRowSsids.size()) {
                    // The first "other network" selection starts the typed path; re-selection keeps input.
                    clearPassword = !wifiManualSelected;
                    wifiManualSelected = true;
                    wifiSelectedSsid = null;
                    wifiSsidInput.setVisibility(View.VISIBLE);
                    wifiManualOpenInput.setVisibility(View.VISIBLE);
                    wifiSsidInput.requestFocus();
                } else {
                    final String candidateSsid = wifiRowSsids.get(position);
                    // The password is cleared when leaving manual mode or picking a different
                    // SSID. Example: with "Home" selected, picking "Home" again keeps the typed
                    // password, while picking "Office" clears it.
                    clearPassword = wifiManualSelected || !candidateSsid.equals(wifiSelectedSsid);
                    wifiManualSelected = false;
                    wifiSelectedSsid = candidateSsid;
                    // Choosing a listed network hides and empties the manual fields, so
                    // selectedWifiSsid and selectedWifiIsOpen read the list selection.
                    wifiSsidInput.setVisibility(View.GONE);
                    wifiSsidInput.setText(null);
                    wifiManualOpenInput.setVisibility(View.GONE);
                    wifiManualOpenInput.setChecked(false);
                }
                if (clearPassword) {
                    wifiPasswordInput.setText(null);
                }
                wifiDropdown.dismiss();
                updateWifiSelector();
                updateWifiInputState();
            });
            // Cancelling the dialog reports a non-retryable cancelled event; the BLE flow itself
            // stays open.
            dialog.setOnCancelListener(ignored -> emit(flowId, "cancelled", "cancelled", null,
                "BLE_CANCELLED", false));
            dialog.setOnShowListener(ignored -> {
                // FLAG_SECURE keeps the window out of screenshots and non-secure displays while
                // the password is on screen.
                dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                dialog.connectButton.setOnClickListener(view -> {
                    final String network = selectedWifiSsid();
                    final String password = wifiPasswordInput.getText().toString();
                    final boolean selectedIsOpen = selectedWifiIsOpen();
                    // Invalid input only refreshes the state, which disables the button again, and
                    // the dialog stays open.
                    if (!PB01WifiInput.canConnect(network, password, selectedIsOpen)) {
                        updateWifiInputState();
                        return;
                    }
                    try {
                        // The SSID is trimmed and the password sent as typed, with security "auto"
                        // and hidden false, next to the caller's nonce, purpose and activation
                        // fields.
                        final byte[] payload = new JSONObject()
                            .put("protocol_version", 2)
                            .put("setup_nonce", setupNonce)
                            .put("purpose", purpose)
                            .put("wifi", new JSONObject()
                                .put("ssid", network.trim())
                                .put("password", password)
                                .put("security", "auto")
                                .put("hidden", false))
                            .put("activation", new JSONObject()
                                .put("activation_id", activationId)
                                .put("device_authorization", deviceAuthorization)
                                .put("expires_at", activationExpiresAt))
                            .toString().getBytes(StandardCharsets.UTF_8);
                        // The size cap applies to the encoded JSON. An oversized payload is
                        // reported and the dialog stays open, because this returns before dismiss.
                        if (payload.length > 4096) {
                            fail(flowId, "BLE_PAYLOAD_TOO_LARGE", false);
                            return;
                        }
                        synchronized (PB01BleBridge.class) {
                            // Frames are queued only if a flow with the same id is still active;
                            // otherwise the payload is dropped, though the dialog is still
                            // dismissed.
                            if (flow != null && flow.flowId.equals(flowId)) {
                                Log.i(TAG, "provision enqueue bytes=" + payload.length
                                    + " frames=" + ((payload.length + ATT_VALUE - HEADER - 1) / (ATT_VALUE - HEADER)));
                                flow.enqueueFrames(FrameAssembler.PROVISION, payload);
                                emit(flowId, "provisioning", "provisioning", null, null, true);
                            }
                        }
                    } catch (JSONException malformed) {
                        fail(flowId, "BLE_FRAME_INVALID", false);
                    }
                    // Dismissal runs the dismiss listener, which wipes the inputs and stops Wi-Fi
                    // scanning.
                    dialog.dismiss();
                });
                updateWifiSelector();
                updateWifiInputState();
            });
            dialog.setOnDismissListener(ignored -> {
                // Only the dialog that is still current tears down the shared state, so a late
                // dismissal of an old dialog cannot close a newer one. Clearing the fields removes
                // the typed credentials from the views.
                if (wifiDialog != dialog) {
                    return;
                }
                if (wifiPasswordInput != null) {
                    wifiPasswordInput.setText("");
                }
                if (wifiSsidInput != null) {
                    wifiSsidInput.setText("");
                }
                stopWifiScan();
            });
            // The flow is checked again just before showing, since it may have stopped while the
            // dialog was built; then nothing is shown and the shared Wi-Fi state is reset.
            // Otherwise the dialog shows first, then the receiver and tick start, then Wi-Fi
            // services are requested.
            synchronized (PB01BleBridge.class) {
                if (flow != captured) {
                    stopWifiScan();
                    return;
                }
                dialog.show();
                startWifiScan();
                requestWifiServices(dialog);
            }
        });
        return true;
    }

    /**
     * Manual mode reads the typed text, which is trimmed only when sent; otherwise it is the list
     * selection, which may be null.
     */
    private static String selectedWifiSsid() {
        return wifiManualSelected ? wifiSsidInput.getText().toString() : wifiSelectedSsid;
    }

    /**
     * A listed SSID is open only if a refresh marked it open, so SSIDs never seen count as
     * secured. In manual mode the switch decides.
     */
    private static boolean selectedWifiIsOpen() {
        return wifiManualSelected
            ? wifiManualOpenInput.isChecked()
            : Boolean.TRUE.equals(wifiOpenNetworks.get(wifiSelectedSsid));
    }

    /**
     * For an open network the password field is cleared and not required. Connect is enabled only
     * when PB01WifiInput.canConnect accepts the current SSID, password and open flag.
     */
    private static void updateWifiInputState() {
        if (wifiDialog == null || wifiPasswordInput == null) {
            return;
        }
        final boolean open = selectedWifiIsOpen();
        wifiDialog.setPasswordRequired(!open);
        if (open && wifiPasswordInput.length() > 0) {
            wifiPasswordInput.setText(null);
        }
        wifiPasswordHint.setText(open ? "此网络无需密码" : "密码至少 8 位");
        wifiDialog.connectButton.setEnabled(
            PB01WifiInput.canConnect(selectedWifiSsid(), wifiPasswordInput.getText().toString(), open)
        );
    }

    /**
     * The label is the manual-entry text, the selected SSID, or a prompt when nothing is selected;
     * the second argument says whether the dropdown is open.
     */
    private static void updateWifiSelector() {
        if (wifiNetworkSelector == null) {
            return;
        }
        final String title;
        if (wifiManualSelected) {
            title = "其它网络（手动输入）";
        } else {
            title = wifiSelectedSsid == null ? "请选择 Wi-Fi" : wifiSelectedSsid;
        }
        final boolean open = wifiDropdown != null && wifiDropdown.isShowing();
        wifiDialog.setNetworkLabel(title, open);
    }

    /**
     * Width follows the selector on each show. The active row is the last row in manual mode,
     * otherwise the selected SSID's index, or -1 when it is not in the current rows, which leaves
     * no row checked.
     */
    private static void showWifiDropdown() {
        if (wifiDropdown == null || wifiNetworkAdapter == null) {
            return;
        }
        wifiDropdown.setWidth(wifiNetworkSelector.getWidth());
        final int active = wifiManualSelected
            ? wifiRowSsids.size()
            : wifiRowSsids.indexOf(wifiSelectedSsid);
        wifiNetworkAdapter.setSelectedPosition(active);
        wifiDropdown.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        wifiDropdown.show();
        final ListView list = wifiDropdown.getListView();
        // getListView is only available after show, so styling is applied again after every show.
        if (list != null) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setBackground(PB01WifiDialog.rounded(wifiDialog.getContext(), Color.WHITE, 16));
            list.setClipToOutline(true);
            list.setDivider(null);
            list.setSelector(new ColorDrawable(PB01WifiDialog.INTERACTION_HIGHLIGHT));
            // Mark only the active row as checked.
            list.clearChoices();
            if (active >= 0) {
                list.setItemChecked(active, true);
            }
        }
        updateWifiSelector();
    }

    private static void requestWifiServices(PB01WifiDialog dialog) {
        // The dialog is the request token, which lets stopWifiScan cancel it. Whatever the error,
        // the rows refresh only if this dialog is still current and showing.
        PB01ProvisioningServices.ensure(activity, dialog, PB01ServiceReadiness.WIFI, error -> {
            if (wifiDialog == dialog && dialog.isShowing()) {
                refreshWifiRows();
            }
        });
    }

    private static boolean hasWifiScanPermission() {
        return PB01ProvisioningServices.hasWifiPermission(activity);
    }

    /**
     * The order gives permission priority: missing permission is reported even when location is
     * also off. Ready needs Wi-Fi on or scan-always-available.
     */
    private static int currentWifiScanState() {
        if (!hasWifiScanPermission()) {
            return WIFI_PERMISSION;
        }
        if (!PB01ProvisioningServices.isLocationEnabled(activity)) {
            return WIFI_LOCATION;
        }
        final WifiManager manager = wifiManager();
        return manager != null && (manager.isWifiEnabled() || manager.isScanAlwaysAvailable())
            ? WIFI_READY
            : WIFI_DISABLED;
    }

    private static WifiManager wifiManager() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The receiver refreshes rows on new scan results, location mode changes and Wi-Fi state
     * changes. It is registered on the application context, not exported on API 33 and later. A
     * registration failure is only logged, and the tick still polls.
     */
    private static void startWifiScan() {
        try {
            wifiScanReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) { refreshWifiRows(); }
            };
            final IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(LocationManager.MODE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.getApplicationContext().registerReceiver(
                    wifiScanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.getApplicationContext().registerReceiver(wifiScanReceiver, filter);
            }
        } catch (Exception error) {
            Log.w(TAG, "wifi receiver register failed: " + error);
        }
        // Seeding the tick state stops the first tick, 500 ms later, from treating the current
        // state as a change; a zero start time lets that first ready tick scan immediately.
        wifiScanState = currentWifiScanState();
        wifiWasForeground = PB01ProvisioningServices.isForeground(activity);
        lastWifiScanStartAt = 0L;
        refreshWifiRows();
        // Removing first keeps a single tick chain even if this runs twice.
        MAIN.removeCallbacks(wifiScanTick);
        MAIN.postDelayed(wifiScanTick, 500L);
    }

    /**
     * Tears down everything tied to the current dialog: tick, readiness request, dropdown,
     * receiver, rows, selection and views, so the next dialog starts empty. Unregister errors are
     * ignored because registration may have failed.
     */
    private static void stopWifiScan() {
        MAIN.removeCallbacks(wifiScanTick);
        PB01ProvisioningServices.cancel(activity, wifiDialog);
        if (wifiDropdown != null) {
            wifiDropdown.dismiss();
        }
        if (wifiScanReceiver != null) {
            try { activity.getApplicationContext().unregisterReceiver(wifiScanReceiver); } catch (Exception ignored) {}
            wifiScanReceiver = null;
        }
        wifiRowSsids.clear();
        wifiOpenNetworks.clear();
        wifiSelectedSsid = null;
        wifiManualSelected = false;
        wifiScanHint = null;
        wifiScanState = WIFI_READY;
        wifiWasForeground = false;
        wifiDialog = null;
        wifiNetworkSelector = null;
        wifiDropdown = null;
        wifiNetworkAdapter = null;
        wifiPasswordHint = null;
        wifiSsidInput = null;
        wifiPasswordInput = null;
        wifiManualOpenInput = null;
    }

    @SuppressLint("MissingPermission")
    private static void refreshWifiRows() {
        if (wifiNetworkAdapter == null || !PB01ProvisioningServices.isForeground(activity)) {
            return;
        }
        final WifiManager manager = wifiManager();
        final int state = currentWifiScanState();
        final String current = state == WIFI_READY ? currentConnectedSsid(manager) : null;
        // Map preserves stable order and keeps the strongest live result for duplicate SSIDs.
        final Map<String, Integer> strongest = new LinkedHashMap<>();
        final Map<String, Boolean> openStatus = new HashMap<>();
        if (current != null) {
            // The connected network gets MAX_VALUE, so it sorts first, and its own scan results
            // skip the level comparison.
            strongest.put(current, Integer.MAX_VALUE);
        }
        if (state == WIFI_READY) {
            try {
                // On first entry the system may not have queued a new scan yet; use its valid cache,
                // then the explicit/receiver refresh loop will enrich it moments later.
                final List<ScanResult> results = manager.getScanResults();
                for (final ScanResult result : results) {
                    if (result.SSID == null || result.SSID.trim().isEmpty()) {
                        continue;
                    }
                    final boolean open = PB01WifiInput.isOpenNetwork(result.capabilities);
                    // ANDed with the earlier value: an SSID seen once open and once secured ends
                    // up secured (true && false = false).
                    openStatus.put(result.SSID, open && openStatus.getOrDefault(result.SSID, Boolean.TRUE));
                    if (result.SSID.equals(current)) {
                        continue;
                    }
                    final Integer previous = strongest.get(result.SSID);
                    // Keeps the strongest level per SSID; levels are negative dBm, so -45 beats
                    // -70.
                    if (previous == null || previous < result.level) {
                        strongest.put(result.SSID, result.level);
                    }
                }
                Log.i(TAG, "wifi rows=" + strongest.size() + " cached=" + results.size()
                    + " hasCurrent=" + (current != null)
                    + " permission=" + hasWifiScanPermission()
                    + " location=" + PB01ProvisioningServices.isLocationEnabled(activity));
            } catch (Exception error) {
                Log.w(TAG, "wifi scan results unavailable: " + error);
            }
        }
        // putAll keeps entries from earlier refreshes for SSIDs no longer seen.
        wifiOpenNetworks.putAll(openStatus);

        final List<String[]> rows = new ArrayList<>(strongest.size());
        for (final Map.Entry<String, Integer> entry : strongest.entrySet()) {
            rows.add(new String[]{entry.getKey(), String.valueOf(entry.getValue())});
        }
        // Sorts by level, strongest first. List.sort is stable, so equal levels keep first-seen
        // order. Example: current (MAX), A at -40 and B at -70 list as current, A, B.
        rows.sort((left, right) -> Integer.compare(Integer.parseInt(right[1]), Integer.parseInt(left[1])));

        // wifiRowSsids holds bare SSIDs, while the display list marks the current network with a
        // suffix and ends with the manual row, matching the item-click positions.
        wifiRowSsids.clear();
        final List<String> display = new ArrayList<>();
        for (final String[] row : rows) {
            wifiRowSsids.add(row[0]);
            display.add(row[0].equals(current) ? row[0] + "（当前网络）" : row[0]);
        }
        display.add("其它网络（手动输入）…");
        // Change notifications are held during clear and addAll, so the list redraws once.
        wifiNetworkAdapter.setNotifyOnChange(false);
        wifiNetworkAdapter.clear();
        wifiNetworkAdapter.addAll(display);
        wifiNetworkAdapter.notifyDataSetChanged();
        // A blocked state shows its hint plus the manual-entry note and reveals the action button.
        // Otherwise the text depends on whether rows exist and whether the connected network is
        // selected, and the button is hidden.
        if (wifiScanHint != null) {
            String hint = null;
            if (state == WIFI_PERMISSION) {
                hint = "需要允许精确位置权限，才能显示附近的 Wi-Fi。";
            } else if (state == WIFI_LOCATION) {
                hint = "手机定位服务未开启，暂时无法查找附近的 Wi-Fi。";
            } else if (state == WIFI_DISABLED) {
                hint = "Wi-Fi 扫描不可用，请检查手机的 Wi-Fi 开关。";
            }
            wifiScanHint.setText(hint != null
                ? hint + "也可手动添加网络。"
                : wifiRowSsids.isEmpty()
                    ? "未找到网络？展开列表可手动添加。"
                    : (!wifiManualSelected && current != null && current.equals(wifiSelectedSsid))
                        ? "已选择手机当前连接的网络"
                        : "点击网络名称可切换 Wi-Fi");
            wifiDialog.scanAction.setVisibility(hint == null ? View.GONE : View.VISIBLE);
            wifiDialog.scanAction.setText(
                state == WIFI_PERMISSION ? "检查应用权限" : state == WIFI_LOCATION ? "开启定位服务" : "打开 Wi-Fi 设置");
        }
        // On first render, default to Android's current SSID rather than an arbitrary scan row.
        if (!wifiManualSelected && wifiSelectedSsid == null && current != null) {
            wifiSelectedSsid = current;
        }
        updateWifiSelector();
        updateWifiInputState();
        // An open dropdown is shown again so it reflects the new rows and checked position.
        if (wifiDropdown.isShowing()) {
            showWifiDropdown();
        }
    }

    /**
     * Empty and angle-bracketed values mean no usable SSID and give null; a quoted value is
     * unwrapped, so "\"Home\"" becomes Home. Errors are logged and also give null.
     */
    private static String currentConnectedSsid(WifiManager manager) {
        try {
            final String value = manager.getConnectionInfo().getSSID();
            if (value == null || value.isEmpty() || value.startsWith("<")) {
                return null;
            }
            return value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2
                ? value.substring(1, value.length() - 1)
                : value;
        } catch (Exception error) {
            Log.w(TAG, "wifi connection info unavailable: " + error);
            return null;
        }
    }

    /**
     * Sends a CANCEL frame stream aimed at an earlier request, such as the id from
     * getProvisionRequestId. An empty nonce or a non-positive target is reported as
     * BLE_FRAME_INVALID, and an empty reason becomes "user_cancelled".
     */
    public static synchronized boolean cancel(String flowId, String setupNonce, int targetRequestId, String reason) {
        if (!ready(flowId) || flow == null || flow.command == null) {
            return false;
        }
        if (setupNonce == null || setupNonce.isEmpty() || targetRequestId <= 0) {
            fail(flowId, "BLE_FRAME_INVALID", false);
            return false;
        }
        final String payload;
        try {
            payload = new JSONObject()
                .put("protocol_version", 2)
                .put("setup_nonce", setupNonce)
                .put("target_request_id", targetRequestId)
                .put("reason", reason == null || reason.isEmpty() ? "user_cancelled" : reason)
                .toString();
        } catch (JSONException impossible) {
            return false;
        }
        flow.enqueueFrames(FrameAssembler.CANCEL, payload.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Always returns true. Ids that match neither the active flow nor the pending scan leave the
     * state alone.
     */
    public static synchronized boolean disconnect(String flowId) {
        if ((flow != null && flow.flowId.equals(flowId))
            || (pendingScan != null && pendingScan.flowId.equals(flowId))) {
            stopFlow();
        }
        return true;
    }

    /**
     * Latest identity read or assembled status JSON, or "" when there is none or the id does not
     * match.
     */
    public static synchronized String getSnapshot(String flowId) {
        return flow != null && flow.flowId.equals(flowId) && flow.snapshot != null ? flow.snapshot : "";
    }

    /**
     * 0 when the id does not match or no provision stream has been sent yet.
     */
    public static synchronized int getProvisionRequestId(String flowId) {
        return flow != null && flow.flowId.equals(flowId) ? flow.lastProvisionRequestId : 0;
    }

    /**
     * Every entry point that takes an id passes through here. A missing activity, an empty id or
     * missing Bluetooth permission all emit BLE_PERMISSION_DENIED; for a null id emit sends
     * nothing.
     */
    private static boolean ready(String flowId) {
        if (activity == null || flowId == null || flowId.isEmpty() || !hasBluetoothPermission(activity)) {
            fail(flowId, "BLE_PERMISSION_DENIED", false);
            return false;
        }
        return true;
    }

    private static boolean hasBluetoothPermission(Context context) {
        return PB01ProvisioningServices.hasBlePermission(context);
    }

    public static synchronized boolean hasBlePermissions() {
        return activity != null && hasBluetoothPermission(activity);
    }

    /**
     * The object itself identifies a preparation: it is the token for ensure and cancel, and
     * finishScannerPreparation compares it by reference. Its timeout cancels the service request
     * and then reports BLE_CANCELLED.
     */
    private final static class ScannerPreparation {
        final String id;
        final Runnable timeout;

        ScannerPreparation(String id) {
            this.id = id;
            this.timeout = () -> {
                PB01ProvisioningServices.cancel(activity, this);
                finishScannerPreparation(this, "BLE_CANCELLED");
            };
        }
    }

    /**
     * URL-safe Base64 without padding must decode to exactly 8 bytes (11 characters). Bad input
     * makes Base64.decode throw IllegalArgumentException, which startScan reports as
     * BLE_DISCRIMINATOR_INVALID, the same as a wrong length.
     */
    private static byte[] decodeDiscriminator(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing discriminator");
        }
        final byte[] bytes = Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        if (bytes.length != 8) {
            throw new IllegalArgumentException("invalid discriminator");
        }
        return bytes;
    }

    /**
     * Only service data under SERVICE counts: exactly 9 bytes, a leading 2, then 8 bytes equal to
     * the expected discriminator. MessageDigest.isEqual takes the same time wherever the bytes
     * differ.
     */
    private static boolean matchesDiscriminator(android.bluetooth.le.ScanResult result, byte[] expected) {
        if (result == null || result.getScanRecord() == null) {
            return false;
        }
        final byte[] data = result.getScanRecord().getServiceData(SERVICE_PARCEL);
        return data != null && data.length == 9 && data[0] == 2
            && MessageDigest.isEqual(Arrays.copyOfRange(data, 1, 9), expected);
    }

    /**
     * Also serves as the token passed to ensure and cancel for the readiness request.
     */
    private final static class PendingScan {
        final String flowId;
        final UUID service;
        final byte[] discriminator;

        PendingScan(String flowId, UUID service, byte[] discriminator) {
            this.flowId = flowId;
            this.service = service;
            this.discriminator = discriminator;
        }
    }

    /**
     * Every caller holds the class lock. The order is: cancel the pending readiness request,
     * dismiss the Wi-Fi dialog later on the main thread, stop the scan, close GATT, then clear
     * flow, which also turns pending timers for the old flow into no-ops.
     */
    private static void stopFlow() {
        final PendingScan pending = pendingScan;
        pendingScan = null;
        if (pending != null) {
            PB01ProvisioningServices.cancel(activity, pending);
        }
        final PB01WifiDialog dialog = wifiDialog;
        if (dialog != null) {
            // Dismiss on the main thread; this may run from Bluetooth callbacks.
            MAIN.post(() -> {
                // The check stops a dialog opened after this call from being dismissed.
                if (wifiDialog == dialog) {
                    dialog.dismiss();
                }
            });
        }
        final Flow current = flow;
        if (current == null) {
            return;
        }
        try { if (current.scanner != null) current.scanner.stopScan(current.scanCallback); } catch (Exception ignored) {}
        try { if (current.gatt != null) current.gatt.close(); } catch (Exception ignored) {}
        flow = null;
    }

    /**
     * A failure is only an event in state "failed"; callers that must end the session call
     * stopFlow themselves.
     */
    private static void fail(String flowId, String code, boolean retryable) {
        emit(flowId, "failed", "failed", null, code, retryable);
    }

    /**
     * Produces, for example,
     * {"flow_id":"f1","event_sequence":3,"event":"connecting","state":"connecting","error_code":null,"retryable":true,"details":{...}}.
     * The sequence comes from the active flow's counter when the id matches, otherwise 1, as for
     * failures before a flow exists. Delivery is posted to the main thread.
     */
    private static void emit(String flowId, String event, String state, String peripheralRef,
        String errorCode, boolean retryable) {
        if (flowId == null) {
            return;
        }
        final long sequence = flow != null && flowId.equals(flow.flowId)
            ? flow.sequence.incrementAndGet() : 1L;
        try {
            final JSONObject details = new JSONObject();
            if (peripheralRef != null) details.put("peripheral_ref", peripheralRef);
            final String json = new JSONObject()
                .put("flow_id", flowId)
                .put("event_sequence", sequence)
                .put("event", event)
                .put("state", state)
                .put("error_code", errorCode == null ? JSONObject.NULL : errorCode)
                .put("retryable", retryable)
                .put("details", details)
                .toString();
            MAIN.post(() -> UnityBridge.send(callbackObject, "OnNativeEvent", json));
        } catch (JSONException ignored) {}
    }

    /**
     * One connection session: scanner, GATT handle, discovered characteristics, outgoing write
     * queue, status reassembly and last snapshot. writing marks the single GATT operation in
     * flight, and writeGeneration tells write timers apart.
     */
    private final static class Flow {
        final String flowId;
        final BluetoothLeScanner scanner;
        final byte[] discriminator;
        final AtomicInteger sequence = new AtomicInteger();
        final ArrayDeque<Write> writes = new ArrayDeque<>();
        final FrameAssembler statusAssembler = new FrameAssembler();
        /**
         * Volatile because the GATT callback sets it and the connect timeout reads it on the main
         * thread.
         */
        volatile boolean connected;
        BluetoothGatt gatt;
        BluetoothGattCharacteristic identity;
        BluetoothGattCharacteristic command;
        BluetoothGattCharacteristic status;
        String snapshot;
        boolean writing;
        int writeGeneration;
        int lastProvisionRequestId;

        Flow(String flowId, BluetoothLeScanner scanner, byte[] discriminator) {
            this.flowId = flowId;
            this.scanner = scanner;
            this.discriminator = discriminator;
        }

        /**
         * On a matching advertisement with a device address, scanning stops and the device is
         * connected; all other results are ignored.
         */
        final ScanCallback scanCallback = new ScanCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                if (!matchesDiscriminator(result, discriminator)) {
                    return;
                }
                final BluetoothDevice device = result.getDevice();
                final String address = device == null ? "" : device.getAddress();
                if (address.isEmpty()) {
                    return;
                }
                try { scanner.stopScan(this); } catch (Exception ignored) {}
                emit(flowId, "discovered", "discovered", address, null, true);
                connect(flowId, address);
            }

            @Override
            public void onScanFailed(int errorCode) {
                fail(flowId, "BLE_DEVICE_NOT_FOUND", true);
            }
        };

        final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onConnectionStateChange(BluetoothGatt nextGatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    emit(flowId, "connected", "connected", nextGatt.getDevice().getAddress(), null, true);
                    nextGatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connected = false;
                    fail(flowId, "BLE_DISCONNECTED", true);
                }
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onServicesDiscovered(BluetoothGatt nextGatt, int gattStatus) {
                final BluetoothGattService service = nextGatt.getService(SERVICE);
                if (service == null) {
                    fail(flowId, "BLE_SERVICE_NOT_FOUND", false);
                    return;
                }
                identity = service.getCharacteristic(IDENTITY);
                command = service.getCharacteristic(COMMAND);
                status = service.getCharacteristic(STATUS);
                if (identity == null || command == null || status == null) {
                    fail(flowId, "BLE_SERVICE_NOT_FOUND", false);
                    return;
                }
                // This enables notifications only locally; the remote side also needs the CCC
                // write below.
                nextGatt.setCharacteristicNotification(status, true);
                final BluetoothGattDescriptor descriptor = status.getDescriptor(CCC);
                if (descriptor == null) {
                    emit(flowId, "ready", "ready", nextGatt.getDevice().getAddress(), null, true);
                    return;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!nextGatt.writeDescriptor(descriptor)) {
                    fail(flowId, "BLE_NOTIFICATION_SETUP_FAILED", true);
                }
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onDescriptorWrite(BluetoothGatt nextGatt, BluetoothGattDescriptor descriptor, int status) {
                // Writes to other descriptors are ignored.
                if (!descriptor.getUuid().equals(CCC)) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(flowId, "BLE_NOTIFICATION_SETUP_FAILED", true);
                } else {
                    emit(flowId, "ready", "ready", nextGatt.getDevice().getAddress(), null, true);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt nextGatt, BluetoothGattCharacteristic characteristic, int status) {
                // A finished read frees the shared operation slot and drains queued writes. The
                // identity value is decoded as UTF-8, with a missing value treated as empty,
                // stored as the snapshot and emitted.
                synchronized (PB01BleBridge.class) {
                    if (characteristic.getUuid().equals(IDENTITY)) {
                        final byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
                        final String json = new String(value, StandardCharsets.UTF_8);
                        snapshot = json;
                        emitIdentity(flowId, json);
                    }
                    writing = false;
                    drain();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt nextGatt, BluetoothGattCharacteristic characteristic) {
                // Status notifications pass through FrameAssembler, and only a complete stream
                // produces a status event. An invalid or conflicting frame resets the assembler
                // and reports its code as non-retryable.
                if (!characteristic.getUuid().equals(STATUS)) {
                    return;
                }
                try {
                    final byte[] assembled = statusAssembler.append(characteristic.getValue());
                    if (assembled != null) {
                        final String json = new String(assembled, StandardCharsets.UTF_8);
                        snapshot = json;
                        emitStatus(flowId, json);
                    }
                } catch (FrameException error) {
                    statusAssembler.reset();
                    fail(flowId, error.code, false);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt nextGatt, BluetoothGattCharacteristic characteristic, int status) {
                // The queue and the flag are shared with Unity's calls, so they change under the
                // same lock.
                synchronized (PB01BleBridge.class) {
                    writing = false;
                    // A failed write ends the session: the failure is reported and the flow
                    // stopped.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail(flowId, "BLE_WRITE_TIMEOUT", true);
                        stopFlow();
                        return;
                    }
                    drain();
                }
            }
        };

        @SuppressLint("MissingPermission")
        void enqueueRead(BluetoothGattCharacteristic characteristic) {
            // With no GATT handle or a busy slot, the read is skipped silently. If the read cannot
            // start, the slot is freed and BLE_READ_FAILED is reported.
            if (gatt == null || writing) {
                return;
            }
            // The read takes the single GATT operation slot, so writes queue behind it until
            // onCharacteristicRead. The new generation disarms a timer left by an earlier write.
            writing = true;
            ++writeGeneration;
            if (!gatt.readCharacteristic(characteristic)) {
                writing = false;
                fail(flowId, "BLE_READ_FAILED", true);
            }
        }

        /**
         * Splits the payload into 7-byte chunks, each behind a 13-byte big-endian header: version
         * 1, type, flags (1 = first, 2 = last), request id, index, count and chunk length.
         * Example: 15 bytes make 3 frames of 7, 7 and 1 bytes with flags 1, 0 and 2. All frames of
         * one call share a request id.
         */
        void enqueueFrames(byte type, byte[] payload) {
            final int chunkSize = ATT_VALUE - HEADER;
            // max(1, ...) still sends one frame for an empty payload, with length 0 and flags 3.
            final int count = Math.max(1, (payload.length + chunkSize - 1) / chunkSize);
            final int requestId = REQUESTS.incrementAndGet();
            if (type == FrameAssembler.PROVISION) {
                lastProvisionRequestId = requestId;
            }
            for (int i = 0; i < count; i++) {
                final int offset = i * chunkSize;
                final int length = Math.min(chunkSize, payload.length - offset);
                final byte[] frame = new byte[HEADER + length];
                frame[0] = 1;
                frame[1] = type;
                frame[2] = (byte) ((i == 0 ? 1 : 0) | (i == count - 1 ? 2 : 0));
                putInt(frame, 3, requestId);
                putShort(frame, 7, i);
                putShort(frame, 9, count);
                putShort(frame, 11, length);
                System.arraycopy(payload, offset, frame, HEADER, length);
                writes.add(new Write(frame));
            }
            drain();
        }

        @SuppressLint("MissingPermission")
        void drain() {
            if (gatt == null || command == null || writing || writes.isEmpty()) {
                return;
            }
            final Write write = writes.removeFirst();
            writing = true;
            command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            command.setValue(write.bytes);
            if (!gatt.writeCharacteristic(command)) {
                writing = false;
                fail(flowId, "BLE_WRITE_TIMEOUT", true);
                return;
            }
            final int generation = ++writeGeneration;
            MAIN.postDelayed(() -> {
                synchronized (PB01BleBridge.class) {
                    if (flow == null || !flow.flowId.equals(flowId) || !writing || writeGeneration != generation) {
                        return;
                    }
                    fail(flowId, "BLE_WRITE_TIMEOUT", true);
                    stopFlow();
                }
            }, 10_000L);
        }
    }

    /**
     * One queued command frame.
     */
    private final static class Write {
        final byte[] bytes;
        Write(byte[] bytes) { this.bytes = bytes; }
    }

    /**
     * Reassembles one incoming stream at a time using the header layout of enqueueFrames. The
     * fields hold the stream's request id, count and type, the next expected index, the running
     * byte total and the chunks so far.
     */
    private final static class FrameAssembler {
        static final byte PROVISION = 1;
        static final byte CANCEL = 2;

        private int requestId;
        private int chunkCount;
        private int next;
        private int bytes;
        private byte type;
        private final ArrayList<byte[]> chunks = new ArrayList<>();

        byte[] append(byte[] value) throws FrameException {
            // The frame must be at least header length, with version 1 and only flag bits 0 and 1
            // set.
            if (value == null || value.length < HEADER || value[0] != 1 || (value[2] & 0xFC) != 0) {
                throw new FrameException("BLE_FRAME_INVALID");
            }
            final int incomingRequestId = readInt(value, 3);
            final int index = readShort(value, 7);
            final int count = readShort(value, 9);
            final int length = readShort(value, 11);
            // Requires a nonzero id, a count from 1 to 1024, an index below the count, and a
            // length equal to the bytes after the header.
            if (incomingRequestId == 0 || count < 1 || count > 1024 || index >= count || length != value.length - HEADER) {
                throw new FrameException("BLE_FRAME_INVALID");
            }
            final boolean first = index == 0;
            final boolean last = index == count - 1;
            // The flags must agree with the index: the first bit exactly when the index is 0, the
            // last bit exactly when it is count-1; a one-frame stream has flags 3.
            if (first != ((value[2] & 1) != 0) || last != ((value[2] & 2) != 0)) {
                throw new FrameException("BLE_FRAME_INVALID");
            }
            final byte[] chunk = Arrays.copyOfRange(value, HEADER, value.length);
            // A repeat of an earlier chunk is tolerated when it has the same request id and
            // identical bytes, and returns null without advancing. Example: after chunks 0 and 1,
            // a repeat of 0 is ignored, while a differing one is BLE_FRAME_CONFLICT.
            if (next > 0 && index < next) {
                if (incomingRequestId != requestId || index >= chunks.size() || !Arrays.equals(chunks.get(index), chunk)) {
                    throw new FrameException("BLE_FRAME_CONFLICT");
                }
                return null;
            }
            // The first frame fixes the id, count and type; later frames must match and come in
            // order, so receiving 0 and then 2 is a conflict. A new stream can begin only after
            // completion or reset.
            if (next == 0) {
                requestId = incomingRequestId;
                chunkCount = count;
                type = value[1];
            }
            if (incomingRequestId != requestId || count != chunkCount || value[1] != type || index != next) {
                throw new FrameException("BLE_FRAME_CONFLICT");
            }
            bytes += chunk.length;
            // The 4096-byte cap is checked on the running total, so an oversized stream fails
            // before its chunk is stored.
            if (bytes > 4096) {
                throw new FrameException("BLE_PAYLOAD_TOO_LARGE");
            }
            chunks.add(chunk);
            next += 1;
            if (next != chunkCount) {
                return null;
            }
            // Concatenates the chunks and resets, so the next stream starts again at index 0.
            final byte[] assembled = new byte[bytes];
            int offset = 0;
            for (final byte[] part : chunks) {
                System.arraycopy(part, 0, assembled, offset, part.length);
                offset += part.length;
            }
            reset();
            return assembled;
        }

        void reset() {
            requestId = 0;
            chunkCount = 0;
            next = 0;
            bytes = 0;
            type = 0;
            chunks.clear();
        }
    }

    private final static class FrameException extends Exception {
        final String code;
        FrameException(String code) { this.code = code; }
    }

    /**
     * Writes the low 16 bits big-endian; 586 becomes 0x02, 0x4A.
     */
    private static void putShort(byte[] output, int offset, int value) {
        output[offset] = (byte) (value >> 8);
        output[offset + 1] = (byte) value;
    }

    /**
     * Writes big-endian; 1001 becomes 00 00 03 E9.
     */
    private static void putInt(byte[] output, int offset, int value) {
        output[offset] = (byte) (value >> 24);
        output[offset + 1] = (byte) (value >> 16);
        output[offset + 2] = (byte) (value >> 8);
        output[offset + 3] = (byte) value;
    }

    /**
     * Reads an unsigned big-endian value from 0 to 65535.
     */
    private static int readShort(byte[] value, int offset) {
        return ((value[offset] & 0xFF) << 8) | (value[offset + 1] & 0xFF);
    }

    /**
     * The result is signed, so an id with the top bit set is negative but still nonzero and
     * accepted.
     */
    private static int readInt(byte[] value, int offset) {
        return ((value[offset] & 0xFF) << 24)
            | ((value[offset + 1] & 0xFF) << 16)
            | ((value[offset + 2] & 0xFF) << 8)
            | (value[offset + 3] & 0xFF);
    }

    private static void emitIdentity(String flowId, String identityJson) {
        emitDetails(flowId, "identity", "identity_ready", "identity_json", identityJson);
    }

    private static void emitStatus(String flowId, String snapshotJson) {
        emitDetails(flowId, "status", "ready", "snapshot_json", snapshotJson);
    }

    /**
     * Like emit but with one named detail, no error_code field and retryable always true. The
     * sequence comes from whichever flow is active, or 1 when there is none.
     */
    private static void emitDetails(String flowId, String event, String state,
        String detailName, String detailValue) {
        try {
            final String json = new JSONObject()
                .put("flow_id", flowId)
                .put("event_sequence", flow == null ? 1 : flow.sequence.incrementAndGet())
                .put("event", event)
                .put("state", state)
                .put("retryable", true)
                .put("details", new JSONObject().put(detailName, detailValue))
                .toString();
            MAIN.post(() -> UnityBridge.send(callbackObject, "OnNativeEvent", json));
        } catch (JSONException ignored) {}
    }
}
