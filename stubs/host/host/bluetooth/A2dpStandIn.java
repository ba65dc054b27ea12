// Stand-in for the device's Bluetooth A2DP stack (part of the Android host): the connection policy,
// connect and disconnect calls that Robolectric's BluetoothA2dp leaves unimplemented. Policies
// start as allowed; connect is refused for a forbidden device. Connection changes themselves come
// from the harness, as the system's broadcasts would.
package host.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

@Implements(BluetoothA2dp.class)
public class A2dpStandIn extends ShadowBluetoothA2dp
{
    private final Map<String, Integer> policies = new HashMap<>();
    /** Each connect and disconnect asked for, as "connect AA:..." or "disconnect AA:...". */
    public final List<String> requests = new ArrayList<>();

    @Implementation
    protected int getConnectionPolicy(final BluetoothDevice device)
    {
        return policies.getOrDefault(device.getAddress(), BluetoothProfile.CONNECTION_POLICY_ALLOWED);
    }

    @Implementation
    protected boolean setConnectionPolicy(final BluetoothDevice device, final int policy)
    {
        policies.put(device.getAddress(), policy);
        return true;
    }

    @Implementation
    protected boolean connect(final BluetoothDevice device)
    {
        requests.add("connect " + device.getAddress());
        return getConnectionPolicy(device) != BluetoothProfile.CONNECTION_POLICY_FORBIDDEN;
    }

    @Implementation
    protected boolean disconnect(final BluetoothDevice device)
    {
        requests.add("disconnect " + device.getAddress());
        return true;
    }
}
