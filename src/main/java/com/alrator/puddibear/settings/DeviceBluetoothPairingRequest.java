/*
 * Tracks one Bluetooth pairing operation, made of its id, target address and deadline, and
 * classifies each pairing request seen for it as handled by the application or left to the system.
 * observe numbers each distinct request from a counter that is never reset, and matches checks a
 * request id against the latest one. A repeated observation with the same variant and code keeps
 * the existing id.
 */
package com.alrator.puddibear.settings;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

final class DeviceBluetoothPairingRequest {
    private long operation;
    private String target = "";
    private long deadline;
    private long request;
    private String mode = "";
    private String code = "";
    private int variant = -1;
    private long nextRequest;

    void begin(final long operationId, final String address, final long deadlineMs) {
        this.operation = operationId;
        this.target = address;
        this.deadline = deadlineMs;
        this.clearRequest();
    }

    boolean observe(
            final long operationId,
            final String address,
            final int rawVariant,
            final int passKey,
            final boolean laterSdk,
            final boolean initialized,
            final boolean granted,
            final long observedAt) {
        // Requests for another operation or address, or seen at or after the deadline, are ignored
        // and change no state.
        if (operationId != this.operation
                || !this.target.equals(address)
                || observedAt >= this.deadline) {
            return false;
        }
        // A code exists only for passkey confirmation with a key in 0..999999, zero-padded to six
        // digits; 42 becomes "000042". Other variants get an empty code.
        final boolean validCode = rawVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION
                && passKey >= 0
                && passKey <= 999_999;
        final String challenge = validCode ? String.format(Locale.ROOT, "%06d", passKey) : "";
        // The same variant and code as the current request counts as a duplicate, keeping its id
        // and its earlier mode.
        if (this.request != 0 && this.variant == rawVariant && this.code.equals(challenge)) {
            return "application".equals(this.mode);
        }
        this.variant = rawVariant;
        // Neither begin nor clearRequest resets nextRequest, so ids stay unique across operations
        // and 0 always means no request.
        this.request = ++this.nextRequest;
        this.code = challenge;
        // Variant 3 is the consent pairing variant.
        final boolean applicationOwned = laterSdk
                && initialized
                && granted
                && (validCode || rawVariant == 3);
        this.mode = applicationOwned
                ? "application"
                : "system";
        return "application".equals(this.mode);
    }

    boolean matches(
            final long operationId,
            final String address,
            final long requestId,
            final long observedAt) {
        return this.operation == operationId
                && this.target.equals(address)
                && requestId != 0
                && this.request == requestId
                && "application".equals(this.mode)
                && observedAt < this.deadline;
    }

    void clearRequest() {
        this.request = 0;
        this.code = "";
        this.mode = "";
        this.variant = -1;
    }

    long request() { return this.request; }
    String mode() { return this.mode; }
    String code() { return this.code; }
    int variant() { return this.variant; }
}
