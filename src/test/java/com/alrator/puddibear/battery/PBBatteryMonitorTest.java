/*
 * Checks that PBBatteryMonitor reports a level, charging and valid reading to its listener when
 * started, taken from the sticky battery broadcast, then again only when a later broadcast changes
 * that reading, and never after stop. Each listener here appends "level/charging/valid" strings to
 * reports. send() delivers a broadcast and then runs the main looper, so the receiver has fired
 * before the assertions read reports.
 */
package com.alrator.puddibear.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PBBatteryMonitorTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> reports = new ArrayList<>();

    @After
    public void tearDown() {
        // Start and stop are static calls, so a registration left by one test would keep reporting
        // into the next.
        PBBatteryMonitor.stop();
    }

    private static Intent battery(int level, int scale, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    private void send(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean start() {
        return PBBatteryMonitor.start(activity,
                (level, charging, valid) -> reports.add(level + "/" + charging + "/" + valid));
    }

    @Test
    public void startReportsTheStickyStateThenOnlyChangesUntilStop() {
        activity.sendStickyBroadcast(battery(37, 50, BatteryManager.BATTERY_STATUS_CHARGING, 0));
        assertTrue(start());
        // The sticky 37 of 50 reads as 74 percent, and the charging status makes charging true.
        assertEquals(List.of("74/true/true"), reports);

        // A repeat of the same reading adds nothing; 36 of 50 is a change, read as 72 and not
        // charging.
        send(battery(37, 50, BatteryManager.BATTERY_STATUS_CHARGING, 0));
        send(battery(36, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(List.of("74/true/true", "72/false/true"), reports);

        PBBatteryMonitor.stop();
        send(battery(10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(2, reports.size());
    }

    @Test
    public void missingStickyAndBadScaleReadAsInvalidAndPluggedCountsAsCharging() {
        assertTrue(start());
        // With no sticky broadcast yet, start still reports once, as level 0, not charging and not
        // valid.
        assertEquals(List.of("0/false/false"), reports);

        // Scale 0 yields the same invalid reading as the start report, so nothing new is reported;
        // a USB plug counts as charging even with a discharging status.
        send(battery(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        send(battery(100, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(List.of("0/false/false", "100/true/true"), reports);
    }

    @Test
    public void aSecondStartReplacesTheFirstAndNullArgumentsRegisterNothing() {
        final List<String> first = new ArrayList<>();
        PBBatteryMonitor.start(activity, (level, charging, valid) -> first.add(level + ""));
        assertTrue(start());
        send(battery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // The first listener got only its own start report, because the second start replaced it;
        // reports holds its start report plus level 20.
        assertEquals(1, first.size());
        assertEquals(2, reports.size());

        assertFalse(PBBatteryMonitor.start(null, (level, charging, valid) -> reports.add("x")));
        // Level 30 is a change, so the unchanged count shows that no listener reports after a
        // start refused for a null activity.
        send(battery(30, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(2, reports.size());
    }
}
