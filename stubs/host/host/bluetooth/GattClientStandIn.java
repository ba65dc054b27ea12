// Stand-in for the phone's Bluetooth radio, GATT client side (part of the Android host): every
// characteristic write is recorded for the air to carry to the peripheral (Robolectric keeps only
// the last), and a read waits for the peripheral's answer, which the air delivers with
// readIncomingCharacteristic.
package host.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class GattClientStandIn extends ShadowBluetoothGatt
{
    public final List<byte[]> written = new ArrayList<>();
    public final List<BluetoothGattCharacteristic> reads = new ArrayList<>();

    @Implementation
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic)
    {
        written.add(characteristic.getValue().clone());
        return super.writeCharacteristic(characteristic);
    }

    @Implementation
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic)
    {
        reads.add(characteristic);
        return true;
    }
}
