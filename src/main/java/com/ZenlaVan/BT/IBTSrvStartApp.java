package com.ZenlaVan.BT;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the BTSrvStartApp service. It carries no calls of its own: binding only
 * tells a client that the service is up.
 */
public interface IBTSrvStartApp extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IBTSrvStartApp {
        /**
         * Both sides must use this exact string as the interface token.
         */
        private static final String DESCRIPTOR = "com.ZenlaVan.BT.IBTSrvStartApp";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Return this binder. */
        public IBinder asBinder() {
            return this;
        }
    }
}
