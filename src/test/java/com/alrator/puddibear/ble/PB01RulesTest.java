/*
 * Exercises the rule classes behind the Wi-Fi and BLE work through hand-written fakes of their
 * ports. It covers the operation coordinator's single owner and per-operation sequence, Wi-Fi
 * input validation, the connection state machine that joins a target network and then goes back to
 * the earlier one, and the readiness queue that raises permission, Bluetooth and location prompts.
 * The fakes record what they were asked, and each test moves time and association along by setting
 * fake fields between calls.
 */
package com.alrator.puddibear.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the Wi-Fi and BLE jobs rest on, without a host. */
public class PB01RulesTest {
    @Test
    public void theCoordinatorHasOneOwnerAndCountsItsSequence() {
        final PB01WifiOperationCoordinator coordinator = new PB01WifiOperationCoordinator();
        // An empty owner name is refused with null.
        assertNull(coordinator.acquire("", 1));
        final PB01WifiOperationCoordinator.Operation first = coordinator.acquire("ble", 1);
        // While "ble" holds the coordinator, any other owner is refused.
        assertNull(coordinator.acquire("settings", 2));
        // The sequence counts up from 1 on each call made with the owning operation.
        assertEquals(1, coordinator.nextSequence(first));
        assertEquals(2, coordinator.nextSequence(first));
        assertTrue(coordinator.finish(first));
        assertFalse(coordinator.owns(first));
        // Once finished, the old handle no longer owns anything and its sequence is 0.
        assertEquals(0, coordinator.nextSequence(first));
        final PB01WifiOperationCoordinator.Operation second = coordinator.acquire("ble", 1);
        // Finishing a stale handle returns false and leaves the newer owner in place.
        assertFalse(coordinator.finish(first));
        assertTrue(coordinator.owns(second));
    }

    @Test
    public void wifiInputIsValidatedAsWritten() {
        // A 33-character SSID is rejected.
        assertEquals("ssid_invalid", PB01WifiConnection.validate("x".repeat(33), "open", ""));
        assertEquals("security_unsupported", PB01WifiConnection.validate("Cafe", "wep", "secret123"));
        // An open network given a password is refused with password_invalid.
        assertEquals("password_invalid", PB01WifiConnection.validate("Cafe", "open", "secret123"));
        // Sixty-four hex digits pass as a raw WPA key, while sixty-four non-hex characters on the
        // next line fail.
        assertEquals("", PB01WifiConnection.validate("Cafe", "wpa_psk", "ab".repeat(32)));
        assertEquals("password_invalid", PB01WifiConnection.validate("Cafe", "wpa_psk", "xy".repeat(32)));
        // Seven characters is too short for a passphrase; the next line is nine characters long
        // but fails on its non-ASCII letter.
        assertEquals("password_invalid", PB01WifiConnection.validate("Cafe", "wpa_psk", "secret1"));
        assertEquals("password_invalid", PB01WifiConnection.validate("Cafe", "wpa_psk", "secret12\u00e9"));
        // A capability string with no security tag counts as open, even with [WPS] in it, while an
        // empty string does not count as open.
        assertTrue(PB01WifiInput.isOpenNetwork("[ESS][WPS]"));
        assertFalse(PB01WifiInput.isOpenNetwork("[WPA2-PSK-CCMP][ESS]"));
        assertFalse(PB01WifiInput.isOpenNetwork(""));
        // A name with surrounding spaces and no password may connect on an open network, but the
        // next line shows that a secured network needs a password.
        assertTrue(PB01WifiInput.canConnect(" Cafe ", "", true));
        assertFalse(PB01WifiInput.canConnect("Cafe", "", false));
    }

    /** A radio whose association the test decides. */
    private static final class Radio implements PB01WifiConnection.Port {
        /**
         * The clock the connection reads; tests move it forward by hand.
         */
        long now;
        /**
         * Starts associated with network id 4, which a timed-out attempt is expected to restore.
         */
        PB01WifiConnection.Network current = new PB01WifiConnection.Network(4, "Home", true, true);
        /**
         * Set to false to make the radio refuse a restore.
         */
        boolean restores = true;
        /**
         * Records connect and restore calls in order, so tests can check that restore follows
         * connect.
         */
        final List<String> calls = new ArrayList<>();

        @Override public long now() { return now; }
        @Override public PB01WifiConnection.Network current() { return current; }
        @Override public int connect(String ssid, String security, String password) {
            calls.add("connect " + ssid);
            // Every attempt gets network id 9, so tests put a Network with id 9 into current to
            // show that the radio is on the attempt's network.
            return 9;
        }
        @Override public boolean restore(int networkId) {
            calls.add("restore " + networkId);
            return restores;
        }
    }

    /**
     * Acquires a fresh coordinator as "settings" and builds a connection to "Cafe" whose last
     * argument is 1000; tests start at clock 0 and reach the deadline by setting the clock to
     * 1000.
     */
    private static PB01WifiConnection connection(Radio radio, List<PB01WifiConnection.State> states) {
        final PB01WifiOperationCoordinator owner = new PB01WifiOperationCoordinator();
        return new PB01WifiConnection(owner, owner.acquire("settings", 3), radio, states::add, "Cafe", true, 1000);
    }

    @Test
    public void aTimedOutConnectionRestoresThePreviousNetwork() {
        final Radio radio = new Radio();
        final List<PB01WifiConnection.State> states = new ArrayList<>();
        final PB01WifiConnection connection = connection(radio, states);
        // Start remembers id 4 as the earlier network and asks the radio to connect.
        connection.start("wpa_psk", "secret123");
        // Associated with the attempt's id 9 but with the last flag false, so at the deadline the
        // attempt has not succeeded.
        radio.current = new PB01WifiConnection.Network(9, "Cafe", true, false);
        radio.now = 1000;
        connection.poll();
        // At clock 1000 the poll gives up on id 9 and asks to restore id 4.
        assertEquals(List.of("connect Cafe", "restore 4"), radio.calls);
        assertEquals("restoring", states.get(states.size() - 1).phase);
        // The radio is back on id 4, so the next poll can close the attempt as a failure that was
        // restored.
        radio.current = new PB01WifiConnection.Network(4, "Home", true, true);
        connection.poll();
        final PB01WifiConnection.State last = states.get(states.size() - 1);
        assertEquals("failed", last.phase);
        assertEquals("connect_timeout", last.error);
        assertEquals("restored", last.restoration);
        assertFalse(connection.active());
    }

    @Test
    public void aRefusedRestoreOrNoPreviousNetworkEndsAtOnce() {
        final Radio radio = new Radio();
        radio.restores = false;
        final List<PB01WifiConnection.State> states = new ArrayList<>();
        final PB01WifiConnection connection = connection(radio, states);
        connection.start("wpa_psk", "secret123");
        radio.current = new PB01WifiConnection.Network(5, "Cafe", true, false);
        connection.authenticationFailed();
        assertTrue("an error for another network id is not this attempt's", connection.active());
        // Only an authentication error seen while the radio is on id 9 ends the attempt.
        radio.current = new PB01WifiConnection.Network(9, "Cafe", true, false);
        connection.authenticationFailed();
        PB01WifiConnection.State last = states.get(states.size() - 1);
        assertEquals("auth_failed", last.error);
        // With restore refused, the attempt ends with restore_failed at once, without waiting for
        // a poll.
        assertEquals("restore_failed", last.restoreError);

        final Radio alone = new Radio();
        // Id -1 with no name means nothing was associated before the attempt.
        alone.current = new PB01WifiConnection.Network(-1, "", false, false);
        final List<PB01WifiConnection.State> others = new ArrayList<>();
        final PB01WifiConnection first = connection(alone, others);
        first.start("wpa_psk", "secret123");
        alone.now = 1000;
        first.poll();
        // At the deadline there is no earlier network to restore, so restoration reads
        // no_previous.
        assertEquals("no_previous", others.get(others.size() - 1).restoration);
    }

    /** The host's prompts, answered by the test. */
    private static final class Prompts implements PB01ServiceReadiness.Port {
        /**
         * Starts with the Bluetooth permission missing, and reports it only for requirements that
         * include BLE.
         */
        int missing = PB01ServiceReadiness.BLUETOOTH_PERMISSION;
        boolean bluetooth = true;
        boolean location = true;
        final List<String> asked = new ArrayList<>();

        @Override public int missingPermissions(int requirements) {
            return (requirements & PB01ServiceReadiness.BLE) != 0 ? missing : 0;
        }
        @Override public boolean bluetoothSupported() { return true; }
        @Override public boolean bluetoothEnabled() { return bluetooth; }
        /**
         * Location is needed only when the requirements include WIFI.
         */
        @Override public boolean needsLocation(int requirements) { return (requirements & PB01ServiceReadiness.WIFI) != 0; }
        @Override public boolean locationEnabled() { return location; }
        @Override public void requestPermissions(int missing) { asked.add("permissions"); }
        @Override public void requestBluetooth() { asked.add("bluetooth"); }
        @Override public void requestLocation(int requirements) { asked.add("location"); }
    }

    @Test
    public void readinessAsksOnePromptAtATimeInOrderAndOnlyInTheForeground() {
        final Prompts prompts = new Prompts();
        final PB01ServiceReadiness readiness = new PB01ServiceReadiness(prompts);
        final List<String> finished = new ArrayList<>();
        // The readiness object starts in the background, so these requests are queued without any
        // prompt.
        readiness.request("scan", PB01ServiceReadiness.BLE, error -> finished.add("scan " + error));
        readiness.request("sheet", PB01ServiceReadiness.WIFI, error -> finished.add("sheet " + error));
        readiness.request("old", PB01ServiceReadiness.BLE, error -> finished.add("old " + error));
        // A second request under the same key "old" replaces the first, and the cancel below drops
        // it, so neither "old" nor "replaced" ever finishes.
        readiness.request("old", PB01ServiceReadiness.BLE, error -> finished.add("replaced " + error));
        readiness.cancel("old");
        assertTrue(prompts.asked.isEmpty());

        // Going to the foreground raises the first prompt, the permission prompt that "scan"
        // needs.
        readiness.setForeground(true);
        assertEquals(List.of("permissions"), prompts.asked);
        // A request added while a prompt is open does not raise a second prompt.
        readiness.request("late", PB01ServiceReadiness.BLE, error -> finished.add("late " + error));
        assertEquals(1, prompts.asked.size());
        readiness.permissionsReturned();
        // The permission is still missing, so both BLE requests fail with BLE_PERMISSION_DENIED
        // before "sheet", which needs only Wi-Fi and location, finishes with no error.
        assertEquals(List.of("scan BLE_PERMISSION_DENIED", "late BLE_PERMISSION_DENIED", "sheet null"), finished);

        prompts.missing = 0;
        prompts.bluetooth = false;
        // Permissions are now granted but Bluetooth is off, so the new request asks for Bluetooth.
        readiness.request("again", PB01ServiceReadiness.BLE, error -> finished.add("again " + error));
        assertEquals("bluetooth", prompts.asked.get(prompts.asked.size() - 1));
        prompts.bluetooth = true;
        readiness.bluetoothReturned();
        // With Bluetooth on, the request finishes with no error and the queue is empty.
        assertEquals("again null", finished.get(finished.size() - 1));
        assertFalse(readiness.hasRequests());
    }
}
