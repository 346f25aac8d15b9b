/*
 * Robolectric tests for the background auto-connect scanner. Fake advertisements go into the one
 * registered LE scan callback, and the tests check which advertisement starts a GATT connection.
 * They also check the toasts on connect, drop and error, and when scanning restarts or stops.
 * Before each test the shadow adapter is turned on and a fresh Engine is built at the default
 * address.
 */
package com.example.bleapp.enjet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;

import com.example.bleapp.enjet.backgroundscan.BackgroundScanAutoConnected;
import com.example.bleapp.enjet.utils.EnjetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BackgroundScanTest {
    // service ffe0 (16-bit), local name ENJET
    private static final byte[] ENJET_ADV = {3, 0x03, (byte) 0xE0, (byte) 0xFF, 6, 0x09, 'E', 'N', 'J', 'E', 'T'};
    /**
     * OTHER_ADV has the same service entry as ENJET_ADV but a different name, and NO_SERVICE_ADV
     * keeps the name without the service, so each of the two checks is tested on its own.
     */
    private static final byte[] OTHER_ADV = {3, 0x03, (byte) 0xE0, (byte) 0xFF, 6, 0x09, 'O', 'T', 'H', 'E', 'R'};
    private static final byte[] NO_SERVICE_ADV = {6, 0x09, 'E', 'N', 'J', 'E', 'T'};

    private final BackgroundScanAutoConnected scanner = BackgroundScanAutoConnected.getInstance();
    private Engine engine;

    @Before
    public void bluetoothOn() {
        shadowOf(Engine.adapter()).setEnabled(true);
        engine = new Engine(Engine.ADDRESS, "ENJET");
    }

    private boolean scanning() {
        // Scanning counts as on while any LE scan callback is registered with the shadow adapter.
        return !shadowOf(Engine.adapter()).getLeScanCallbacks().isEmpty();
    }

    private void advertise(Engine from, byte[] record) {
        // getSingleLeScanCallback needs exactly one registered callback; idling lets the scanner's
        // posted work run before the test checks anything.
        shadowOf(Engine.adapter()).getSingleLeScanCallback().onLeScan(from.device, -50, record);
        Engine.idle();
    }

    @Test
    public void connectsToTheDeviceNamedEnjetAndScansAgainAfterADrop() {
        scanner.startAutoConnect();
        advertise(new Engine("00:11:22:33:44:66", "OTHER"), OTHER_ADV);
        advertise(engine, NO_SERVICE_ADV);
        // Neither the wrong name nor the missing service may lead to a connectGatt call on the
        // device.
        assertTrue(shadowOf(engine.device).getBluetoothGatts().isEmpty());

        advertise(engine, ENJET_ADV);
        // Scanning stops as soon as the matching device is seen, and the scanner reports being in
        // login until the link is up.
        assertFalse(scanning());
        assertTrue(scanner.isInLogin());
        engine.accept(engine.service);
        Engine.waitUntil(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(scanner.isInLogin());

        // A drop from the remote side turns scanning back on, and stopAutoConnect then removes the
        // callback.
        shadowOf(engine.gatt).notifyDisconnection(Engine.ADDRESS);
        Engine.idle();
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(scanning());
        scanner.stopAutoConnect();
        assertFalse(scanning());
    }

    @Test
    public void errorToastsAndScansAgain() {
        scanner.startAutoConnect();
        advertise(engine, ENJET_ADV);
        // A service other than the engine's: the link comes up but setup fails, so the scanner
        // shows the error toast and goes back to scanning.
        engine.accept(new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertTrue(ShadowToast.showedToast("Something went wrong"));
        assertFalse(EnjetManager.getInstance().isConnect());
        assertTrue(scanning());
    }

    @Test
    public void bluetoothOnOffRestartsAndStopsIt() {
        // There is no startAutoConnect call here: the state-change broadcast alone starts the
        // scan, and turning Bluetooth off stops it.
        Engine.bluetoothState(BluetoothAdapter.STATE_ON);
        assertTrue(scanning());
        Engine.bluetoothState(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(scanning());
    }
}
