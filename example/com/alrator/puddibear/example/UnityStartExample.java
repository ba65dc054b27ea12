// The start: does Unity's part and no more. Under Robolectric it starts the Unity activity and
// calls the plug-ins as Unity's scripts would, printing each answer and each UnitySendMessage.
// Run: mvn -B -q test -Dtest=UnityStartExample -Dsurefire.failIfNoSpecifiedTests=false
package com.alrator.puddibear.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.alrator.puddibear.battery.PBBatteryMonitor;
import com.alrator.puddibear.ble.PB01QrGenerator;
import com.alrator.puddibear.settings.DeviceSettingsBridge;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {
    @Test
    public void run() throws Exception {
        final UnityPlayerActivity activity =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("started " + activity.getComponentName().flattenToShortString());

        // The device's battery state, as the system broadcasts it.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        System.out.println("PBBatteryMonitor.start -> " + PBBatteryMonitor.start(activity,
                (level, charging, valid) -> System.out.println(
                        "battery level=" + level + " charging=" + charging + " valid=" + valid)));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 36)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        PBBatteryMonitor.stop();

        final String png = PB01QrGenerator.generatePngBase64("PB01:7F3A-0042");
        System.out.println("PB01QrGenerator.generatePngBase64 -> " + png.length()
                + " base64 chars, starting " + png.substring(0, 12));

        // The app files volume's figures, as the device reports them: 4 GiB, 1 GiB free.
        ShadowStatFs.registerStats(activity.getFilesDir().getCanonicalFile(), 1 << 20, 1 << 18, 1 << 18);
        final DeviceSettingsBridge settings = new DeviceSettingsBridge(activity,
                json -> System.out.println("settings event " + json));
        System.out.println("DeviceSettingsBridge storage read -> "
                + settings.request("storage", "read", 1, "{}"));
        settings.close();
    }
}
