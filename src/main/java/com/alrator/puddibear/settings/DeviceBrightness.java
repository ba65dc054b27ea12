/*
 * Exposes screen brightness as a bridge module. read, set_auto and set_manual go through
 * DeviceBrightnessSettings backed by Settings.System, and the resulting state is turned into a
 * JSON payload. The first read registers one content observer for both the brightness value and
 * the mode keys. Each change re-reads the settings on the main looper and pushes the state or a
 * failure code through the owner's emit with operation id 0.
 */
package com.alrator.puddibear.settings;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

final class DeviceBrightness implements DeviceSettingsBridge.Module {
    private final DeviceSettingsBridge owner;
    private final DeviceBrightnessSettings settings;
    private final ContentObserver observer;
    /**
     * Kept per key so that a failed registration is retried on a later read, and so close knows
     * whether it must unregister.
     */
    private boolean observingValue;
    private boolean observingMode;

    DeviceBrightness(final DeviceSettingsBridge owner) {
        this.owner = owner;
        this.settings = new DeviceBrightnessSettings(new DeviceBrightnessSettings.Store() {
            @Override
            public int getInt(final String key) {
                // A missing setting reads as -1, which DeviceBrightnessSettings.read rejects as
                // read_failed.
                return Settings.System.getInt(owner.activity.getContentResolver(), key, -1);
            }
            @Override
            public boolean putInt(final String key, final int value) {
                return Settings.System.putInt(owner.activity.getContentResolver(), key, value);
            }
            @Override
            public boolean canWrite() {
                return Settings.System.canWrite(owner.activity);
            }
        });
        this.observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(final boolean selfChange) {
                DeviceBrightness.this.publish();
            }
        };
    }

    @Override
    public synchronized JSONObject request(
            final String action, final JSONObject arguments, final long operationId) throws Exception {
        try {
            if ("set_auto".equals(action)) return json(this.settings.setAutomatic(arguments.getBoolean("automatic")));
            if ("set_manual".equals(action)) return json(this.settings.setManual(arguments.getInt("value")));
            if (!"read".equals(action)) throw new DeviceSettingsBridge.Failure("unsupported", false);
            if (!this.observingValue) this.observingValue = this.observe(DeviceBrightnessSettings.VALUE);
            if (!this.observingMode) this.observingMode = this.observe(DeviceBrightnessSettings.MODE);
            return json(this.settings.read());
        } catch (final DeviceBrightnessSettings.Failure failure) {
            log(action, failure);
            throw new DeviceSettingsBridge.Failure(failure.code);
        } catch (final DeviceSettingsBridge.Failure failure) {
            throw failure;
        } catch (final SecurityException failure) {
            log(action, failure);
            throw failure;
        } catch (final Exception failure) {
            log(action, failure);
            throw new DeviceSettingsBridge.Failure("read".equals(action) ? "read_failed" : "write_failed");
        }
    }

    private boolean observe(final String key) {
        try {
            this.owner.activity.getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(key), false, this.observer);
            return true;
        } catch (final RuntimeException failure) {
            log("observe", failure);
            return false;
        }
    }

    private void publish() {
        try {
            final JSONObject data;
            // The read takes the module lock so it cannot interleave with a request's read, write
            // and verify steps. emit is called after the lock is released, because request already
            // holds the bridge lock when it takes this one.
            synchronized (this) {
                data = json(this.settings.read());
            }
            this.owner.emit("brightness", 0, "succeeded", "", data);
        } catch (final Exception failure) {
            log("observe_read", failure);
            // A SecurityException is reported as permission_denied, a settings Failure keeps its
            // code, and anything else is reported as read_failed.
            final String code = failure instanceof SecurityException
                    ? "permission_denied"
                    : failure instanceof DeviceBrightnessSettings.Failure
                            ? ((DeviceBrightnessSettings.Failure) failure).code
                            : "read_failed";
            this.owner.emit("brightness", 0, "failed", code, null);
        }
    }

    private static JSONObject json(final DeviceBrightnessSettings.State state) throws Exception {
        // Mode, setting and range are always reported as known. The actual display level is not
        // read, so actualKnown is false and actualSetting is -1.
        return new JSONObject()
                .put("modeKnown", true)
                .put("automatic", state.mode == DeviceBrightnessSettings.AUTOMATIC)
                .put("settingKnown", true)
                .put("setting", state.setting)
                .put("rangeKnown", true)
                .put("minimum", DeviceBrightnessSettings.MINIMUM)
                .put("maximum", DeviceBrightnessSettings.MAXIMUM)
                .put("actualKnown", false)
                .put("actualSetting", -1)
                .put("canWrite", state.canWrite);
    }

    private static void log(final String phase, final Exception failure) {
        // Logs only the failure code or the exception class name, never the message.
        Log.w("PBDeviceSettings", "brightness/" + phase + ": "
                + (failure instanceof DeviceBrightnessSettings.Failure
                ? ((DeviceBrightnessSettings.Failure) failure).code
                : failure.getClass().getSimpleName()));
    }

    @Override
    public synchronized void close() {
        try {
            // One observer instance serves both keys, so a single unregister removes both
            // registrations. The flags are reset even if unregistering throws.
            if (this.observingValue || this.observingMode) {
                this.owner.activity.getContentResolver().unregisterContentObserver(this.observer);
            }
        } finally {
            this.observingValue = false;
            this.observingMode = false;
        }
    }
}
