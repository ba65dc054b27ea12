/*
 * Drives PB01WifiConnector against Robolectric's WifiManager shadow from a Unity activity. The
 * tests check the events it sends to the "PB01Wifi" object, the network configuration it adds and
 * the return to the earlier network. setUp clears the recorded Unity messages, resets the
 * connector's process-wide fields through WifiProcessReset and saves a "Home" network whose id is
 * the earlier network. The associated helper sets the shadow's connection info to mimic the host
 * joining a network, with or without an address.
 */
package com.alrator.puddibear.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PB01WifiConnectorTest {
    private Activity activity;
    private WifiManager wifi;
    private int home;

    @Before
    public void setUp() {
        // Cleared first so that events() sees only this test's messages.
        com.unity3d.player.UnityPlayer.MESSAGES.clear();
        WifiProcessReset.freshProcess();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The box already knows its home network.
        final WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration expects SSIDs wrapped in double quotes.
        saved.SSID = "\"Home\"";
        home = wifi.addNetwork(saved);
    }

    private void associated(String ssid, int networkId, boolean withAddress) throws Exception {
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The connected test passes an address, while the timeout test leaves it out and never
        // sees wifi_connected.
        if (withAddress) shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.10"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static List<String> events() throws Exception {
        return PB01ProvisioningTest.names("PB01Wifi");
    }

    @Test
    public void connectJoinsTheTargetAndRestoreReturnsToTheEarlierNetwork() throws Exception {
        associated("Home", home, true);
        // Connect is refused until initialize has given the connector an activity and a target
        // object.
        assertFalse(PB01WifiConnector.connect("Cafe", "secret123"));
        assertTrue(PB01WifiConnector.initialize(activity, "PB01Wifi"));
        // A quote in the name and a backslash in the passphrase are taken as they are.
        assertTrue(PB01WifiConnector.connect("Cafe \"Nord\"", "secret\\123"));
        // The connection result is posted to the main looper, so the events appear only after it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("wifi_connecting", "wifi_connected"), events());
        assertTrue(PB01WifiConnector.isConnectedToTarget());
        final WifiConfiguration joined = wifi.getConfiguredNetworks().stream()
                .filter(network -> network.networkId != home).findFirst().get();
        // The raw name is wrapped in outer quotes without escaping its inner quotes, and the
        // passphrase below keeps its backslash in the same way.
        assertEquals("\"Cafe \"Nord\"\"", joined.SSID);
        assertEquals("\"secret\\123\"", joined.preSharedKey);

        assertTrue(PB01WifiConnector.restorePrevious());
        // Three seconds of looper time are given for the return to Home to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
        assertFalse(PB01WifiConnector.isConnectedToTarget());
    }

    @Test
    public void anAuthenticationErrorOrNoAddressBeforeTheDeadlineFails() throws Exception {
        // The host associates but never hands out an address.
        associated("Home", home, false);
        assertTrue(PB01WifiConnector.initialize(activity, "PB01Wifi"));
        assertTrue(PB01WifiConnector.connect("Cafe", "secret123"));
        shadowOf(Looper.getMainLooper()).idle();
        // A second connect is refused while the first attempt is still running.
        assertFalse(PB01WifiConnector.connect("Other", "secret123"));
        // A supplicant broadcast carrying ERROR_AUTHENTICATING ends the running attempt as
        // WIFI_AUTH_FAILED.
        activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("wifi_connecting", "wifi_failed:WIFI_AUTH_FAILED"), events());

        // After a failure a new attempt is accepted; with no address handed out, 45 seconds of
        // looper time take it past its deadline.
        assertTrue(PB01WifiConnector.connect("Cafe", "secret123"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals("wifi_failed:WIFI_CONNECT_TIMEOUT", events().get(events().size() - 1));
    }

    @Test
    public void invalidInputIsReportedWithoutJoining() throws Exception {
        assertTrue(PB01WifiConnector.initialize(activity, "PB01Wifi"));
        // Connect still returns true for bad input, but it reports the failure as an event instead
        // of joining.
        assertTrue(PB01WifiConnector.connect("", "secret123"));
        assertTrue(PB01WifiConnector.connect("Cafe", "short"));
        shadowOf(Looper.getMainLooper()).idle();
        // A password that is too short is reported as WIFI_AUTH_FAILED.
        assertEquals(List.of("wifi_failed:WIFI_SSID_REQUIRED", "wifi_failed:WIFI_AUTH_FAILED"), events());
        // Only the saved Home network is configured, so no configuration was added for the bad
        // input.
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }
}
