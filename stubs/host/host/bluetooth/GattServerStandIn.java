// Stand-in for the PB01 box's Bluetooth radio, GATT server side (part of the Android host): the
// responses and notifications that Robolectric's BluetoothGattServer refuses. Each one is recorded
// for the air to carry to the central; a notification is confirmed with onNotificationSent on the
// main looper, as the stack does once it has gone out, unless the stack is stalled.
package host.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@Implements(BluetoothGattServer.class)
public class GattServerStandIn extends ShadowBluetoothGattServer
{
    /** What went out over the air: a response or a notification to one central. */
    public static final class Sent
    {
        public final BluetoothDevice device;
        public final int requestId;
        public final int status;
        public final byte[] value;

        Sent(final BluetoothDevice device, final int requestId, final int status, final byte[] value)
        {
            this.device = device;
            this.requestId = requestId;
            this.status = status;
            this.value = value == null ? new byte[0] : value.clone();
        }
    }

    public final List<Sent> responses = new ArrayList<>();
    public final List<Sent> notifications = new ArrayList<>();
    /** A stalled stack sends notifications but never confirms them with onNotificationSent. */
    public boolean stalled;

    @Implementation
    protected boolean sendResponse(final BluetoothDevice device, final int requestId, final int status,
                                   final int offset, final byte[] value)
    {
        responses.add(new Sent(device, requestId, status, value));
        return true;
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(final BluetoothDevice device,
                                                  final BluetoothGattCharacteristic characteristic,
                                                  final boolean confirm)
    {
        notifications.add(new Sent(device, 0, BluetoothGatt.GATT_SUCCESS, characteristic.getValue()));
        if (!stalled) {
            new Handler(Looper.getMainLooper()).post(
                () -> getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS));
        }
        return true;
    }
}
