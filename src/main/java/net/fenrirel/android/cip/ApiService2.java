/*
 * Binder interface that client apps call across processes. The interface methods are implemented
 * by a subclass of ApiServiceStub, whose onTransact unpacks each incoming call by its transaction
 * code, runs the matching method and writes the result back. A client must write the interface
 * token, then the arguments in declared order, under the same code numbers, or the call fails or
 * reads the wrong values. The three register methods receive callback binders, which are turned
 * into CallBack, IConfigCallBack or IPushCallBack objects before being passed on.
 */
package net.fenrirel.android.cip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of ApiService: config reads, push topics and audit events for other apps.
 * ApiServiceStub receives the calls in this app; the codes below are the wire contract with
 * client apps.
 */
public interface ApiService2 extends IInterface {
    /**
     * Each method here has the transaction code of the same name in ApiServiceStub, and its
     * arguments are read from the parcel in the order they are declared.
     */
    String getString(String key, String defValue) throws RemoteException;

    boolean getBoolean(String key, boolean defValue) throws RemoteException;

    int getInt(String key, int defValue) throws RemoteException;

    List<String> getStringList(String key) throws RemoteException;

    double getDouble(String key, double defValue) throws RemoteException;

    void setString(String topic, String message) throws RemoteException;

    boolean hasValue(String topic, String message) throws RemoteException;

    boolean hasValueFor(String type, String group, String message) throws RemoteException;

    void reset() throws RemoteException;

    void flush() throws RemoteException;

    /**
     * The callback arrives as a binder and is passed through CallBack.Stub.asInterface, which
     * gives null for a null binder.
     */
    void registerCallBack(CallBack callback) throws RemoteException;

    void registerStateListener(IConfigCallBack callback) throws RemoteException;

    void registerNamedListener(String topic, IPushCallBack callback) throws RemoteException;

    /**
     * Abstract because it only dispatches calls; the concrete subclass supplies every method of
     * ApiService2.
     */
    abstract class ApiServiceStub extends Binder implements ApiService2 {
        private static final String DESCRIPTOR = "net.fenrirel.android.cip.ApiService2";
        /**
         * Codes run from 1 to 13 with no gaps, and the range check in onTransact relies on that; a
         * new code past 13 must also move that check's upper bound.
         */
        static final int TRANSACTION_getString = 1;
        static final int TRANSACTION_getBoolean = 2;
        static final int TRANSACTION_getInt = 3;
        static final int TRANSACTION_getStringList = 4;
        static final int TRANSACTION_getDouble = 5;
        static final int TRANSACTION_setString = 6;
        static final int TRANSACTION_hasValue = 7;
        static final int TRANSACTION_hasValueFor = 8;
        static final int TRANSACTION_reset = 9;
        static final int TRANSACTION_flush = 10;
        static final int TRANSACTION_registerCallBack = 11;
        static final int TRANSACTION_registerStateListener = 12;
        static final int TRANSACTION_registerNamedListener = 13;

        public ApiServiceStub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on this binder
            // returns it to a caller in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query carries no interface token, so it is answered
            // before enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes go to Binder's own handling rather than into the switch.
            if (code < TRANSACTION_getString || code > TRANSACTION_registerNamedListener) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token the client wrote first and throws a SecurityException if it is not
            // DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getString: {
                    String result = getString(data.readString(), data.readString());
                    // The no-exception header goes before the result, because the client reads
                    // that header before the value.
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_getBoolean: {
                    // A boolean travels as an int: any nonzero value is true, and the reply sends
                    // 1 or 0.
                    boolean result = getBoolean(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_getInt: {
                    int result = getInt(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_getStringList: {
                    List<String> result = getStringList(data.readString());
                    reply.writeNoException();
                    reply.writeStringList(result);
                    break;
                }
                case TRANSACTION_getDouble: {
                    double result = getDouble(data.readString(), data.readDouble());
                    reply.writeNoException();
                    reply.writeDouble(result);
                    break;
                }
                case TRANSACTION_setString: {
                    setString(data.readString(), data.readString());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_hasValue: {
                    boolean result = hasValue(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_hasValueFor: {
                    boolean result = hasValueFor(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_reset: {
                    reset();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_flush: {
                    flush();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerCallBack: {
                    registerCallBack(CallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerStateListener: {
                    registerStateListener(IConfigCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerNamedListener: {
                    // The topic string is read before the binder, so the client must write them in
                    // that order.
                    registerNamedListener(data.readString(), IPushCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                }
            }
            // Every code in the range counts as handled, whichever case ran.
            return true;
        }
    }
}
