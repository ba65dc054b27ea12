/*
 * Holds one module per id and serves string requests by parsing the JSON arguments, running the
 * module and wrapping the outcome in a JSON envelope. The envelope holds the module, operation id,
 * a shared sequence number, status, error code, retry flag and the payload as a string. Modules
 * push later updates through emit, which uses the same envelope and the same lock. close shuts
 * every module down once; after it, requests fail with unavailable and emits are dropped.
 */
package com.alrator.puddibear.settings;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/** Routes requests to the device setting modules; all module work is serialized. */
public final class DeviceSettingsBridge {
    public interface Callback {
        void onStateChanged(String json);
    }

    private final Map<String, Module> modules = new HashMap<>();
    /**
     * Shared by request results and emitted events, so every envelope gets a strictly increasing
     * number the receiver can use to order them.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Package-visible so modules can reach the activity for its resolver, services and
     * preferences.
     */
    final Activity activity;
    private volatile Callback callback;
    private volatile boolean closed;

    public DeviceSettingsBridge(final Activity activity, final Callback callback) {
        this.activity = activity;
        this.callback = callback;
        this.modules.put("brightness", new DeviceBrightness(this));
        this.modules.put("storage", new DeviceStorage(this));
        this.modules.put("restart", new DeviceAppRestart(this));
        this.modules.put("wifi", new DeviceWifiReader(this));
        this.modules.put("bluetooth", new DeviceBluetoothAudio(this));
        this.modules.put("power", new DevicePowerPage());
    }

    public synchronized String request(
            final String moduleId,
            final String action,
            final long operationId,
            final String argumentsJson) {
        try {
            if (this.closed) throw new Failure("unavailable");
            final Module module = this.modules.get(moduleId);
            if (module == null) throw new Failure("unsupported", false);
            // Null arguments are treated as an empty object. Malformed JSON throws and reaches the
            // generic catch, which reports unavailable.
            return result(
                    moduleId,
                    operationId,
                    "succeeded",
                    "",
                    false,
                    module.request(action, new JSONObject(argumentsJson == null ? "{}" : argumentsJson), operationId));
        } catch (final Failure failure) {
            // A module Failure keeps its code and retry flag. A SecurityException maps to
            // retryable permission_denied, and any other exception maps to retryable unavailable.
            return result(moduleId, operationId, "failed", failure.code, failure.canRetry, null);
        } catch (final SecurityException failure) {
            return result(moduleId, operationId, "failed", "permission_denied", true, null);
        } catch (final Exception failure) {
            return result(moduleId, operationId, "failed", "unavailable", true, null);
        }
    }

    synchronized void emit(
            final String moduleId,
            final long operationId,
            final String status,
            final String errorCode,
            final JSONObject data) {
        final Callback currentCallback = this.callback;
        // The callback is copied first because close can null the field. Emits after close, or
        // with no callback, are dropped.
        if (this.closed || currentCallback == null) return;
        // Retry is derived from the error code: any non-empty code is marked retryable.
        currentCallback.onStateChanged(
                result(moduleId, operationId, status, errorCode, !errorCode.isEmpty(), data));
    }

    private String result(
            final String moduleId,
            final long operationId,
            final String status,
            final String errorCode,
            final boolean canRetry,
            final JSONObject data) {
        try {
            return new JSONObject()
                    .put("module", moduleId)
                    .put("operationId", operationId)
                    .put("sequence", this.sequence.incrementAndGet())
                    .put("status", status)
                    .put("errorCode", errorCode)
                    .put("canRetry", canRetry)
                    .put("payloadJson", data == null ? "{}" : data.toString())
                    .toString();
        } catch (final Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    public synchronized void close() {
        // A second call returns at once. A module whose close throws does not stop the remaining
        // modules from closing.
        if (this.closed) return;
        this.closed = true;
        this.callback = null;
        for (final Module module : this.modules.values()) {
            try {
                module.close();
            } catch (final Exception ignored) {
                // Keep closing the remaining modules.
            }
        }
        this.modules.clear();
    }

    interface Module {
        JSONObject request(String action, JSONObject arguments, long operationId) throws Exception;
        void close();
    }

    static final class Failure extends Exception {
        final String code;
        final boolean canRetry;

        /**
         * A Failure is retryable unless the two-argument constructor is given false.
         */
        Failure(final String code) { this(code, true); }
        Failure(final String code, final boolean canRetry) {
            super(code);
            this.code = code;
            this.canRetry = canRetry;
        }
    }
}
