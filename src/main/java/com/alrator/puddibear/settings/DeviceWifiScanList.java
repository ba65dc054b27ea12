/*
 * Reduces raw access-point entries to one per network for display. A network is an SSID and
 * security pair, and only the entry with the strongest signal for each pair is kept.
 */
package com.alrator.puddibear.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DeviceWifiScanList {
    static final class Entry {
        final String id;
        final String ssid;
        final String security;
        final int rssi;
        Entry(String id, String ssid, String security, int rssi) {
            this.id = id; this.ssid = ssid; this.security = security; this.rssi = rssi;
        }
    }

    /** Keeps the strongest entry for each SSID and security pair, in first-seen order. */
    static List<Entry> strongestPerNetwork(List<Entry> input) {
        // A LinkedHashMap keeps each pair in the position where it first appeared, even when a
        // stronger entry replaces it.
        Map<List<String>, Entry> chosen = new LinkedHashMap<>();
        if (input == null) return new ArrayList<>();
        for (Entry item : input) {
            if (item == null || item.ssid == null || item.ssid.isEmpty()) continue;
            // Arrays.asList gives value equality, so entries with equal SSID and security map to
            // the same key.
            List<String> key = Arrays.asList(item.ssid, item.security);
            Entry previous = chosen.get(key);
            // Only a strictly stronger signal replaces an entry, so ties keep the earlier one; for
            // example, -70 then -60 keeps -60.
            if (previous == null || item.rssi > previous.rssi) chosen.put(key, item);
        }
        return new ArrayList<>(chosen.values());
    }
}
