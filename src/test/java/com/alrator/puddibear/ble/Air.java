/*
 * Pumps Bluetooth traffic by hand between the two bridges through Robolectric shadows. advertise()
 * turns the box's advertiser data into a scan result. link() completes the phone's newest
 * connection and gives it a separate copy of the box's service. carry() then shuttles phone
 * writes, box notifications and phone reads until a full pass moves nothing. link() must run
 * before carry() can forward anything from the phone, since gatt, phoneRadio and phoneView stay
 * null until then; the counters and requestIds persist, so each write and notification is carried
 * once and each request gets a new id.
 */
package com.alrator.puddibear.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.ParcelUuid;

import host.bluetooth.AdvertiserStandIn;
import host.bluetooth.GattClientStandIn;
import host.bluetooth.GattServerStandIn;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The air between the phone (PB01BleBridge, GATT central) and the PB01 box (PB01PeripheralBridge,
 * GATT server) in one test process: it carries the box's advertisement into the phone's scan, the
 * phone's writes and reads to the box's server callbacks, and the box's notifications and read
 * responses back to the phone's GATT callback.
 */
final class Air {
    /**
     * The box's service and characteristics are looked up by these UUIDs; CCC is the standard
     * Client Characteristic Configuration descriptor.
     */
    static final UUID SERVICE = UUID.fromString("7d2e0001-6f4b-4f31-9d65-8a8b21d0b001");
    static final UUID IDENTITY = UUID.fromString("7d2e0002-6f4b-4f31-9d65-8a8b21d0b001");
    static final UUID COMMAND = UUID.fromString("7d2e0003-6f4b-4f31-9d65-8a8b21d0b001");
    static final UUID STATUS = UUID.fromString("7d2e0004-6f4b-4f31-9d65-8a8b21d0b001");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String BOX = "AA:BB:CC:DD:EE:01";
    static final String PHONE = "11:22:33:44:55:66";

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice phone = adapter.getRemoteDevice(PHONE);
    BluetoothGatt gatt;
    GattClientStandIn phoneRadio;
    BluetoothGattService phoneView;
    /**
     * These count how many phone writes and box notifications carry() has already forwarded, so
     * each pass handles only the new tail of those growing lists.
     */
    private int writesCarried;
    private int notificationsCarried;
    /**
     * This is the next request id handed to the box's server callbacks; it only grows, so no two
     * requests carried by this object share an id.
     */
    private int requestIds = 1;

    /**
     * Reads PB01PeripheralBridge's private static server field by reflection, so it returns
     * whatever server the bridge holds at the moment of the call; a missing field fails the test
     * as an AssertionError.
     */
    BluetoothGattServer server() {
        try {
            final Field field = PB01PeripheralBridge.class.getDeclaredField("server");
            field.setAccessible(true);
            return (BluetoothGattServer) field.get(null);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    GattServerStandIn boxRadio() {
        return Shadow.extract(server());
    }

    BluetoothGattServerCallback box() {
        return boxRadio().getGattServerCallback();
    }

    BluetoothGattCharacteristic boxSide(UUID characteristic) {
        return server().getService(SERVICE).getCharacteristic(characteristic);
    }

    /** The box's advertisement and scan response reach every running scan whose filters match it. */
    void advertise() {
        final AdvertiserStandIn advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        // The advertisement and the scan response are merged into one raw record, so scan filters
        // can match fields from either.
        final ScanRecord record = ScanRecord.parseFromBytes(
                record(advertiser.advertisement, advertiser.scanResponse));
        // The result carries the box's address, a fixed RSSI of -48 and a zero timestamp. Only
        // scans with at least one matching filter receive it, so a scan with no filters gets
        // nothing.
        final ScanResult result = new ScanResult(adapter.getRemoteDevice(BOX), record, -48, 0L);
        for (ShadowBluetoothLeScanner.ScanParams scan :
                shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Encodes only service UUIDs and service data as BLE AD structures: a length byte that counts
     * the type byte plus the payload, then the type, then the payload. A UUID entry has length 17
     * (type plus 16 bytes) and type 0x07. A service-data entry with 5 data bytes has length 1 + 16
     * + 5 = 22 and type 0x21. Other advertiser fields are left out.
     */
    private static byte[] record(AdvertiseData... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (AdvertiseData part : parts) {
            for (ParcelUuid uuid : part.getServiceUuids()) {
                out.write(17);
                out.write(0x07);
                out.writeBytes(littleEndian(uuid.getUuid()));
            }
            for (Map.Entry<ParcelUuid, byte[]> data : part.getServiceData().entrySet()) {
                out.write(1 + 16 + data.getValue().length);
                out.write(0x21);
                out.writeBytes(littleEndian(data.getKey().getUuid()));
                out.writeBytes(data.getValue());
            }
        }
        return out.toByteArray();
    }

    /**
     * Writes the low 64 bits and then the high 64 bits, each little-endian, which is the UUID's 16
     * canonical bytes fully reversed, the byte order BLE uses on air.
     */
    private static byte[] littleEndian(UUID uuid) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    /** The phone's connection attempt reaches the box: the link comes up and the phone discovers the box's services. */
    void link() {
        final List<BluetoothGatt> gatts =
                ((ShadowBluetoothDevice) Shadow.extract(adapter.getRemoteDevice(BOX))).getBluetoothGatts();
        // The newest BluetoothGatt that the phone opened toward the box is the one linked.
        gatt = gatts.get(gatts.size() - 1);
        phoneRadio = Shadow.extract(gatt);
        // The phone gets a copy of the box's service rather than the same objects, so values set
        // on the phone side never overwrite the server's characteristics.
        phoneView = copy(server().getService(SERVICE));
        phoneRadio.addDiscoverableService(phoneView);
        phoneRadio.allowCharacteristicNotification(phoneView.getCharacteristic(STATUS));
        box().onConnectionStateChange(phone, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        phoneRadio.notifyConnection(BOX);
        // After the connection callback, the phone's latest written bytes, if any, are taken as
        // its notification subscription and handed to the box as a CCC descriptor write; with no
        // write, the box sees no subscription.
        final byte[] subscription = phoneRadio.getLatestWrittenBytes();
        if (subscription != null) {
            box().onDescriptorWriteRequest(phone, requestIds++, boxSide(STATUS).getDescriptor(CCC),
                    false, true, 0, subscription);
        }
        // Delivers whatever the new connection set off on either side.
        carry();
    }

    /**
     * Mirrors the uuid, properties and permissions of each characteristic and descriptor; values
     * are not carried over, so the phone's copy starts empty.
     */
    private static BluetoothGattService copy(BluetoothGattService source) {
        final BluetoothGattService copy = new BluetoothGattService(source.getUuid(), source.getType());
        for (BluetoothGattCharacteristic characteristic : source.getCharacteristics()) {
            final BluetoothGattCharacteristic mirrored = new BluetoothGattCharacteristic(
                    characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                mirrored.addDescriptor(new BluetoothGattDescriptor(descriptor.getUuid(), descriptor.getPermissions()));
            }
            copy.addCharacteristic(mirrored);
        }
        return copy;
    }

    /** Frames that another central writes to the box. */
    void writeFrom(BluetoothDevice central, byte[] frame) {
        // Every write arrives at COMMAND as a single, non-prepared write at offset 0 that wants a
        // response, whichever device sent it.
        box().onCharacteristicWriteRequest(central, requestIds++, boxSide(COMMAND), false, true, 0, frame);
    }

    /** Carries everything in flight, in both directions, until the air is quiet. */
    void carry() {
        boolean moved;
        // Each pass can create new traffic (a write can make the box notify, and a notification
        // can make the phone write or read), so passes repeat until one moves nothing.
        do {
            moved = false;
            shadowOf(Looper.getMainLooper()).idle();
            while (phoneRadio != null && writesCarried < phoneRadio.written.size()) {
                writeFrom(phone, phoneRadio.written.get(writesCarried++));
                moved = true;
            }
            final List<GattServerStandIn.Sent> notifications = boxRadio().notifications;
            while (notificationsCarried < notifications.size()) {
                final GattServerStandIn.Sent sent = notifications.get(notificationsCarried++);
                // Notifications the box sent to other devices count as carried but are dropped, as
                // are any sent before link() created phoneView.
                if (sent.device.getAddress().equals(PHONE) && phoneView != null) {
                    final BluetoothGattCharacteristic status = phoneView.getCharacteristic(STATUS);
                    status.setValue(sent.value);
                    phoneRadio.getGattCallback().onCharacteristicChanged(gatt, status);
                }
                moved = true;
            }
            // Reads are removed as they are answered, unlike writes and notifications, which are
            // tracked by counters.
            while (phoneRadio != null && !phoneRadio.reads.isEmpty()) {
                answerRead(phoneRadio.reads.remove(0));
                moved = true;
            }
        } while (moved);
    }

    /** A long read: the phone asks slice after slice until one comes back short. */
    private void answerRead(BluetoothGattCharacteristic asked) {
        final ByteArrayOutputStream value = new ByteArrayOutputStream();
        // Each request asks at an offset equal to the bytes gathered so far and takes the box's
        // latest response as the slice. A slice shorter than 512 bytes ends the read: 700 bytes
        // come back as 512 then 188, while exactly 512 bytes needs a second, empty slice to end.
        while (true) {
            box().onCharacteristicReadRequest(phone, requestIds++, value.size(), boxSide(asked.getUuid()));
            final List<GattServerStandIn.Sent> responses = boxRadio().responses;
            final byte[] slice = responses.get(responses.size() - 1).value;
            value.writeBytes(slice);
            if (slice.length < 512) break;
        }
        // The assembled value goes into the phone's copy of the characteristic and is handed to
        // the phone's radio as the incoming read.
        asked.setValue(value.toByteArray());
        phoneRadio.readIncomingCharacteristic(asked);
    }
}
