// Stand-in for TaiDoc PCLinkLibrary's BleUtils (the Fora meter SDK is not served): a BLE scan that
// reports the meters in range (MeterManager) to its listener when scanning starts.
package com.taidoc.pclinklibrary.util;

import android.bluetooth.BluetoothAdapter;

import androidx.annotation.Nullable;

import com.taidoc.pclinklibrary.interfaces.BleUtilsListener;
import com.taidoc.pclinklibrary.meter.util.MeterManager;

public class BleUtils {
    /** Signal strength reported for a meter in range (dBm, near the phone). */
    private static final int NEAR_RSSI = -50;

    private final BluetoothAdapter adapter;
    private final BleUtilsListener listener;
    private boolean ready;
    private boolean scanning;

    public BleUtils(@Nullable BluetoothAdapter adapter, BleUtilsListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    public void initScanner() {
        ready = adapter != null && adapter.isEnabled();
    }

    public void scanLeDevice(boolean enable) {
        if (!enable || !ready) {
            scanning = false;
            return;
        }
        if (scanning) {
            return;
        }
        scanning = true;
        for (String address : MeterManager.getAddressesInRange()) {
            listener.onScanned(adapter.getRemoteDevice(address), NEAR_RSSI);
        }
    }
}
