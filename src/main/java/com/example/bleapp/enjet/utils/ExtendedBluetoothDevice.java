package com.example.bleapp.enjet.utils;

import android.bluetooth.BluetoothDevice;

/**
 * This class contains both references to {@link android.bluetooth.BluetoothDevice} along with
 * the detection parameters.
 */
public class ExtendedBluetoothDevice {
    public BluetoothDevice device;
    public int rssi;
    public boolean isBonded;

    public ExtendedBluetoothDevice(BluetoothDevice device, int rssi, boolean isBonded) {
        this.device = device;
        this.rssi = rssi;
        this.isBonded = isBonded;
    }

    /**
     * Devices are equal when they have the same address.
     *
     * @param o other object
     * @return True if other object has the same address, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        // Only device addresses are compared, so rssi and isBonded do not affect equality. Both
        // devices must be non-null.
        return o instanceof ExtendedBluetoothDevice ?
                device.getAddress().equals(((ExtendedBluetoothDevice) o).device.getAddress()) :
                super.equals(o);
    }

    /**
     * Lets a list of ExtendedBluetoothDevice be searched by a bare address. Lookups such as
     * indexOf call equals on the argument, so this object's equals runs against each element.
     */
    @SuppressWarnings("unused")
    public static class AddressComparator {
        public String address;

        /**
         * Devices are equal when they have the same address.
         *
         * @param o other object
         * @return True if other object has the same address, false otherwise.
         */
        @Override
        public boolean equals(Object o) {
            // address must be set before this is called.
            return o instanceof ExtendedBluetoothDevice ?
                    address.equals(((ExtendedBluetoothDevice) o).device.getAddress()) :
                    super.equals(o);
        }
    }
}
