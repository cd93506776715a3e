/*
 * Carries a three-method callback contract (onMessage, onResult, onState) over Android Binder. The
 * stub side unpacks each incoming transaction and passes it to the local implementation. The proxy
 * side packs the same arguments into a Parcel and sends them to a remote binder. asInterface
 * chooses between the two: it returns the local object when the binder lives in this process, and
 * wraps the binder in a proxy otherwise. Proxy and stub must agree on the descriptor, the
 * transaction codes and the order of the arguments, or the receiver reads the wrong fields.
 */
package com.welnovik.ebpush.ebpushservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EbPushCallback extends IInterface
{
    public abstract static class EbPushCallbackStub extends Binder implements EbPushCallback
    {
        /**
         * Interface token written first into every request and checked by enforceInterface on
         * arrival; a mismatch rejects the call before any argument is read.
         */
        private static final String DESCRIPTOR = "com.welnovik.ebpush.ebpushservice.IEbPushCallback";

        /**
         * Codes start at FIRST_CALL_TRANSACTION so they stay clear of system codes such as
         * INTERFACE_TRANSACTION; for example, onResult travels as FIRST_CALL_TRANSACTION + 1 on
         * both sides.
         */
        static final int TRANSACTION_message    = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_result     = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_state      = IBinder.FIRST_CALL_TRANSACTION + 2;

        public EbPushCallbackStub()
        {
            // Registering under the descriptor lets queryLocalInterface return this object, so
            // in-process callers skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static EbPushCallback asInterface(IBinder obj)
        {
            // A null binder yields null rather than a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof EbPushCallback))) {
                return ((EbPushCallback) iin);
            }
            // Reached for binders from another process, or when the local interface is not an
            // EbPushCallback.
            return new EbPushCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                // Descriptor queries are answered without enforceInterface, because they carry no
                // interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_message: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads follow the proxy's write order, topic then message; swapping them
                    // would swap the values.
                    this.onMessage(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_result: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onResult(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_state: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onState(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }

            // Codes not handled here fall through to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class EbPushCallbackProxy implements EbPushCallback
        {
            private IBinder remote;

            EbPushCallbackProxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onMessage(String topic, String message) throws RemoteException
            {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(topic);
                    data.writeString(message);
                    // Flags 0 makes the call synchronous: it returns only after the remote
                    // onTransact has finished.
                    remote.transact(TRANSACTION_message, data, reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply; a
                    // writeNoException reply returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onResult(String requestId, int result) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestId);
                    data.writeInt(result);
                    remote.transact(TRANSACTION_result, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onState(int state) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    remote.transact(TRANSACTION_state, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onMessage(String topic, String message) throws RemoteException;

    void onResult(String requestId, int result) throws RemoteException;

    void onState(int state) throws RemoteException;
}
