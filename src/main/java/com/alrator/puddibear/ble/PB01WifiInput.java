/*
 * Static checks on Wi-Fi form input: whether a scan capability string describes an open network,
 * and whether an SSID and password pass connection validation.
 */
package com.alrator.puddibear.ble;

import java.util.Locale;

final class PB01WifiInput
{
    private PB01WifiInput()
    {
    }

    static boolean isOpenNetwork(final String capabilities)
    {
        if (capabilities == null || capabilities.isEmpty())
            return false;

        // Only the ESS, IBSS and WPS tags are stripped, so "[ESS][WPS]" counts as open, while any
        // leftover tag such as "[WPA2-PSK-CCMP]" does not.
        final String remainder = capabilities.toUpperCase(Locale.ROOT)
                .replace("[ESS]", "")
                .replace("[IBSS]", "")
                .replace("[WPS]", "");
        return remainder.isEmpty();
    }

    static boolean canConnect(final String ssid,
                              final String password,
                              final boolean openNetwork)
    {
        if (ssid == null || ssid.trim().isEmpty())
            return false;

        return PB01WifiConnection.validate(
            ssid.trim(),
            openNetwork ? "open" : "wpa_psk",
            password).isEmpty();
    }
}
