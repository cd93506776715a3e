package com.welnovik.ebpush.ebpushservice;

import android.os.IBinder;

/**
 * EbPushService is an interface which provides access to a publish/subscribe messaging system.
 *
 * EbPushService has methods to send,receive messages ,retrieve unique token and subscribes to different topics
 */
public interface EbPushService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class.
     * Implements the interface for sending, receiving messages and subscribing to different topics. */
    public static abstract class Stub extends android.os.Binder implements com.welnovik.ebpush.ebpushservice.EbPushService
    {
        /**
         * Interface token that every Proxy call writes and every Stub case checks with
         * enforceInterface. Both processes must use exactly this string. It ends in
         * IEbPushService, not in this interface's name, so renaming the Java interface does not
         * change it.
         */
        private static final String DESCRIPTOR = "com.welnovik.ebpush.ebpushservice.IEbPushService";
        /**
         * These codes are the wire contract with the other process. Inserting or reordering
         * entries renumbers the later ones and breaks clients built against the old numbering, so
         * new transactions go at the end.
         */
        static final int TRANSACTION_addCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_removeCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_subscribeTopics = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getToken = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_sendData = (IBinder.FIRST_CALL_TRANSACTION + 7);

        /** Constructor.
         * Creates a Stub that provides methods to send,receive messages, subscribe topics. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface hand back the object
            // itself to callers in the same process, with no Proxy and no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Retrieves an EbPushService for the given binder, using a proxy when the binder is remote.
         * @param obj {@link IBinder} reference for further communication.
         */
        public static com.welnovik.ebpush.ebpushservice.EbPushService asInterface(android.os.IBinder obj)
        {
            // A null binder gives a null service, so callers must check the result before use.
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the binder lives in this process. Calls then go straight
            // to the Stub's methods on the caller's thread.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.welnovik.ebpush.ebpushservice.EbPushService))) {
                return ((com.welnovik.ebpush.ebpushservice.EbPushService)iin);
            }
            // A cross-process binder is wrapped in a new Proxy on every call; nothing is cached
            // here.
            return new com.welnovik.ebpush.ebpushservice.EbPushService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Each case must read its arguments in exactly the order and types that the matching
            // Proxy method writes them. A mismatch reads the wrong fields rather than failing
            // cleanly.
            switch (code)
            {
                // Answers the framework's descriptor query, for example from
                // IBinder.getInterfaceDescriptor() on the client side.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addCallback:
                {
                    // Throws SecurityException when the caller's token is not DESCRIPTOR, before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    com.welnovik.ebpush.ebpushservice.EbPushCallback callback;
                    // The callback arrives as a binder from the calling process, and calls on it
                    // travel back across the binder.
                    callback = com.welnovik.ebpush.ebpushservice.EbPushCallback.EbPushCallbackStub.asInterface(data.readStrongBinder());
                    this.addCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.welnovik.ebpush.ebpushservice.EbPushCallback smc;
                    smc = com.welnovik.ebpush.ebpushservice.EbPushCallback.EbPushCallbackStub.asInterface(data.readStrongBinder());
                    this.removeCallback(smc);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMessage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Read order is topic, qos, payload, itemId, sender, matching
                    // Proxy.sendMessage.
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    java.lang.String _arg3;
                    _arg3 = data.readString();
                    java.lang.String _arg4;
                    _arg4 = data.readString();
                    this.sendMessage(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_subscribeTopics:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String[] _arg0;
                    // Parcel.createStringArray returns null when the caller wrote a null array, so
                    // subscribeTopics can receive a null topic list.
                    _arg0 = data.createStringArray();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    boolean _arg2;
                    // Booleans travel as ints. Any non-zero value reads as true, and the Proxy
                    // writes 1 or 0.
                    _arg2 = (0 != data.readInt());
                    this.subscribeTopics(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isConnected:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isConnected();
                    reply.writeNoException();
                    // The result must follow writeNoException, because the Proxy calls
                    // readException before readInt.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getToken:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getToken();
                    reply.writeNoException();
                    // A null token is written and read back as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_disconnect:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendData:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    byte[] _arg2;
                    // Parcel.createByteArray returns null for a null payload; otherwise it is a
                    // new array with the sent bytes.
                    _arg2 = data.createByteArray();
                    java.lang.String _arg3;
                    _arg3 = data.readString();
                    java.lang.String _arg4;
                    _arg4 = data.readString();
                    this.sendData(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes fall to Binder.onTransact, which handles framework codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation: every method packs its arguments into a Parcel and blocks on
         * mRemote.transact until the service replies.
         */
        private static class Proxy implements com.welnovik.ebpush.ebpushservice.EbPushService
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                // Returns the remote binder, so handing this proxy to another process passes on
                // the service itself.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void addCallback(com.welnovik.ebpush.ebpushservice.EbPushCallback callback) throws android.os.RemoteException
            {
                // Parcels come from a pool. Both are recycled in finally, so a RemoteException
                // from transact or readException still returns them.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // Flags 0 make this a synchronous call; the calling thread waits for the
                    // service's onTransact to finish.
                    mRemote.transact(Stub.TRANSACTION_addCallback, data, reply, 0);
                    // Rethrows an exception that the service reported in the reply header. It must
                    // run before any result is read.
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeCallback(com.welnovik.ebpush.ebpushservice.EbPushCallback smc) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((smc != null)) ? (smc.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_removeCallback, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMessage(java.lang.String topic, int qos, java.lang.String payload, java.lang.String itemId, java.lang.String sender) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Write order must match the read order in onTransact's
                    // TRANSACTION_sendMessage case.
                    data.writeString(topic);
                    data.writeInt(qos);
                    data.writeString(payload);
                    data.writeString(itemId);
                    data.writeString(sender);
                    mRemote.transact(Stub.TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendData(java.lang.String topic, int qos, byte[] payload, java.lang.String itemId, java.lang.String sender) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(topic);
                    data.writeInt(qos);
                    // Writes the length and then the bytes; a null array is written as length -1
                    // and arrives as null.
                    data.writeByteArray(payload);
                    data.writeString(itemId);
                    data.writeString(sender);
                    mRemote.transact(Stub.TRANSACTION_sendData, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void subscribeTopics(java.lang.String[] topicList, java.lang.String itemId, boolean cleanSession) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(topicList);
                    data.writeString(itemId);
                    // Encoded as 1 or 0, decoded on the Stub side as non-zero means true.
                    data.writeInt(((cleanSession) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_subscribeTopics, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isConnected, data, reply, 0);
                    reply.readException();
                    // Read only after readException, mirroring the Stub writing the int after
                    // writeNoException.
                    _result = (0 != reply.readInt());
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
                // _result is always assigned here; any failure before it propagates out of the try
                // instead.
                return _result;
            }

            @Override
            public java.lang.String getToken() throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getToken, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void disconnect() throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_disconnect, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Local-side IPC method.
     * This method is used to remove the callback object for handling received message.
     * @param smc This is object of EbPushCallback
     * @throws android.os.RemoteException If the call fails
     */
    public void removeCallback(com.welnovik.ebpush.ebpushservice.EbPushCallback smc) throws android.os.RemoteException;
    /**
     * Local-side IPC method. Send String payload.
     * @param topic This is the topic of the message.
     * @param messageQOS This is the Quality of Service level.
     * @param payload This is the message to send
     * @param itemId This is the item id
     * @param sourceId This is the id of the sender
     * @throws android.os.RemoteException If the call fails
     */
    public void sendMessage(java.lang.String topic, int messageQOS, java.lang.String payload, java.lang.String itemId, java.lang.String sourceId) throws android.os.RemoteException;
    /**
     * Local-side IPC method. Sends byte array payload.
     * @param topic This is the topic of the message.
     * @param messageQOS This is the Quality of Service level.
     * @param payload This is the message to send
     * @param itemId This is the item id
     * @param sourceId This is the id of the sender
     * @throws android.os.RemoteException If the call fails
     */
    public void sendData(java.lang.String topic, int messageQOS, byte[] payload, java.lang.String itemId, java.lang.String sourceId) throws android.os.RemoteException;
    /**
     * Local-side IPC method.
     * This method subscribes an itemId to multiple topics.
     * @param topicList List of topic to which subscriber wants to subscribe to.
     * @param itemId This is the item id
     * @param cleanSession Clean session flag
     * @throws android.os.RemoteException If the call fails
     */
    public void subscribeTopics(java.lang.String[] topicList, java.lang.String itemId, boolean cleanSession) throws android.os.RemoteException;
    /**
     * Local-side IPC method.
     * This method is used to add the callback object for handling received message.
     * @param smc EbPushCallback object
     * @throws android.os.RemoteException If the call fails
     */
    public void addCallback(com.welnovik.ebpush.ebpushservice.EbPushCallback smc) throws android.os.RemoteException;
    /**
     * Local-side IPC method.
     * Closes the connection.
     * @throws android.os.RemoteException If the call fails
     */
    public void disconnect() throws android.os.RemoteException;
    /**
     * Local-side IPC method.
     * Returns the connection status.
     * @return It returns true if connected else false.
     * @throws android.os.RemoteException If the call fails
     */
    public boolean isConnected() throws android.os.RemoteException;
    /**
     * Local-side IPC method.
     * Returns the unique token of the device.
     * @return Returns the unique token.
     * @throws android.os.RemoteException If the call fails
     */
    public java.lang.String getToken() throws android.os.RemoteException;
}
