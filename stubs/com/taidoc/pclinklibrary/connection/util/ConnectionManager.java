// Stand-in for TaiDoc PCLinkLibrary's ConnectionManager (the Fora meter SDK is not served).
package com.taidoc.pclinklibrary.connection.util;

import android.os.Handler;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

public final class ConnectionManager {
    private ConnectionManager() {
    }

    public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler handler) {
        return new AndroidBluetoothConnection(handler);
    }
}
