/*
 * Checks two byte-level parsers with hand-built input. IBoatingPacket must accept a broadcast
 * frame, report its counter, and keep that counter when later frames are refused. SpecScanRecord
 * must turn BLE advertising fields into service UUIDs and a name.
 */
package com.example.bleapp.enjet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import com.example.bleapp.enjet.packet.IBoatingPacket;
import com.example.bleapp.enjet.utils.SpecScanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    @Test
    public void broadcastFrameGivesItsCounterAndKeepsItOnABadFrame() {
        IBoatingPacket packet = new IBoatingPacket();
        assertTrue(packet.parseData(new byte[]{3, 0, 0, 0, 0, 0, 0, 0x34, (byte) 0xF2, 0, 0}));
        // Bytes 7 and 8 form the counter with the low byte first, so 0x34 then 0xF2 gives 0xF234.
        assertEquals(0xF234, packet.getCnt());
        // This frame is one byte shorter than the accepted one.
        assertFalse(packet.parseData(new byte[]{3, 0, 0, 0, 0, 0, 0, 1, 0, 0}));
        // This frame has the accepted length, but its first byte is 4 instead of 3.
        assertFalse(packet.parseData(new byte[]{4, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0}));
        assertEquals(0xF234, packet.getCnt());
    }

    @Test
    public void scanRecordReads32And128BitUuidsAndKeepsWhatPrecedesAFault() {
        SpecScanRecord record = SpecScanRecord.parseFromBytes(new byte[]{
                5, 0x05, 0x78, 0x56, 0x34, 0x12,
                17, 0x07, 0x0F, 0x0E, 0x0D, 0x0C, 0x0B, 0x0A, 0x09, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x00,
                4, 0x08, 'J', 'E', 'T',
                9, 0x03, 0x01});
        // Each field is a length byte, then a type, then data. The 32-bit UUID 0x12345678 is read
        // low byte first and widened with the Bluetooth base UUID. The 128-bit UUID comes out in
        // reverse byte order. The last field claims 9 bytes but holds only 2, so parsing stops
        // there and keeps the fields before it.
        assertEquals(Arrays.asList(
                ParcelUuid.fromString("12345678-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f")), record.getServiceUuids());
        assertEquals("JET", record.getDeviceName());

        // A zero length ends parsing at once, so neither list nor name is set.
        SpecScanRecord empty = SpecScanRecord.parseFromBytes(new byte[]{0, 0, 0});
        assertNull(empty.getServiceUuids());
        assertNull(empty.getDeviceName());
    }
}
