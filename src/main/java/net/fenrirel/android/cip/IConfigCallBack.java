/*
 * Declares a one-method Binder callback, onConfigUpdated, that can be invoked across processes.
 * Stub is the receiving side: an implementation subclasses it, and onTransact unpacks each
 * incoming call and dispatches it. asInterface gives a caller either the local Stub itself or a
 * Proxy that marshals each call into a Parcel and sends it through the remote IBinder.
 */
package net.fenrirel.android.cip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConfigCallBack extends IInterface {
    void onConfigUpdated() throws RemoteException;

    abstract class Stub extends Binder implements IConfigCallBack {
        private static final String DESCRIPTOR = "net.fenrirel.android.cip.IConfigCallBack";
        /**
         * Proxy sends this code and onTransact switches on it, so both sides must use the same
         * value.
         */
        static final int TRANSACTION_onConfigUpdated = 1;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object when the
            // caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IConfigCallBack asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // A binder from the same process returns the implementation directly, so calls skip
            // parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IConfigCallBack))
                return (IConfigCallBack) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query with the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConfigUpdated: {
                    // enforceInterface rejects a parcel whose interface token does not match
                    // DESCRIPTOR, before the implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    this.onConfigUpdated();
                    // Writing no exception lets Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IConfigCallBack {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onConfigUpdated() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a synchronous call that blocks until the other side
                    // replies; readException then rethrows an exception reported by the remote
                    // side.
                    mRemote.transact(Stub.TRANSACTION_onConfigUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in the finally block, including when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }
}
