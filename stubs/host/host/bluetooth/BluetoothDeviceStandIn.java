// Stand-in for the device's Bluetooth bonding (part of the Android host): removeBond and
// cancelBondProcess, which Robolectric's BluetoothDevice leaves unimplemented. Removing a bond
// drops the device to BOND_NONE; the bond-state broadcast comes from the harness.
package host.bluetooth;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class BluetoothDeviceStandIn extends ShadowBluetoothDevice
{
    @Implementation
    protected boolean removeBond()
    {
        setBondState(BluetoothDevice.BOND_NONE);
        return true;
    }

    @Implementation
    protected boolean cancelBondProcess()
    {
        setBondState(BluetoothDevice.BOND_NONE);
        return true;
    }
}
