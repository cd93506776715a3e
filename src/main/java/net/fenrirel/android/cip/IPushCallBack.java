/*
 * Binder callback interface with two notifications, push received and push cancelled, laid out
 * like AIDL-generated code. Stub is the receiving side: it registers itself under the descriptor,
 * and onTransact maps transaction codes to the two methods. Proxy is the calling side: each call
 * writes the interface token, sends a blocking transaction and rethrows any exception the remote
 * side reported. asInterface returns the local object when the binder lives in the same process, a
 * Proxy otherwise, and null for a null binder.
 */
package net.fenrirel.android.cip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPushCallBack extends IInterface
{
  void onPushCancelled() throws RemoteException;

  void onPushReceived() throws RemoteException;

  public abstract class Stub extends Binder implements IPushCallBack
  {
    private static final String DESCRIPTOR = "net.fenrirel.android.cip.IPushCallBack";
    /**
     * These codes are shared by Proxy and onTransact, so both sides must agree on them. Changing a
     * value breaks any peer built against the old numbering.
     */
    static final int TRANSACTION_PUSH_CANCELLED = 2;
    static final int TRANSACTION_PUSH_RECEIVED = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IPushCallBack asInterface(IBinder obj)
    {
      if (obj == null)
      {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin == null || !(iin instanceof IPushCallBack))
      {
        return new Proxy(obj);
      }
      return (IPushCallBack) iin;
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Cases 1 and 2 are the values of TRANSACTION_PUSH_RECEIVED and TRANSACTION_PUSH_CANCELLED.
     * enforceInterface rejects a parcel whose token does not match DESCRIPTOR, and
     * writeNoException lets the Proxy's readException return normally. Unknown codes fall through
     * to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code)
      {
        case 1:
          data.enforceInterface(DESCRIPTOR);
          onPushReceived();
          reply.writeNoException();
          return true;
        case 2:
          data.enforceInterface(DESCRIPTOR);
          onPushCancelled();
          reply.writeNoException();
          return true;
        // INTERFACE_TRANSACTION is the framework's descriptor query; it carries no interface
        // token, so none is checked here.
        case INTERFACE_TRANSACTION /*1598968902*/:
          reply.writeString(DESCRIPTOR);
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IPushCallBack
    {
      private IBinder remote;

      Proxy(IBinder remote)
      {
        this.remote = remote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public void onPushReceived() throws RemoteException
      {
        // Both parcels come from the pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_PUSH_RECEIVED, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void onPushCancelled() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_PUSH_CANCELLED, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
