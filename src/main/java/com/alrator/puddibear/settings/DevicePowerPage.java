package com.alrator.puddibear.settings;

import org.json.JSONObject;

/**
 * Power settings are not available; every request fails without retry.
 */
final class DevicePowerPage implements DeviceSettingsBridge.Module {
    @Override
    public JSONObject request(final String action, final JSONObject arguments, final long operationId)
            throws Exception {
        // Every action, including unknown ones, gets this same non-retryable code.
        throw new DeviceSettingsBridge.Failure("power_interface_unavailable", false);
    }

    @Override
    public void close() {
        // No retained resources.
    }
}
