/*
 * Plays the engine controller's side of the link in Robolectric. It builds a device with the
 * engine's GATT service, drives the dashboard through scan, pick and connect, then pushes
 * notification frames and reads back what the app wrote. Most calls end by draining the main
 * looper, so the app's posted work has run before the test checks anything. gatt is set only by
 * accept, so send, notify and written need accept first.
 */
package com.example.bleapp.enjet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.example.bleapp.enjet.utils.EnjetManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test helper: plays the engine controller's side through Robolectric's Bluetooth shadows. */
final class Engine {
    /**
     * Default engine address, which the dashboard is also expected to store as the last connected
     * one.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    /**
     * Set by accept to the app's latest GATT, so it follows reconnects.
     */
    BluetoothGatt gatt;

    Engine(String address, String name) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // 2902 is the standard client configuration descriptor, which a client writes to turn
        // notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        // fff1 takes writes without response; the shadow records them for written().
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notify);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Bluetooth on, a GPS fix at (lat, lng, alt), then the dashboard as the user opens it. */
    static MainActivity openDashboard(double lat, double lng, double alt) {
        // The adapter is enabled before the activity is built, so the activity does not ask to
        // turn Bluetooth on.
        shadowOf(adapter()).setEnabled(true);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is in place before setup, so the first status frame already carries it.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng, alt));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Location location(double lat, double lng, double alt) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(alt);
        return location;
    }

    /** The dashboard's settings icon, this device advertising, the user picking it, and the link coming up. */
    static Engine connect(MainActivity main) {
        Engine engine = pick(main);
        engine.accept(engine.service);
        return engine;
    }

    static Engine pick(MainActivity main) {
        Engine engine = new Engine(ADDRESS, "JET-1");
        // While no engine is connected, the settings icon starts the scan dialog.
        main.findViewById(R.id.ivSetting).performClick();
        idle();
        // One advert at -60 with an empty record is enough to fill the pick list.
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(engine.device, -60, new byte[0]);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks row 0, the only device, which makes the app call connectGatt.
        dialog.getListView().performItemClick(null, 0, 0);
        idle();
        return engine;
    }

    /** Answers the app's latest connectGatt with the given service, and waits for the app's side of the link. */
    void accept(BluetoothGattService served) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT is taken, so a reconnect is answered on the new one.
        gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(served);
        // Lets the app's notification setup on the fff4 characteristic succeed.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(device.getAddress());
        // Only the engine service ends in a connected state; any other service is expected to
        // fail, so nothing is awaited.
        if (served == service) {
            waitUntil(() -> EnjetManager.getInstance().isConnect());
        }
        idle();
    }

    /** A notification frame 00 AA type 00 with the payload from byte 4. */
    void send(int type, int... payload) {
        // Byte 0 is zero, byte 1 is 0xAA, byte 2 is the type, byte 3 is zero, and the payload
        // starts at byte 4. More than 16 payload values overflows the 20-byte array. Values are
        // cut to bytes, so 0xE8 is stored as -24.
        byte[] frame = new byte[20];
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) type;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
        }
        notify(frame);
    }

    void notify(byte[] frame) {
        notify.setValue(frame);
        // Calls the app's GATT callback directly, as a notification from the remote would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
    }

    byte[] written() {
        // Only the latest write is kept, so each periodic resend replaces it.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    static void bluetoothState(int state) {
        // Only STATE_ON leaves the adapter enabled; TURNING_OFF and OFF both report it as
        // disabled.
        shadowOf(adapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) {
        // Polls up to 300 times, sleeping 10 ms of real time and draining the main looper each
        // round, about 3 s in all, before the final assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
