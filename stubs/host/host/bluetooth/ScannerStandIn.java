// Stand-in for the phone's BLE scanner (part of the Android host): as on a device, stopping a scan
// while Bluetooth is off throws IllegalStateException; Robolectric's scanner does not check.
package host.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class ScannerStandIn extends ShadowBluetoothLeScanner
{
    @Implementation
    protected void stopScan(final ScanCallback callback)
    {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            throw new IllegalStateException("BT Adapter is not turned ON");
        }
        super.stopScan(callback);
    }
}
