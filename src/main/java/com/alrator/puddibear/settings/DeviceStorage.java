/*
 * Reports the total and available bytes of the volume holding the app's private files directory,
 * along with the resolved path and the sample time; read is the only action it accepts.
 */
package com.alrator.puddibear.settings;

import android.os.StatFs;

import java.io.File;

import org.json.JSONObject;

final class DeviceStorage implements DeviceSettingsBridge.Module {
    private final DeviceSettingsBridge owner;

    DeviceStorage(final DeviceSettingsBridge owner) { this.owner = owner; }

    @Override
    public JSONObject request(final String action, final JSONObject arguments, final long operationId)
            throws Exception {
        if (!"read".equals(action)) throw new DeviceSettingsBridge.Failure("unsupported", false);
        final File files = this.owner.activity.getFilesDir().getCanonicalFile();
        final StatFs volume = new StatFs(files.getPath());
        final long total = volume.getTotalBytes();
        final long available = volume.getAvailableBytes();
        // A zero or negative total, negative free space, or more available than total is treated
        // as an unusable sample and reported as retryable read_failed.
        if (total <= 0 || available < 0 || available > total) {
            throw new DeviceSettingsBridge.Failure("read_failed");
        }
        return new JSONObject()
                .put("volume", files.getPath())
                .put("totalBytes", total)
                .put("availableBytes", available)
                .put("sampledAtMs", System.currentTimeMillis());
    }

    @Override
    public void close() {
        // No retained resources.
    }
}
