// Stand-in for the Samsung Health Data SDK's HealthDataStore (the SDK is not had here): the connection to
// the Samsung Health app (SamsungHealthApp). Connection results reach the listener on the main thread.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HealthDataStore {
    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    private final ConnectionListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
    }

    public void connectService() {
        mainHandler.post(() -> {
            int error = SamsungHealthApp.getConnectionError();
            if (error == SamsungHealthApp.READY) {
                connected = true;
                listener.onConnected();
            } else {
                connected = false;
                listener.onConnectionFailed(new HealthConnectionErrorResult(error));
            }
        });
    }

    /** Ends the connection: no call is served until connectService connects again. */
    public void disconnectService() {
        connected = false;
    }

    void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("The Samsung Health service is not connected");
        }
    }
}
