/*
 * Binder interface, in the AIDL stub/proxy style, through which the service side delivers response
 * Intents back to a registered caller. It has one method, onIntentReceived, which takes an Intent
 * that may be null. Proxy writes the token, a presence flag and the Intent, then transacts and
 * rethrows any reported exception. Stub.onTransact reads them in the same order and calls the
 * subclass. asInterface picks the local object or a Proxy.
 */
package net.fenrirel.android.cip;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVpnCallBack extends IInterface {

    void onIntentReceived(Intent responseIntent) throws RemoteException;

    abstract class Stub extends Binder implements IVpnCallBack {

        /**
         * Must match on both ends: Proxy writes it as the interface token and onTransact enforces
         * it.
         */
        private static final String DESCRIPTOR = "net.fenrirel.android.cip.IVpnCallBack";

        public Stub() {
            // Lets queryLocalInterface return this object in the same process, so asInterface
            // hands out the Stub instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The only call code; Proxy and onTransact share this constant.
         */
        static final int TRANSACTION_onIntentReceived = (android.os.IBinder.FIRST_CALL_TRANSACTION);

        /**
         * Cast an IBinder object into an net.fenrirel.android.cip.IVpnCallBack interface,
         * generating a proxy if needed.
         */
        public static IVpnCallBack asInterface(IBinder obj) {
            // A null binder, such as a null callback passed to registerCallBack, ends as a null
            // interface here.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IVpnCallBack))) {
                return ((IVpnCallBack)iin);
            }
            return new IVpnCallBack.Stub.Proxy(obj);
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
                case TRANSACTION_onIntentReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _arg0;
                    // A flag of 0 gives a null Intent; any other value means an Intent parcel
                    // follows.
                    if ((0!=data.readInt())) {
                        _arg0 = Intent.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.onIntentReceived(_arg0);
                    // Writes the success header that the caller's readException reads.
                    reply.writeNoException();
                    return true;
                }
            }
            // Other codes go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnCallBack {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onIntentReceived(Intent responseIntent) throws RemoteException {
                // The Parcels are taken from a pool and recycled in finally, whether or not the
                // transaction throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the 1/0 presence flag before the Intent, which is the layout
                    // onTransact expects.
                    if ((responseIntent!=null)) {
                        _data.writeInt(1);
                        responseIntent.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes a blocking call, so the caller waits until the remote
                    // onIntentReceived returns.
                    mRemote.transact(Stub.TRANSACTION_onIntentReceived, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
