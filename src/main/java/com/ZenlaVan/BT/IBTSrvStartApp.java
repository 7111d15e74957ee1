package com.ZenlaVan.BT;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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

        /**
         * Cast an IBinder object into an IBTSrvStartApp interface, generating a proxy if needed.
         */
        public static IBTSrvStartApp asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the stub itself is returned; otherwise a Proxy stands for it.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBTSrvStartApp))) {
                return ((IBTSrvStartApp)iin);
            }
            return new IBTSrvStartApp.Stub.Proxy(obj);
        }

        /** Return this binder. */
        public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /** The proxy implementation for local-side stub */
        private static class Proxy implements IBTSrvStartApp {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
