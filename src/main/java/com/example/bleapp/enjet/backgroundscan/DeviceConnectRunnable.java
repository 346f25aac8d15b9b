package com.example.bleapp.enjet.backgroundscan;

import android.bluetooth.BluetoothDevice;

	/**
	 * Connects to the device's address. Results arrive through the scanner's mEnjetManagerCallback
	 * and its handler.
	 */
	class DeviceConnectRunnable implements Runnable {
		DeviceConnectRunnable(BackgroundScanAutoConnected scanCallback, BluetoothDevice device) {
			this.scanCallback = scanCallback;
			this.device = device;
		}

		public void run() {
			scanCallback.mEnjetManager.Connect(device.getAddress(), scanCallback.mEnjetManagerCallback);
		}

		private final BackgroundScanAutoConnected scanCallback;
		private final BluetoothDevice device;
	}
