/*
 * Declares the binder interface through which clients ask BTSrvConnection to connect a named
 * device. Stub runs in the service and unpacks each transaction into a call to connectBT. Proxy
 * runs in the client and packs that call into a Parcel. asInterface chooses between them: the stub
 * itself within the same process, and a Proxy over the binder otherwise.
 */
package com.ZenlaVan.BT;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBTSrvConnection extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IBTSrvConnection {
        /**
         * Written first into each call and checked by enforceInterface, so both sides must use
         * this exact string.
         */
        private static final String DESCRIPTOR = "com.ZenlaVan.BT.IBTSrvConnection";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBTSrvConnection interface,
         * generating a proxy if needed.
         */
        public static IBTSrvConnection asInterface(IBinder obj) {
            // Null in gives null out, so callers can pass an unconnected binder.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBTSrvConnection))) {
                return ((IBTSrvConnection)iin);
            }
            return new IBTSrvConnection.Stub.Proxy(obj);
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
                // INTERFACE_TRANSACTION is answered with the descriptor so the system can identify
                // the interface.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_connectBT:
                {
                    // Rejects a parcel whose interface token does not match DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.connectBT(_arg0);
                    // Writes the no-exception marker that the proxy's readException expects.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /** The proxy implementation for local-side stub */
        private static class Proxy implements IBTSrvConnection {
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

            public void connectBT(String strDevName)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(strDevName);
                    // Flag 0 makes the call two-way, so the caller waits until the service's
                    // connectBT returns. In BTSrvConnection, that call only starts a thread.
                    mRemote.transact(Stub.TRANSACTION_connectBT, _data, _reply, 0);
                    // Rethrows on the client any exception the service reported in the reply.
                    _reply.readException();
                }
                finally {
                    // Both parcels go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * First code of the range left for user-defined calls.
         */
        static final int TRANSACTION_connectBT = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void connectBT(String strDevName) throws RemoteException;
}
