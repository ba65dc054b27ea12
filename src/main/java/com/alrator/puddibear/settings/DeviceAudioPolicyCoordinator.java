/*
 * Turns a Bluetooth audio profile off or on across all bonded devices by setting per-device
 * connection policies through a Port. The Port persists a choice (0 off, 1 on, negative when none
 * is stored) along with each device's policy from before it was forced to FORBIDDEN. turnOff
 * records those originals before changing anything, and turnOn writes them back and then clears
 * them. Every policy change is read back, and a mismatch throws audio_policy_failed.
 */
package com.alrator.puddibear.settings;

import static android.bluetooth.BluetoothProfile.CONNECTION_POLICY_ALLOWED;
import static android.bluetooth.BluetoothProfile.CONNECTION_POLICY_FORBIDDEN;

import android.bluetooth.BluetoothProfile;

import java.util.HashMap;
import java.util.Map;

final class DeviceAudioPolicyCoordinator {
    interface Port {
        int choice();
        boolean persist(int choice, Map<String, Integer> originals);
        Map<String, Integer> originals();
        Map<String, Integer> bondedPolicies() throws Exception;
        int policy(String address) throws Exception;
        void setPolicy(String address, int policy) throws Exception;
        int connectionState(String address) throws Exception;
        void disconnect(String address) throws Exception;
    }

    private final Port port;

    DeviceAudioPolicyCoordinator(final Port port) { this.port = port; }

    /**
     * With no stored choice the state is inferred: no bonded devices counts as on, otherwise the
     * profile is on if any device's policy is above FORBIDDEN.
     */
    boolean enabled() throws Exception {
        final int choice = this.port.choice();
        if (choice >= 0) return choice == 1;
        final Map<String, Integer> policies = this.port.bondedPolicies();
        if (policies.isEmpty()) return true;
        for (final int policy : policies.values()) if (policy > CONNECTION_POLICY_FORBIDDEN) return true;
        return false;
    }

    /**
     * Counts as off only when every bonded device is FORBIDDEN and disconnected; with no bonded
     * devices this returns true.
     */
    boolean verifiedOff() throws Exception {
        for (final Map.Entry<String, Integer> entry : this.port.bondedPolicies().entrySet()) {
            if (entry.getValue() != CONNECTION_POLICY_FORBIDDEN) return false;
            if (this.port.connectionState(entry.getKey()) != BluetoothProfile.STATE_DISCONNECTED) return false;
        }
        return true;
    }

    boolean turnOff() throws Exception {
        final Map<String, Integer> policies = this.port.bondedPolicies();
        final Map<String, Integer> originals = new HashMap<>(this.port.originals());
        // A policy other than FORBIDDEN or ALLOWED aborts the call before anything is persisted or
        // changed.
        for (final int policy : policies.values()) {
            if (policy != CONNECTION_POLICY_FORBIDDEN && policy != CONNECTION_POLICY_ALLOWED) {
                throw new Exception("audio_policy_unavailable");
            }
        }
        // Existing originals win, so a device recorded by an earlier turnOff keeps its first saved
        // policy. Devices that are already FORBIDDEN are not recorded, so turnOn leaves them off.
        for (final Map.Entry<String, Integer> entry : policies.entrySet()) {
            if (entry.getValue() > CONNECTION_POLICY_FORBIDDEN
                    && !originals.containsKey(entry.getKey())) {
                originals.put(entry.getKey(), entry.getValue());
            }
        }
        // The choice and originals are persisted before any policy changes, so a run that stops
        // midway still has the way back recorded.
        if (!this.port.persist(0, originals)) throw new Exception("write_failed");
        for (final String address : policies.keySet()) {
            if (this.port.policy(address) != CONNECTION_POLICY_FORBIDDEN) {
                this.port.setPolicy(address, CONNECTION_POLICY_FORBIDDEN);
            }
            // A device that keeps its policy after the set stops the loop here, and the devices
            // after it are left untouched.
            if (this.port.policy(address) != CONNECTION_POLICY_FORBIDDEN) {
                throw new Exception("audio_policy_failed");
            }
            if (this.port.connectionState(address) != BluetoothProfile.STATE_DISCONNECTED) {
                this.port.disconnect(address);
            }
        }
        return this.verifiedOff();
    }

    void turnOn() throws Exception {
        final Map<String, Integer> presentPolicies = this.port.bondedPolicies();
        for (final Map.Entry<String, Integer> entry : this.port.originals().entrySet()) {
            // Originals for devices that are no longer bonded are skipped, and the persist below
            // drops them all. Devices that are no longer FORBIDDEN are left as they are.
            if (!presentPolicies.containsKey(entry.getKey())) continue;
            if (this.port.policy(entry.getKey()) == CONNECTION_POLICY_FORBIDDEN) {
                this.port.setPolicy(entry.getKey(), entry.getValue());
                if (this.port.policy(entry.getKey()) != entry.getValue()) {
                    throw new Exception("audio_policy_failed");
                }
            }
        }
        if (!this.port.persist(1, new HashMap<>())) {
            throw new Exception("write_failed");
        }
    }

    boolean restore() throws Exception {
        // Reapplies off only when the stored choice is 0; otherwise returns true without touching
        // any device.
        return this.port.choice() != 0 || this.turnOff();
    }

    /**
     * Drops the saved original of one address. It persists, keeping the current choice, only when
     * an entry was actually removed.
     */
    void forgotten(final String address) throws Exception {
        final Map<String, Integer> originals = new HashMap<>(this.port.originals());
        if (originals.remove(address) != null
                && !this.port.persist(this.port.choice(), originals)) {
            throw new Exception("write_failed");
        }
    }
}
