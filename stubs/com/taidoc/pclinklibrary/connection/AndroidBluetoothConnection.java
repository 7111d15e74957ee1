// Stand-in for TaiDoc PCLinkLibrary's AndroidBluetoothConnection (the Fora meter SDK is not served): the
// BLE link to a paired Fora meter. Listening finds a paired meter that is in range (MeterManager) and
// reports it to the handler (message 1, arg1 6); LeConnect then links to it (state 3).
package com.taidoc.pclinklibrary.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.taidoc.pclinklibrary.meter.util.MeterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AndroidBluetoothConnection {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTED = 3;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int STATE_METER_FOUND = 6;

    /** Told when the link to a meter is made or closed. */
    public interface LeConnectedListener {
        void onConnectionChanged(boolean connected);
    }

    private final Handler handler;
    private final List<String> pairedAddresses = new ArrayList<>();
    private volatile int state = STATE_NONE;
    private volatile String connectedDeviceAddress;
    private LeConnectedListener leConnectedListener;

    public AndroidBluetoothConnection(Handler handler) {
        this.handler = handler;
    }

    /** The paired meters' addresses (the map's values); the connection type is not used here. */
    public synchronized void updatePairedList(Map<String, String> pairedDevices, int connectionType) {
        pairedAddresses.clear();
        pairedAddresses.addAll(pairedDevices.values());
    }

    public int getState() {
        return state;
    }

    @Nullable
    public String getConnectedDeviceAddress() {
        return connectedDeviceAddress;
    }

    public synchronized void LeListen() {
        state = STATE_LISTEN;
        for (String address : pairedAddresses) {
            if (MeterManager.isInRange(address)) {
                connectedDeviceAddress = address;
                handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_METER_FOUND, -1).sendToTarget();
                return;
            }
        }
    }

    public void LeConnect(Context context, BluetoothDevice device) {
        if (device != null && MeterManager.isInRange(device.getAddress())) {
            connectedDeviceAddress = device.getAddress();
            state = STATE_CONNECTED;
        }
    }

    public void LeConnected(BluetoothDevice device) {
        LeConnectedListener listener = leConnectedListener;
        if (listener != null) {
            listener.onConnectionChanged(state == STATE_CONNECTED);
        }
    }

    public void setLeConnectedListener(@Nullable LeConnectedListener listener) {
        leConnectedListener = listener;
    }

    public void LeDisconnect() {
        boolean wasConnected = state == STATE_CONNECTED;
        state = STATE_NONE;
        connectedDeviceAddress = null;
        LeConnectedListener listener = leConnectedListener;
        if (wasConnected && listener != null) {
            listener.onConnectionChanged(false);
        }
    }
}
