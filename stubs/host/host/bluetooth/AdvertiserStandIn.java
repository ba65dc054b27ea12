// Stand-in for the PB01 box's advertising radio (part of the Android host): Robolectric's
// advertiser keeps only the advertisement, and the air needs the scan response too.
package host.bluetooth;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@Implements(BluetoothLeAdvertiser.class)
public class AdvertiserStandIn extends ShadowBluetoothLeAdvertiser
{
    public AdvertiseData advertisement;
    public AdvertiseData scanResponse;

    @Filter(order = Filter.Order.AFTER)
    protected void startAdvertising(final AdvertiseSettings settings,
                                    final AdvertiseData advertiseData,
                                    final AdvertiseData scanResponse,
                                    final AdvertiseCallback callback)
    {
        this.advertisement = advertiseData;
        this.scanResponse = scanResponse;
    }
}
