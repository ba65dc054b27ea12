/*
 * Reads and writes the system brightness mode and manual level through a Store, checking write
 * permission first and reading back every change. read rejects any mode other than manual or
 * automatic, and any level outside 0..255, with read_failed. Writes clamp the level to 10..255,
 * and failures surface as Failure exceptions carrying a short code.
 */
package com.alrator.puddibear.settings;

import android.provider.Settings;

final class DeviceBrightnessSettings {
    static final String MODE = Settings.System.SCREEN_BRIGHTNESS_MODE;
    static final String VALUE = Settings.System.SCREEN_BRIGHTNESS;
    static final int MANUAL = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    static final int AUTOMATIC = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    static final int MINIMUM = 10;
    static final int MAXIMUM = 255;

    interface Store {
        int getInt(String key) throws Exception;
        boolean putInt(String key, int value) throws Exception;
        boolean canWrite();
    }

    static final class State {
        final int mode;
        final int setting;
        final boolean canWrite;

        State(final int mode, final int setting, final boolean canWrite) {
            this.mode = mode;
            this.setting = setting;
            this.canWrite = canWrite;
        }
    }

    static final class Failure extends Exception {
        final String code;

        Failure(final String code) {
            super(code);
            this.code = code;
        }
    }

    private final Store store;

    DeviceBrightnessSettings(final Store store) { this.store = store; }

    State read() throws Exception {
        final int mode = this.store.getInt(MODE);
        final int value = this.store.getInt(VALUE);
        // Levels below MINIMUM pass the read check even though writes clamp to it. A stored 5
        // reads fine but is saved as 10 on a switch to manual.
        if ((mode != MANUAL && mode != AUTOMATIC) || value < 0 || value > MAXIMUM) {
            throw new Failure("read_failed");
        }
        return new State(mode, value, this.store.canWrite());
    }

    State setAutomatic(final boolean automatic) throws Exception {
        final State before = this.read();
        if (!before.canWrite) throw new Failure("permission_denied");
        // When the mode is already the requested one, the current state is returned without
        // writing anything.
        if (before.mode == (automatic ? AUTOMATIC : MANUAL)) return before;
        final int preservedSetting = bound(before.setting);
        try {
            // Switching to manual writes the clamped level before the mode, so manual mode starts
            // from an in-range value.
            if (!automatic) this.put(VALUE, preservedSetting);
            this.put(MODE, automatic ? AUTOMATIC : MANUAL);
            final State after = this.read();
            if (after.mode != (automatic ? AUTOMATIC : MANUAL)
                    || (!automatic && after.setting != preservedSetting)) {
                throw new Failure("verification_failed");
            }
            return after;
        } catch (final Exception failure) {
            // Any failure once writing has started rolls both keys back to the earlier state as a
            // best effort, then rethrows the original failure.
            try {
                this.put(MODE, before.mode);
                this.put(VALUE, before.setting);
            } catch (final Exception ignored) {
                // Preserve the original operation failure.
            }
            throw failure;
        }
    }

    State setManual(final int requested) throws Exception {
        final State before = this.read();
        if (!before.canWrite) throw new Failure("permission_denied");
        // A manual level is accepted only in manual mode. In automatic mode the call fails with
        // mode_changed instead of switching modes.
        if (before.mode != MANUAL) throw new Failure("mode_changed");
        // The request is clamped before writing, so 300 becomes 255 and 3 becomes 10. The
        // read-back must equal the clamped value.
        final int value = bound(requested);
        this.put(VALUE, value);
        final State after = this.read();
        if (after.mode != MANUAL || after.setting != value) {
            throw new Failure("verification_failed");
        }
        return after;
    }

    private static int bound(final int value) {
        return Math.max(MINIMUM, Math.min(MAXIMUM, value));
    }

    private void put(final String key, final int value) throws Exception {
        if (!this.store.putInt(key, value)) throw new Failure("write_failed");
    }
}
