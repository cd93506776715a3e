/*
 * Binder interface, in the AIDL stub/proxy style, through which a caller registers an IVpnCallBack
 * and sends Intents to a VPN API service. Proxy is the calling side: it writes the interface token
 * and arguments into a Parcel, transacts, and rethrows any reported exception. Stub is the serving
 * side: onTransact checks the token, reads the arguments in the same order and calls the
 * subclass's methods. asInterface decides which side a caller gets. Proxy and Stub must agree on
 * the descriptor, the transaction codes and the argument layout.
 */
package net.fenrirel.android.cip;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVpnApiService extends IInterface {
    void registerCallBack(IVpnCallBack callBack) throws RemoteException;
    void sendIntent(Intent intent) throws RemoteException;

    abstract class Stub extends Binder implements IVpnApiService {
        /**
         * The token that Proxy writes with writeInterfaceToken and Stub checks with
         * enforceInterface, so both sides must hold the same string.
         */
        private static final String DESCRIPTOR = "net.fenrirel.android.cip.IVpnApiService";

        public Stub() {
            // Attaching lets queryLocalInterface in the same process return this object, so
            // asInterface can skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The codes are registerCallBack = FIRST_CALL_TRANSACTION and sendIntent =
         * FIRST_CALL_TRANSACTION + 1; Proxy sends them and onTransact switches on them, so
         * renumbering one side alone breaks calls.
         */
        static final int TRANSACTION_registerCallBack = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_sendIntent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Cast an IBinder object into an net.fenrirel.android.cip.IVpnApiService interface,
         * generating a proxy if needed.
         */
        public static IVpnApiService asInterface(IBinder obj) {
            // A null binder gives a null interface, which callers must check for.
            if ((obj == null)) {
                return null;
            }
            // In the same process this finds the Stub itself, and calls become plain Java calls
            // without parceling; a remote binder is wrapped in a new Proxy.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IVpnApiService))) {
                return ((IVpnApiService)iin);
            }
            return new IVpnApiService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without any token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallBack: {
                    data.enforceInterface(DESCRIPTOR);
                    IVpnCallBack _arg0;
                    // A null binder becomes a null callback; otherwise the callback is a Proxy, or
                    // the local object when both ends share a process.
                    _arg0 = IVpnCallBack.Stub.asInterface(data.readStrongBinder());
                    this.registerCallBack(_arg0);
                    // The success header that Proxy's readException reads before returning.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _arg0;
                    // A leading 0 means a null Intent was sent; any other value means the Intent's
                    // parcel follows, as Proxy.sendIntent writes it.
                    if ((0!=data.readInt())) {
                        _arg0 = Intent.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.sendIntent(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnApiService {
            /**
             * The remote binder. asBinder returns it, so the Proxy stands for the remote object
             * when binders are compared or linked.
             */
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
            public void registerCallBack(IVpnCallBack callBack) throws RemoteException {
                // The Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callBack!=null))?(callBack.asBinder()):(null)));
                    // Flags 0 makes a blocking call: it returns only once the remote onTransact
                    // has written the reply.
                    mRemote.transact(Stub.TRANSACTION_registerCallBack, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendIntent(Intent intent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag of 1 or 0 comes before the Intent, matching what onTransact
                    // reads.
                    if ((intent!=null)) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_sendIntent, _data, _reply, 0);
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
