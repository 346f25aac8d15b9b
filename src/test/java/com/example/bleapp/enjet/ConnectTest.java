/*
 * End-to-end Robolectric tests of the dashboard's connection path. They cover enabling Bluetooth,
 * scanning and picking an engine from a dialog, bringing the GATT link up, and the status frame
 * the app then writes every two seconds. Engine helpers play the remote side. Other tests cover a
 * device without the engine service, a dropped link that reconnects without a new pick, and
 * Bluetooth being switched off and on.
 */
package com.example.bleapp.enjet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.example.bleapp.enjet.utils.EnjetManager;
import com.example.bleapp.enjet.utils.ExtendedBluetoothDevice;
import com.example.bleapp.enjet.utils.SPConfigInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void asksToTurnBluetoothOnAndClosesWhenRefused() {
        // openDashboard is not used here, so the shadow adapter stays off and the activity asks to
        // enable it as it starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void scanPickConnectAndSendAppStatus() {
        MainActivity main = Engine.openDashboard(22.5, 113.25, 300.7);
        main.findViewById(R.id.ivSetting).performClick();
        Engine.idle();
        Engine one = new Engine(Engine.ADDRESS, "JET-1");
        Engine two = new Engine("00:11:22:33:44:66", "JET-2");
        BluetoothAdapter.LeScanCallback scan = shadowOf(Engine.adapter()).getSingleLeScanCallback();
        // Three rounds of adverts: JET-1 at -60, -61 and -62, and JET-2 always at -70.
        for (int i = 0; i < 3; i++) {
            scan.onLeScan(one.device, -60 - i, new byte[0]);
            scan.onLeScan(two.device, -70, new byte[0]);
        }
        Engine.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Each device is listed once, and the first row carries JET-1's latest reading, -62, not
        // its first one.
        assertEquals(-62, ((ExtendedBluetoothDevice) dialog.getListView().getAdapter().getItem(0)).rssi);
        // getView builds the row, so the name and address fields can be read as the user sees
        // them.
        View row = dialog.getListView().getAdapter().getView(1, null, dialog.getListView());
        assertEquals("JET-2", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("00:11:22:33:44:66", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        dialog.getListView().performItemClick(null, 0, 0);
        Engine.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Picking a row stops the scan and shows a progress dialog until the link is up.
        assertTrue(shadowOf(Engine.adapter()).getLeScanCallbacks().isEmpty());

        one.accept(one.service);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.setting_text), ((TextView) main.findViewById(R.id.tvSetting)).getText().toString());
        assertEquals(Engine.ADDRESS, SPConfigInfo.getLastConnectedAddress(RuntimeEnvironment.getApplication()));
        byte[] status = one.written();
        // The status frame starts 00 AA, type 1, then two zero bytes; the position follows as
        // big-endian floats, which is ByteBuffer's default order.
        assertArrayEquals(new byte[]{0x00, (byte) 0xAA, 1, 0, 0}, Arrays.copyOf(status, 5));
        ByteBuffer frame = ByteBuffer.wrap(status);
        assertEquals(22.5f, frame.getFloat(5), 0f);
        assertEquals(113.25f, frame.getFloat(9), 0f);
        // Altitude is stored as a little-endian whole number: 300.7 becomes 300, which is 0x012C,
        // written low byte first.
        assertArrayEquals(new byte[]{0x2C, 0x01}, Arrays.copyOfRange(status, 17, 19));

        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1900));
        // At 1.9 s the latest write is still the same array. At 2 s a new array with the same
        // first 13 bytes has been written, so the frame is rebuilt and resent every 2 s.
        assertSame(status, one.written());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotSame(status, one.written());
        assertArrayEquals(Arrays.copyOf(status, 13), Arrays.copyOf(one.written(), 13));

        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // A new fix reaches the next resend: after 2 s, both floats and the altitude byte carry
        // the new values.
        shadowOf(lm).simulateLocation(Engine.location(31.75, 121.5, 12));
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(31.75f, ByteBuffer.wrap(one.written()).getFloat(5), 0f);
        assertEquals(121.5f, ByteBuffer.wrap(one.written()).getFloat(9), 0f);
        assertEquals(12, one.written()[17]);

        main.findViewById(R.id.ivSetting).performClick();
        // Once connected, the settings icon opens SettingActivity instead of the scan dialog.
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceWithoutEngineServiceGivesErrorToast() {
        MainActivity main = Engine.openDashboard(0, 0, 0);
        // The link comes up but without the engine service, so accept does not wait for isConnect
        // here.
        Engine.pick(main).accept(new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        // The failure toast fills the resource's format argument with the text 1.
        assertTrue(ShadowToast.showedToast(String.format(main.getString(R.string.failed_to_connect_remote), "1")));
        assertFalse(EnjetManager.getInstance().isConnect());
        assertEquals(main.getString(R.string.no_connect_to_bluetooth), ((TextView) main.findViewById(R.id.tvMachineCode)).getText().toString());
    }

    @Test
    public void droppedLinkReconnectsAndBluetoothOffOnClosesAndReopens() {
        MainActivity main = Engine.openDashboard(0, 0, 0);
        Engine engine = Engine.connect(main);
        shadowOf(engine.gatt).notifyDisconnection(Engine.ADDRESS);
        Engine.idle();
        assertEquals(main.getString(R.string.error_disconnect), ShadowToast.getTextOfLatestToast());
        // A second connectGatt on the same device shows that the app reconnects after the drop
        // without a new pick.
        assertEquals(2, shadowOf(engine.device).getBluetoothGatts().size());
        engine.accept(engine.service);
        assertTrue(EnjetManager.getInstance().isConnect());

        Engine.bluetoothState(BluetoothAdapter.STATE_OFF);
        assertFalse(EnjetManager.getInstance().isConnect());
        // Turning Bluetooth off both clears the connected flag and closes the GATT; turning it
        // back on opens a third one.
        assertTrue(shadowOf(engine.gatt).isClosed());
        Engine.bluetoothState(BluetoothAdapter.STATE_ON);
        assertEquals(3, shadowOf(engine.device).getBluetoothGatts().size());
        engine.accept(engine.service);
        assertTrue(EnjetManager.getInstance().isConnect());
    }
}
