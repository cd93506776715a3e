/*
 * Binder interface with one callback, notifyEvent. Stub receives the call in the process that
 * implements it. Proxy lets the other process call it through a binder, and asInterface picks
 * between the two.
 */
package net.fenrirel.android.cip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback an ApiService client registers with registerCallBack. notifyEvent is called once
 * when the client is accepted.
 */
public interface CallBack extends IInterface {
    void notifyEvent() throws RemoteException;

    abstract class Stub extends Binder implements CallBack {
        private static final String DESCRIPTOR = "net.fenrirel.android.cip.CallBack";
        static final int TRANSACTION_notifyEvent = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. A binder that lives in this process gives back its own object, and any
         * other binder is wrapped in a Proxy.
         */
        public static CallBack asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof CallBack))
                return (CallBack) iin;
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyEvent: {
                    // The token is checked only for the real call; INTERFACE_TRANSACTION is
                    // answered without one.
                    data.enforceInterface(DESCRIPTOR);
                    this.notifyEvent();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements CallBack {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so the proxy stands for the remote object.
                return mRemote;
            }

            @Override
            public void notifyEvent() throws RemoteException {
                // Both parcels come from Parcel's pool and are recycled in the finally block even
                // when transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: the caller blocks until the remote
                    // notifyEvent returns.
                    mRemote.transact(Stub.TRANSACTION_notifyEvent, data, reply, 0);
                    // Rethrows here any exception the remote side wrote in place of the
                    // no-exception header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
