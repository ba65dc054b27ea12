/*
 * Exposes Bluetooth audio (A2DP) control to a settings bridge: reading state, scanning, pairing,
 * connecting, disconnecting, forgetting devices and switching audio on or off, with results sent
 * through owner.emit under "bluetooth". The public methods are synchronized on the instance.
 * ensureReader registers a broadcast receiver and asks for the A2DP profile proxy. Long-running
 * actions are recorded by begin as one pending operation with a main-looper timeout, and
 * onBroadcast finishes them through clearPending, followed by terminalError on failure. The on/off
 * policy is delegated to DeviceAudioPolicyCoordinator through a Port backed by SharedPreferences
 * and reflective A2DP connection-policy calls. snapshot builds the JSON state that requests return
 * and events carry.
 */
package com.alrator.puddibear.settings;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceBluetoothAudio implements DeviceSettingsBridge.Module {
    /**
     * Matched case-insensitively against each of a device's service UUIDs in isAudio, as the
     * fallback when the device's major class is not AUDIO_VIDEO.
     */
    private static final String AUDIO_UUID = "0000110b-0000-1000-8000-00805f9b34fb";
    /**
     * Preference key for the stored on/off choice; Port.choice and onBroadcast read it with a
     * default of -1, and onBroadcast treats 0 as audio being kept off.
     */
    private static final String CHOICE = "choice";
    /**
     * Action labels stored in pendingAction and operationAction and reported by snapshot; SCAN is
     * also the operation name that request accepts.
     */
    private static final String DISABLING = "disabling";
    private static final String FORGETTING = "forgetting";
    private static final String PAIRING = "pairing";
    private static final String CONNECTING = "connecting";
    private static final String DISCONNECTING = "disconnecting";
    private static final String SCAN = "scan";
    /**
     * Milliseconds; used both for the elapsedRealtime deadline and for the postDelayed timeout, so
     * the two expire together.
     */
    private static final long TIMEOUT = 45_000;

    private final DeviceSettingsBridge owner;
    private final BluetoothAdapter adapter;
    private final SharedPreferences preferences;
    private final DeviceAudioPolicyCoordinator audioPolicy;
    /**
     * Timeout runnables run on the main thread and take the instance lock before touching
     * operation state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Audio devices reported by ACTION_FOUND, keyed by address in arrival order; cleared when a
     * scan starts, and also lets request accept an unbonded address that was seen in a scan.
     */
    private final Map<String, BluetoothDevice> discovered = new LinkedHashMap<>();

    /**
     * A2DP proxy; null until onServiceConnected, and null again after the service disconnects or
     * close runs.
     */
    private BluetoothA2dp profile;
    private boolean registered;
    /**
     * True once getProfileProxy has accepted a request, so ensureReader and the adapter-state
     * broadcast do not bind a second time while waiting.
     */
    private boolean requestedProfile;
    private boolean closed;
    private boolean scanning;
    /**
     * Last coordinator error code; kept until a later policy action succeeds and reported by
     * snapshot, where a non-empty value makes enabledKnown false.
     */
    private String policyError = "";
    /**
     * An empty pendingAction means idle; while it is set, request rejects every operation except
     * read, restore and pairing resolution with busy.
     */
    private String pendingAction = "";
    private String pendingTarget = "";
    private long pendingId;
    /**
     * The operation* fields describe the latest operation and survive clearPending, so snapshot
     * can still report its id, action, target and final state.
     */
    private long operationId;
    private String operationAction = "";
    private String operationTarget = "";
    private String operationState = "";
    private String operationError = "";
    private long operationDeadline;
    /**
     * Incremented by begin, clearPending and close; a timeout runnable fires only if the value it
     * captured still matches.
     */
    private long operationGeneration;
    private Runnable timeout;
    private final DeviceBluetoothPairingRequest pairing =
            new DeviceBluetoothPairingRequest();

    /**
     * The default adapter can be null on hardware without Bluetooth; ensureReader rejects requests
     * in that case.
     */
    DeviceBluetoothAudio(DeviceSettingsBridge owner) {
        this.owner = owner;
        adapter = BluetoothAdapter.getDefaultAdapter();
        preferences = owner.activity.getSharedPreferences(
                "pb_bluetooth_audio",
                Context.MODE_PRIVATE);
        // Port through which the coordinator reads and writes stored values and the live
        // per-device connection policy.
        audioPolicy = new DeviceAudioPolicyCoordinator(
                new DeviceAudioPolicyCoordinator.Port() {
                    @Override public int choice() {
                        return preferences.getInt(CHOICE, -1);
                    }

                    // Each stored key "original.<address>" becomes an entry keyed by <address>,
                    // with the prefix stripped and the int value kept.
                    @Override public Map<String, Integer> originals() {
                        Map<String, Integer> result = new HashMap<>();
                        for (String key : preferences.getAll().keySet()) {
                            if (key.startsWith("original.")) {
                                result.put(
                                        key.substring("original.".length()),
                                        preferences.getInt(key, 0));
                            }
                        }
                        return result;
                    }

                    // Writes the choice and replaces every "original." key with the given map in
                    // one editor; the synchronous commit result tells the coordinator whether the
                    // write landed.
                    @Override public boolean persist(
                            int choice,
                            Map<String, Integer> values) {
                        SharedPreferences.Editor editor =
                                preferences.edit().putInt(CHOICE, choice);
                        for (String key : preferences.getAll().keySet()) {
                            if (key.startsWith("original.")) {
                                editor.remove(key);
                            }
                        }
                        for (Map.Entry<String, Integer> entry :
                                values.entrySet()) {
                            editor.putInt("original." + entry.getKey(),
                                    entry.getValue());
                        }
                        return editor.commit();
                    }

                    // Lists the policy of bonded devices, skipping only those that are neither
                    // audio devices nor in any non-disconnected state on the profile.
                    @Override
                    public Map<String, Integer> bondedPolicies()
                            throws Exception {
                        requireManagement();
                        Map<String, Integer> result =
                                new HashMap<>();
                        for (BluetoothDevice device :
                                adapter.getBondedDevices()) {
                            if (!isAudio(device) &&
                                    profile.getConnectionState(device) ==
                                    BluetoothProfile.STATE_DISCONNECTED) {
                                continue;
                            }
                            result.put(device.getAddress(),
                                    policy(device.getAddress()));
                        }
                        return result;
                    }

                    @Override public int policy(String address)
                            throws Exception {
                        return DeviceBluetoothAudio.this.policy(
                                adapter.getRemoteDevice(address));
                    }

                    // Reads the proxy directly without requireManagement, so it depends on the
                    // coordinator calling it only while the profile is present.
                    @Override public int connectionState(String address) {
                        return profile.getConnectionState(
                                adapter.getRemoteDevice(address));
                    }

                    @Override public void setPolicy(
                            String address,
                            int value) throws Exception {
                        DeviceBluetoothAudio.this.setPolicy(
                                adapter.getRemoteDevice(address), value);
                    }

                    // Anything other than Boolean.TRUE from the reflective call, including null,
                    // counts as a failed disconnect.
                    @Override public void disconnect(String address)
                            throws Exception {
                        if (!Boolean.TRUE.equals(
                                DeviceBluetoothAudio.this.invoke(
                                        "disconnect",
                                        adapter.getRemoteDevice(address)))) {
                            throw new DeviceSettingsBridge.Failure(
                                    "disconnect_failed");
                        }
                    }
                });
    }

    private final BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
        // A proxy arriving after close is released at once; otherwise it is stored and the saved
        // preference is reapplied outside the lock.
        @Override public void onServiceConnected(int id, BluetoothProfile proxy) {
            synchronized (DeviceBluetoothAudio.this) {
                if (closed) {
                    adapter.closeProfileProxy(id, proxy);
                    return;
                }
                profile = (BluetoothA2dp) proxy;
            }
            restorePreference();
        }

        // Clearing requestedProfile lets ensureReader or a later adapter-state broadcast request
        // the proxy again; any pending operation is then failed with profile_unavailable.
        @Override public void onServiceDisconnected(int id) {
            synchronized (DeviceBluetoothAudio.this) {
                profile = null;
                requestedProfile = false;
            }
            publishFailure("profile_unavailable");
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Aborting is only meaningful for ordered broadcasts, and onBroadcast returns true
            // only when the pairing helper asks to take over the pairing prompt.
            if (onBroadcast(intent, isOrderedBroadcast())) {
                abortBroadcast();
            }
        }
    };

    /**
     * Must run before any request: it rejects a closed instance or missing adapter, registers the
     * receiver once, and asks for the proxy once the adapter is on.
     */
    private void ensureReader() throws Exception {
        if (closed || adapter == null) {
            throw new DeviceSettingsBridge.Failure("unsupported", false);
        }
        if (!registered) {
            IntentFilter filter =
                    new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            // setPriority applies to the whole filter, so every action registered here, not just
            // the pairing request, is received at this priority.
            filter.setPriority(1001);
            filter.addAction(
                    BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            owner.activity.registerReceiver(receiver, filter);
            registered = true;
        }
        if (adapter.isEnabled() && profile == null && !requestedProfile) {
            requestedProfile = adapter.getProfileProxy(owner.activity,
                    listener,
                    BluetoothProfile.A2DP);
        }
    }

    /**
     * Checks adapter state, the proxy, and that the hidden policy methods exist; a missing method
     * escapes as NoSuchMethodException, which stablePolicyError reports as audio_policy_failed.
     */
    private void requireManagement() throws Exception {
        if (!adapter.isEnabled()) {
            throw new DeviceSettingsBridge.Failure("bluetooth_disabled",
                    false);
        }
        if (profile == null) {
            throw new DeviceSettingsBridge.Failure("profile_unavailable");
        }
        // Throws if the connection policy methods are not available.
        BluetoothA2dp.class.getMethod("getConnectionPolicy",
                BluetoothDevice.class);
        BluetoothA2dp.class.getMethod("setConnectionPolicy",
                BluetoothDevice.class,
                int.class);
    }

    /**
     * Calls a single-argument BluetoothA2dp method by name on the proxy. A SecurityException
     * raised inside the call becomes permission_denied, any other exception inside becomes
     * audio_operation_failed, and a missing method becomes a non-retryable unsupported.
     */
    private Object invoke(String name, BluetoothDevice device)
            throws Exception {
        try {
            Method method =
                    BluetoothA2dp.class.getMethod(name, BluetoothDevice.class);
            return method.invoke(profile, device);
        } catch (InvocationTargetException concrete) {
            if (concrete.getCause() instanceof SecurityException) {
                throw new DeviceSettingsBridge.Failure("permission_denied");
            }
            throw new DeviceSettingsBridge.Failure("audio_operation_failed");
        } catch (NoSuchMethodException missing) {
            throw new DeviceSettingsBridge.Failure("unsupported", false);
        }
    }

    private int policy(BluetoothDevice device) throws Exception {
        // Unboxes the reflective return through Number, so any numeric boxed type is accepted.
        return ((Number) invoke("getConnectionPolicy", device)).intValue();
    }

    /**
     * The write counts only if the call returns TRUE and a read-back matches: a TRUE result
     * followed by reading back a different value still throws audio_policy_failed.
     */
    private void setPolicy(BluetoothDevice device, int policy)
            throws Exception {
        try {
            Object result = BluetoothA2dp.class
                    .getMethod("setConnectionPolicy",
                            BluetoothDevice.class,
                            int.class)
                    .invoke(profile, device, policy);
            if (!Boolean.TRUE.equals(result) ||
                    policy(device) != policy) {
                throw new DeviceSettingsBridge.Failure("audio_policy_failed");
            }
        } catch (InvocationTargetException concrete) {
            if (concrete.getCause() instanceof SecurityException) {
                throw new DeviceSettingsBridge.Failure("permission_denied");
            }
            throw new DeviceSettingsBridge.Failure("audio_policy_failed");
        }
    }

    private boolean audioAllowed() throws Exception {
        return audioPolicy.enabled();
    }

    /**
     * Runs when the proxy connects. If the coordinator cannot complete the restore and nothing is
     * pending, it starts a DISABLING operation with id 0 that onBroadcast completes once the off
     * state is verified. The result is emitted with id 0 after the lock is released.
     */
    private void restorePreference() {
        JSONObject state = null;
        String failure = "";
        synchronized (this) {
            if (closed) {
                return;
            }
            try {
                if (!audioPolicy.restore() &&
                        pendingAction.isEmpty()) {
                    begin(0, DISABLING, "");
                }
                policyError = "";
                state = snapshot();
            } catch (Exception error) {
                failure = stablePolicyError(error);
                policyError = failure;
            }
        }
        owner.emit("bluetooth", 0, failure.isEmpty() ?
                        "succeeded" :
                        "failed",
                failure,
                state);
    }

    /**
     * Bridge failures keep their own code; any other exception maps to write_failed only when its
     * message is exactly "write_failed", so a NoSuchMethodException becomes audio_policy_failed.
     */
    private String stablePolicyError(Exception error) {
        if (error instanceof DeviceSettingsBridge.Failure) {
            return ((DeviceSettingsBridge.Failure) error).code;
        }
        return "write_failed".equals(error.getMessage()) ?
                "write_failed" :
                "audio_policy_failed";
    }

    @Override public synchronized JSONObject request(
            String operation,
            JSONObject arguments,
            long id) throws Exception {
        ensureReader();
        // An expired operation is also timed out here, so a late timeout runnable cannot leave the
        // instance stuck as busy.
        if (!pendingAction.isEmpty() &&
                SystemClock.elapsedRealtime() >= operationDeadline) {
            timeoutCurrent();
        }
        // Read and restore only return the current snapshot and still work while an operation is
        // pending.
        if ("read".equals(operation) || "restore".equals(operation)) {
            return snapshot();
        }
        // Pairing answers have to get through while the PAIRING operation is pending, so they are
        // handled before the busy check.
        if ("confirm_pairing".equals(operation) ||
                "cancel_pairing".equals(operation)) {
            return resolvePairing(operation, arguments);
        }
        if (!pendingAction.isEmpty() || scanning) {
            throw new DeviceSettingsBridge.Failure("busy");
        }
        requireManagement();

        // A turnOff that cannot be confirmed right away leaves a DISABLING operation with this
        // request's id, which onBroadcast completes when verifiedOff becomes true.
        if ("set_enabled".equals(operation)) {
            boolean enabled = arguments.getBoolean("enabled");
            try {
                if (enabled) {
                    audioPolicy.turnOn();
                } else if (!audioPolicy.turnOff()) {
                    begin(id, DISABLING, "");
                }
                policyError = "";
            } catch (Exception error) {
                policyError = stablePolicyError(error);
                throw new DeviceSettingsBridge.Failure(policyError);
            }
            return snapshot();
        }

        if (SCAN.equals(operation)) {
            if (!audioAllowed()) {
                throw new DeviceSettingsBridge.Failure("audio_disabled", false);
            }
            // Discovery started elsewhere counts as busy, because its results would be mixed into
            // this scan.
            if (adapter.isDiscovering()) {
                throw new DeviceSettingsBridge.Failure("busy");
            }
            discovered.clear();
            if (!adapter.startDiscovery()) {
                throw new DeviceSettingsBridge.Failure("scan_failed");
            }
            scanning = true;
            // scanning stays true until ACTION_DISCOVERY_FINISHED or a timeout; the same pending
            // id is then emitted as succeeded.
            begin(id, SCAN, "");
            return snapshot();
        }

        // Device operations need a valid address that was either found in the latest scans or is
        // already bonded; otherwise they fail as invalid_device.
        String address = arguments.optString("address", "");
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new DeviceSettingsBridge.Failure("invalid_device", false);
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (!discovered.containsKey(address) &&
                !adapter.getBondedDevices().contains(device)) {
            throw new DeviceSettingsBridge.Failure("invalid_device", false);
        }

        if ("connect".equals(operation)) {
            if (!audioAllowed()) {
                throw new DeviceSettingsBridge.Failure("audio_disabled", false);
            }
            // An already connected device returns the snapshot without starting an operation.
            if (profile.getConnectionState(device) ==
                    BluetoothProfile.STATE_CONNECTED) {
                return snapshot();
            }
            // An unbonded device is paired first; onBroadcast turns the pending action into
            // CONNECTING and connects when the bond reaches BOND_BONDED.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                begin(id, PAIRING, address);
                try {
                    if (!device.createBond()) {
                        throw new DeviceSettingsBridge.Failure("pairing_failed");
                    }
                } catch (Exception error) {
                    // clearPending sets operationState to succeeded, so terminalError has to
                    // follow it to record the failure, and the original exception is rethrown to
                    // the caller.
                    clearPending();
                    terminalError(stablePolicyError(error));
                    throw error;
                }
            } else {
                begin(id, CONNECTING, address);
                try {
                    connect(device);
                } catch (Exception error) {
                    clearPending();
                    terminalError(stablePolicyError(error));
                    throw error;
                }
            }
        } else if ("disconnect".equals(operation)) {
            // A device already disconnected returns the snapshot; otherwise completion waits for a
            // STATE_DISCONNECTED broadcast for this address.
            if (profile.getConnectionState(device) ==
                    BluetoothProfile.STATE_DISCONNECTED) {
                return snapshot();
            }
            begin(id, DISCONNECTING, address);
            try {
                if (!Boolean.TRUE.equals(invoke("disconnect", device))) {
                    throw new DeviceSettingsBridge.Failure("disconnect_failed");
                }
            } catch (Exception error) {
                clearPending();
                terminalError(stablePolicyError(error));
                throw error;
            }
        } else if ("forget".equals(operation)) {
            // Forgetting requires an explicit confirmed=true argument and fails as non-retryable
            // without it.
            if (!arguments.optBoolean("confirmed", false)) {
                throw new DeviceSettingsBridge.Failure(
                        "confirmation_required",
                        false);
            }
            begin(id, FORGETTING, address);
            try {
                // removeBond is called reflectively; success only starts the removal, which
                // completes when onBroadcast sees BOND_NONE for this target.
                Object ok = BluetoothDevice.class.getMethod("removeBond")
                        .invoke(device);
                if (!Boolean.TRUE.equals(ok)) {
                    throw new DeviceSettingsBridge.Failure("forget_failed");
                }
            } catch (Exception error) {
                clearPending();
                terminalError(stablePolicyError(error));
                throw error;
            }
        } else {
            throw new DeviceSettingsBridge.Failure("unsupported", false);
        }
        return snapshot();
    }

    /**
     * The policy is set to ALLOWED and verified before the connect call; a failure in either step
     * throws, and the caller ends the operation.
     */
    private void connect(BluetoothDevice device) throws Exception {
        setPolicy(device, BluetoothProfile.CONNECTION_POLICY_ALLOWED);
        if (!Boolean.TRUE.equals(invoke("connect", device))) {
            throw new DeviceSettingsBridge.Failure("connect_failed");
        }
    }

    /**
     * Fills the pending fields and the operation record together and hands the same id, target and
     * deadline to the pairing helper, so a pairing request can be matched to this operation.
     */
    private void begin(long id, String action, String target) {
        pendingId = id;
        pendingAction = action;
        pendingTarget = target;
        operationId = id;
        operationAction = action;
        operationTarget = target;
        operationState = "pending";
        operationError = "";
        operationDeadline = SystemClock.elapsedRealtime() + TIMEOUT;
        pairing.begin(id, target, operationDeadline);
        // Captured by the runnable below; any later begin, clearPending or close changes
        // operationGeneration and turns this timeout into a no-op.
        long generation = ++operationGeneration;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        // The runnable rechecks closed, the generation and pendingAction under the lock, because a
        // broadcast may have finished the operation just before it ran.
        timeout = () -> {
            JSONObject state;
            synchronized (DeviceBluetoothAudio.this) {
                if (closed ||
                        generation != operationGeneration ||
                        pendingAction.isEmpty()) {
                    return;
                }
                timeoutCurrent();
                try {
                    state = snapshot();
                } catch (Exception error) {
                    state = null;
                }
            }
            // The timeout is the operation's own failure, so it carries the operation's id.
            owner.emit("bluetooth", id, "failed", "bluetooth_timeout", state);
        };
        // Posting the new runnable after removing the old one leaves at most one live timeout.
        handler.postDelayed(timeout, TIMEOUT);
    }

    /**
     * Ends the pending operation as succeeded; callers that failed must call terminalError
     * afterwards. scanning is left alone, so callers ending a scan clear it themselves.
     */
    private void clearPending() {
        operationState = "succeeded";
        operationError = "";
        pendingAction = "";
        pendingTarget = "";
        pairing.clearRequest();
        operationGeneration++;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
    }

    private void terminalError(String error) {
        operationState = "failed";
        operationError = error;
    }

    /**
     * Cancels discovery and, for a pending pairing, tries to abort the bond attempt; a failed
     * reflective cancel is ignored so the timeout always completes.
     */
    private void timeoutCurrent() {
        if (scanning) {
            adapter.cancelDiscovery();
            scanning = false;
        }
        if (PAIRING.equals(pendingAction)) {
            try {
                BluetoothDevice.class.getMethod("cancelBondProcess")
                        .invoke(adapter.getRemoteDevice(pendingTarget));
            } catch (Exception ignored) {
            }
        }
        clearPending();
        terminalError("bluetooth_timeout");
    }

    /**
     * The operation id, pairing request id and address must match the helper's current request
     * before its deadline; otherwise the answer is treated as stale and rejected as non-retryable.
     */
    private JSONObject resolvePairing(String operation,
                                      JSONObject arguments) throws Exception {
        long requestOperation =
                arguments.optLong("operationId", 0);
        long request =
                arguments.optLong("pairingRequestId", 0);
        String address = arguments.optString("address", "");
        if (!PAIRING.equals(pendingAction) ||
                !pairing.matches(requestOperation,
                        address,
                        request,
                        SystemClock.elapsedRealtime())) {
            throw new DeviceSettingsBridge.Failure("stale_pairing_request", false);
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        boolean confirm =
                "confirm_pairing".equals(operation);
        Object result = BluetoothDevice.class
                .getMethod("setPairingConfirmation", boolean.class)
                .invoke(device, confirm);
        if (!Boolean.TRUE.equals(result)) {
            throw new DeviceSettingsBridge.Failure("pairing_confirmation_failed");
        }
        pairing.clearRequest();
        // Confirming leaves PAIRING pending until the bond broadcast arrives, while cancelling
        // ends the operation right away with pairing_cancelled.
        if (!confirm) {
            clearPending();
            terminalError("pairing_cancelled");
        }
        return snapshot();
    }

    /**
     * Reports true only when BLUETOOTH_PRIVILEGED is granted and setPairingConfirmation exists on
     * BluetoothDevice.
     */
    private boolean canConfirmPairing() {
        if (owner.activity.checkSelfPermission(
                android.Manifest.permission.BLUETOOTH_PRIVILEGED) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            BluetoothDevice.class.getMethod(
                    "setPairingConfirmation", boolean.class);
            return true;
        } catch (Exception missing) {
            return false;
        }
    }

    /**
     * Updates state under the lock and emits afterwards. publishId stays 0 unless this broadcast
     * ends the pending operation or an error occurs while one is pending, so unrelated broadcasts
     * are emitted as plain state updates.
     */
    private boolean onBroadcast(Intent intent, boolean ordered) {
        JSONObject state = null;
        long publishId = 0;
        String failure = "";
        boolean abortInput = false;
        synchronized (this) {
            if (closed) {
                return false;
            }
            try {
                String action = intent.getAction();
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action) &&
                        device != null && PAIRING.equals(pendingAction)) {
                    // The same capability value is passed for two parameters of the pairing
                    // helper; its return value decides whether onReceive aborts the broadcast.
                    boolean canConfirm = canConfirmPairing();
                    abortInput = pairing.observe(
                            pendingId,
                            device.getAddress(),
                            intent.getIntExtra(
                                    BluetoothDevice.EXTRA_PAIRING_VARIANT,
                                    -1),
                            intent.getIntExtra(
                                    BluetoothDevice.EXTRA_PAIRING_KEY,
                                    -1),
                            canConfirm,
                            canConfirm,
                            ordered,
                            SystemClock.elapsedRealtime());
                }
                // A bond dropping to BOND_NONE is passed to the coordinator for that address,
                // whatever operation is pending.
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) &&
                        device != null &&
                        device.getBondState() == BluetoothDevice.BOND_NONE) {
                    audioPolicy.forgotten(device.getAddress());
                }
                int choice = preferences.getInt(CHOICE, -1);
                // While the stored choice is 0, every connection or bond change reapplies turnOff,
                // and a pending DISABLING finishes once verifiedOff holds.
                if (choice == 0 &&
                        profile != null && adapter.isEnabled()) {
                    if (BluetoothA2dp
                            .ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                            BluetoothDevice
                                    .ACTION_BOND_STATE_CHANGED.equals(action)) {
                        audioPolicy.turnOff();
                    }
                    if (audioPolicy.verifiedOff()) {
                        policyError = "";
                        if (DISABLING.equals(pendingAction)) {
                            publishId = pendingId;
                            clearPending();
                        }
                    }
                }
                // Requests the proxy again when the adapter turns on after the profile went away
                // or was never bound.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) &&
                        adapter.isEnabled() && profile == null &&
                        !requestedProfile) {
                    requestedProfile = adapter.getProfileProxy(
                            owner.activity,
                            listener,
                            BluetoothProfile.A2DP);
                }
                if (BluetoothDevice.ACTION_FOUND.equals(action) &&
                        device != null && isAudio(device)) {
                    discovered.put(device.getAddress(), device);
                }
                // Finishing discovery ends a scan only when this instance started one; discovery
                // started elsewhere is ignored.
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) &&
                        scanning) {
                    scanning = false;
                    publishId = pendingId;
                    clearPending();
                }
                // Only broadcasts about the current target can advance or end a device operation.
                if (device != null && device.getAddress().equals(pendingTarget)) {
                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED &&
                                PAIRING.equals(pendingAction)) {
                            // The pairing step becomes a connect without calling begin, so the
                            // original id and timeout still apply and operationAction keeps
                            // reporting pairing; a failing connect lands in the catch below.
                            pendingAction = CONNECTING;
                            pairing.clearRequest();
                            connect(device);
                        } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                            publishId = pendingId;
                            if (!FORGETTING.equals(pendingAction)) {
                                failure = "pairing_cancelled";
                            }
                            clearPending();
                        }
                    }
                    if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                        int connection = intent.getIntExtra(
                                BluetoothProfile.EXTRA_STATE,
                                -1);
                        // Only the state the pending action waits for ends it; for example,
                        // STATE_CONNECTED while DISCONNECTING leaves the operation pending.
                        if ((connection == BluetoothProfile.STATE_CONNECTED &&
                                CONNECTING.equals(pendingAction)) ||
                                (connection == BluetoothProfile.STATE_DISCONNECTED &&
                                        DISCONNECTING.equals(pendingAction))) {
                            publishId = pendingId;
                            clearPending();
                        }
                    }
                }
                // Applied after clearPending so the recorded state ends as failed and not
                // succeeded.
                if (!failure.isEmpty()) {
                    terminalError(failure);
                }
                state = snapshot();
            } catch (Exception error) {
                if (!pendingAction.isEmpty()) {
                    publishId = pendingId;
                }
                failure = stablePolicyError(error);
                policyError = failure;
                // Only the pending operation, or one this broadcast ended, takes the failure. An
                // operation that finished earlier keeps its id and state.
                if (publishId != 0) {
                    clearPending();
                    terminalError(failure);
                }
            }
        }
        owner.emit(
                "bluetooth",
                publishId,
                failure.isEmpty() ? "succeeded" : "failed",
                failure,
                state);
        return abortInput;
    }

    /**
     * Treats a device as audio if its major class is AUDIO_VIDEO or any of its cached service
     * UUIDs matches AUDIO_UUID; a device with no class and no cached UUIDs is not audio.
     */
    private static boolean isAudio(BluetoothDevice device) {
        BluetoothClass clazz = device.getBluetoothClass();
        if (clazz != null &&
                clazz.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            return true;
        }
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            for (ParcelUuid uuid : uuids) {
                if (uuid.toString().equalsIgnoreCase(AUDIO_UUID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the full state object; each optional query is guarded so a partial failure lowers
     * canManage or activeDeviceKnown without failing the whole snapshot.
     */
    private JSONObject snapshot() throws Exception {
        boolean enabled = adapter != null && adapter.isEnabled();
        boolean ready = false;
        if (enabled && profile != null) {
            try {
                requireManagement();
                ready = true;
            } catch (Exception ignored) {
                ready = false;
            }
        }
        // Merges scanned devices, bonded audio devices and connected devices by address; a later
        // put replaces the device but keeps the address where it was first inserted.
        Map<String, BluetoothDevice> known = new LinkedHashMap<>(discovered);
        if (enabled) {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            for (BluetoothDevice device : bonded) {
                if (isAudio(device)) {
                    known.put(device.getAddress(), device);
                }
            }
        }
        // Connected devices are listed even if isAudio rejects them, since the profile reports
        // them as connected.
        if (profile != null) {
            for (BluetoothDevice device : profile.getConnectedDevices()) {
                known.put(device.getAddress(), device);
            }
        }
        JSONArray devices = new JSONArray();
        for (BluetoothDevice device : known.values()) {
            devices.put(new JSONObject()
                    .put("address", device.getAddress())
                    .put("name", device.getName() == null ? "" : device.getName())
                    .put("bondState", device.getBondState())
                    .put("connectionState", profile == null ?
                            -1 :
                            profile.getConnectionState(device)));
        }
        boolean policyOwnershipKnown = false;
        boolean audioAllowed = false;
        // enabledKnown is true only when management works, no policy error is recorded, and audio
        // is either allowed or verified off.
        if (ready) {
            try {
                audioAllowed = audioAllowed();
                policyOwnershipKnown = policyError.isEmpty() &&
                        (audioAllowed || audioPolicy.verifiedOff());
            } catch (Exception ignored) {
                ready = false;
            }
        }
        String activeAddress = "";
        boolean activeDeviceKnown = false;
        // activeDeviceKnown means the reflective getActiveDevice call succeeded; a null result
        // still counts as known, with an empty address.
        if (profile != null) {
            try {
                BluetoothDevice active = (BluetoothDevice) BluetoothA2dp.class
                        .getMethod("getActiveDevice").invoke(profile);
                if (active != null) {
                    try {
                        activeAddress = active.getAddress();
                    } catch (Exception ignored) {
                    }
                }
                activeDeviceKnown = true;
            } catch (Exception ignored) {
            }
        }
        return new JSONObject()
                .put("activeDeviceKnown", activeDeviceKnown)
                .put("activeDeviceAddress", activeAddress)
                .put("adapterEnabled", enabled)
                .put("profileReady", profile != null)
                .put("canManage", ready)
                .put("enabledKnown", policyOwnershipKnown)
                .put("audioEnabled", audioAllowed)
                .put("policyError", policyError)
                .put("scanning", scanning)
                .put("busy", !pendingAction.isEmpty())
                .put("pendingAction", pendingAction)
                .put("devices", devices)
                .put("operationId", operationId)
                .put("operationAction", operationAction)
                .put("operationTarget", operationTarget)
                .put("operationState", operationState)
                .put("operationError", operationError)
                .put("pairingRequestId", pairing.request())
                .put("pairingMode", pairing.mode())
                .put("pairingCode", pairing.code())
                .put("pairingVariant", pairing.variant());
    }

    /**
     * Fails the pending operation, or emits with id 0 when none is pending, and stops any scan;
     * the operation record then shows the given code as failed.
     */
    private void publishFailure(String code) {
        JSONObject state = null;
        long publishId;
        synchronized (this) {
            if (closed) {
                return;
            }
            publishId = pendingAction.isEmpty() ? 0 : pendingId;
            if (scanning) {
                adapter.cancelDiscovery();
                scanning = false;
            }
            clearPending();
            terminalError(code);
            try {
                state = snapshot();
            } catch (Exception ignored) {
            }
        }
        owner.emit("bluetooth", publishId, "failed", code, state);
    }

    /**
     * Emits the current snapshot with id 0, or a failed read_failed event with null state when the
     * snapshot throws.
     */
    private void publishState() {
        JSONObject state;
        synchronized (this) {
            if (closed) {
                return;
            }
            try {
                state = snapshot();
            } catch (Exception error) {
                state = null;
            }
        }
        owner.emit("bluetooth",
                0,
                state == null ? "failed" : "succeeded",
                state == null ? "read_failed" : "",
                state);
    }

    /**
     * After this the closed flag makes callbacks, broadcasts and timeouts do nothing, and a proxy
     * that arrives later is released in onServiceConnected.
     */
    @Override public synchronized void close() {
        closed = true;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        pairing.clearRequest();
        // Invalidates a timeout runnable that may already be queued past removeCallbacks.
        operationGeneration++;
        if (scanning) {
            adapter.cancelDiscovery();
        }
        scanning = false;
        if (registered) {
            owner.activity.unregisterReceiver(receiver);
        }
        registered = false;
        if (profile != null) {
            adapter.closeProfileProxy(BluetoothProfile.A2DP, profile);
        }
        profile = null;
    }
}
