// Stand-in for TaiDoc PCLinkLibrary's BleUtilsListener (the Fora meter SDK is not served): what a BLE
// scan reports.
package com.taidoc.pclinklibrary.interfaces;

import android.bluetooth.BluetoothDevice;

public interface BleUtilsListener {
    void onScanned(BluetoothDevice device, int rssi);

    void onLost(BluetoothDevice device);
}
