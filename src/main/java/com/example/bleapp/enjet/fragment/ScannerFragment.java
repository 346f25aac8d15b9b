/*
 * Shows a dialog that runs a Bluetooth LE scan for as long as it is open. getInstance takes the
 * adapter from the system, and onCreateDialog builds the list over mDevices and starts the scan.
 * Each scan result is moved to the UI thread and merged by address before the list redraws.
 * mIsScanning is the shared switch: a tap, Cancel or any other dismiss clears it through stopScan,
 * and results arriving after that are dropped.
 */
package com.example.bleapp.enjet.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.bleapp.enjet.R;
import com.example.bleapp.enjet.utils.ExtendedBluetoothDevice;

import java.util.ArrayList;

/**
 * Scan dialog: lists each device found while it is shown, once, by name and address. A tap hands
 * the device to the listener and closes; Cancel closes. Either stops the scan.
 */
public class ScannerFragment extends DialogFragment {

    /**
     * Receives the tapped device after the scan has stopped; registerListen keeps one listener and
     * replaces any earlier one.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    private BluetoothAdapter mBluetoothAdapter;
    private OnDeviceSelectedListener mListener;
    /**
     * Backing list of mAdapter: new entries are appended through the adapter, and rssi updates
     * change entries in place.
     */
    private final ArrayList<ExtendedBluetoothDevice> mDevices = new ArrayList<ExtendedBluetoothDevice>();
    /**
     * One probe reused for every lookup: addScannedDevice sets its address, then hands it to
     * indexOf.
     */
    private final ExtendedBluetoothDevice.AddressComparator mComparator = new ExtendedBluetoothDevice.AddressComparator();
    private ArrayAdapter<ExtendedBluetoothDevice> mAdapter;
    /**
     * True only after startLeScan succeeded and until stopScan; it keeps a second scan from
     * starting and stops late results from being added.
     */
    private boolean mIsScanning = false;

    public static ScannerFragment getInstance(Context context) {
        ScannerFragment fragment = new ScannerFragment();
        // The adapter may be null where the device has no Bluetooth; startScan then does nothing
        // and the list stays empty.
        fragment.mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return fragment;
    }

    public void registerListen(OnDeviceSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Resource id 0 is never used because getView inflates the two-line row itself, reusing
        // convertView when the list recycles a row.
        mAdapter = new ArrayAdapter<ExtendedBluetoothDevice>(getActivity(), 0, mDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                BluetoothDevice device = getItem(position).device;
                // A device that has not reported a name gives null or empty here and is shown with
                // the unknown-device string.
                String name = device.getName();
                ((TextView) view.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(name) ? getString(R.string.scanner_unknown_device) : name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
                return view;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.scanner_title);
        // The dialog closes itself after either click.
        builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stopping first means no more results arrive while the listener acts on the
                // chosen device.
                stopScan();
                if (mListener != null) {
                    mListener.onDeviceSelected(mAdapter.getItem(which).device);
                }
            }
        });
        // A null listener only dismisses; onDismiss then stops the scan.
        builder.setNegativeButton(R.string.cancel, null);
        startScan();
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every way of closing the dialog passes here, so the scan ends with it; stopScan does
        // nothing if a tap already stopped it.
        stopScan();
        super.onDismiss(dialog);
    }

    private void startScan() {
        if (mBluetoothAdapter != null && !mIsScanning) {
            // startLeScan returns false when the scan could not start; mIsScanning then stays
            // false and stopScan has nothing to stop.
            mIsScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    private void stopScan() {
        if (mIsScanning) {
            // stopLeScan needs the same callback object that startLeScan was given, which is why
            // mLeScanCallback is a field.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mIsScanning = false;
        }
    }

    /**
     * A device already listed, found by its address, only gets its rssi updated.
     */
    private void addScannedDevice(BluetoothDevice device, int rssi) {
        mComparator.address = device.getAddress();
        int index = mDevices.indexOf(mComparator);
        if (index >= 0) {
            mDevices.get(index).rssi = rssi;
            mAdapter.notifyDataSetChanged();
        } else {
            // A new address is appended through the adapter, which adds it to mDevices and
            // redraws; its bonded state is recorded only at this first sighting.
            mAdapter.add(new ExtendedBluetoothDevice(device, rssi, device.getBondState() == BluetoothDevice.BOND_BONDED));
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Results can still come in after the fragment is detached; with no activity there is
            // no UI thread to post to, so they are dropped.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because stopScan may have run between posting
                    // and running this.
                    if (mIsScanning) {
                        addScannedDevice(device, rssi);
                    }
                }
            });
        }
    };
}
