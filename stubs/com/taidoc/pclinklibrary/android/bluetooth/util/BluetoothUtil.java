// Stand-in for TaiDoc PCLinkLibrary's BluetoothUtil (the Fora meter SDK is not served): the phone's
// Bluetooth adapter and its devices by address.
package com.taidoc.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

public final class BluetoothUtil {
    private BluetoothUtil() {
    }

    @Nullable
    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    @Nullable
    public static BluetoothDevice getPairedDevice(String address) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter == null || address == null ? null : adapter.getRemoteDevice(address);
    }
}
