package com.alrator.puddibear.ble;

import java.lang.reflect.Field;

/**
 * The host's part between tests: each test runs as a fresh app process, so PB01WifiConnector's
 * process-wide state (the cached WifiManager and receiver of an earlier test's app) starts anew.
 */
public final class WifiProcessReset {
    private WifiProcessReset() {}

    public static void freshProcess() {
        try {
            for (String name : new String[] {"manager", "context", "callbackObject", "targetSsid",
                    "blePrevious", "connection", "bleConnection"}) {
                set(name, null);
            }
            set("registered", false);
            set("settingsState", "{}");
            final Field current = PB01WifiOperationCoordinator.class.getDeclaredField("current");
            current.setAccessible(true);
            current.set(PB01WifiOperationCoordinator.SHARED, null);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    private static void set(String name, Object value) throws ReflectiveOperationException {
        final Field field = PB01WifiConnector.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
