/*
 * Connects the manager to a scanned device's address, handing it the scanner's callback so the
 * result reaches the scanner's handler. It runs on whichever thread processes the handler it is
 * posted to.
 */
package com.example.bleapp.enjet.backgroundscan;

import android.bluetooth.BluetoothDevice;

	class DeviceConnectRunnable implements Runnable {
		DeviceConnectRunnable(BackgroundScanAutoConnected scanner, BluetoothDevice device) {
			this.scanner = scanner;
			this.device = device;
		}

		public void run() {
			scanner.mEnjetManager.Connect(device.getAddress(), scanner.mEnjetManagerCallback);
		}

		private final BackgroundScanAutoConnected scanner;
		private final BluetoothDevice device;
	}
