/*
 * Parses a raw BLE advertisement byte array into the service UUIDs and local name it carries.
 * parseFromBytes walks the length-type-data structures and hands UUID lists to parseServiceUuids,
 * which widens 16- and 32-bit UUIDs onto the Bluetooth base UUID. The results are wrapped in a
 * holder read through two getters.
 */
package com.example.bleapp.enjet.utils;

import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The parts of a BLE advertisement that the scanners read: its service UUIDs and local name.
 */
public class SpecScanRecord {
    private static final String TAG = "SpecScanRecord";

    /**
     * AD type codes from the Bluetooth assigned numbers; other types, such as flags or
     * manufacturer data, are skipped.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;

    // Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB; short UUIDs fill its first 32 bits.
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /**
     * Null when the record held no service UUID, never an empty list.
     */
    private final List<ParcelUuid> mServiceUuids;
    /**
     * Null when no name field was found; when both a short and a complete name appear, the later
     * one wins.
     */
    private final String mDeviceName;

    private SpecScanRecord(List<ParcelUuid> serviceUuids, String deviceName) {
        mServiceUuids = serviceUuids;
        mDeviceName = deviceName;
    }

    /**
     * Reads the AD structures, each a length byte, a type byte and length - 1 data bytes, up to a
     * 0 length or the end. A malformed record keeps what was read before the fault.
     */
    public static SpecScanRecord parseFromBytes(byte[] scanRecord) {
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        String deviceName = null;
        int currentPos = 0;
        try {
            // A null record ends the loop at once and gives an instance with no UUIDs and no name.
            while (scanRecord != null && currentPos < scanRecord.length) {
                int length = scanRecord[currentPos++] & 0xFF;
                // A 0 length marks the end of the significant part; the zero padding after it is
                // not read.
                if (length == 0) {
                    break;
                }
                // The length byte counts the type byte, so the data is one shorter: length 3 with
                // type 0x03 carries two bytes, one 16-bit UUID.
                int dataLength = length - 1;
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // A field running past the end throws here and is caught below, keeping
                        // what came before.
                        deviceName = new String(scanRecord, currentPos, dataLength, Charset.forName("UTF-8"));
                        break;
                }
                // Steps past the data of every type, handled or not; for a record starting 02 01
                // 06, the flags field is skipped and the next length is read at position 3.
                currentPos += dataLength;
            }
        } catch (Exception e) {
            // Out-of-range reads from a length that claims more bytes than remain end up here; the
            // UUIDs and name read so far are kept.
            Log.e(TAG, "unable to parse scan record at " + currentPos + ": " + e);
        }
        return new SpecScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, deviceName);
    }

    // UUIDs are sent low byte first.
    private static void parseServiceUuids(byte[] scanRecord, int pos, int dataLength, int uuidLength, List<ParcelUuid> serviceUuids) {
        // Steps one UUID at a time and stops when fewer than uuidLength bytes remain, so a
        // trailing partial UUID is ignored.
        for (int end = pos + dataLength; pos + uuidLength <= end; pos += uuidLength) {
            long low = 0;
            long high = 0;
            // Walks from the last byte to the first, so the last byte received becomes the most
            // significant; bytes 8 to 15 exist only for 128-bit UUIDs and go to high.
            for (int i = uuidLength - 1; i >= 0; i--) {
                int b = scanRecord[pos + i] & 0xFF;
                if (i >= 8) {
                    high = (high << 8) | b;
                } else {
                    low = (low << 8) | b;
                }
            }
            // Short UUIDs go into bits 32 to 63 of the base: bytes 0x0F 0x18 give 0x180F, so the
            // result is 0000180f-0000-1000-8000-00805f9b34fb.
            serviceUuids.add(new ParcelUuid(uuidLength == 16 ? new UUID(high, low)
                    : new UUID(BASE_UUID_MSB | (low << 32), BASE_UUID_LSB)));
        }
    }

    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String toString() {
        return "SpecScanRecord [mServiceUuids=" + mServiceUuids + ", mDeviceName=" + mDeviceName + "]";
    }
}
