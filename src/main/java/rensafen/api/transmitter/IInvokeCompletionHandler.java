/*
 * Binder interface in the standard AIDL layout that carries an invoke result back across
 * processes. The receiving side subclasses Stub, which decodes incoming calls in onTransact, and
 * Proxy encodes the same calls on the sending side. Both sides must agree on DESCRIPTOR, the two
 * transaction codes, and the order in which each argument is written and read.
 */
package rensafen.api.transmitter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import rensafen.typedef.property.PropertyList;

public interface IInvokeCompletionHandler extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IInvokeCompletionHandler
	{
		private static final String DESCRIPTOR = "rensafen.api.transmitter.IInvokeCompletionHandler";
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an rensafen.api.transmitter.IInvokeCompletionHandler interface,
		 * generating a proxy if needed.
		 */
		public static IInvokeCompletionHandler asInterface(IBinder obj)
		{
			// A null binder gives null. A binder in this same process gives the local object,
			// which skips marshalling; any other binder gets a Proxy.
			if ((obj==null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof IInvokeCompletionHandler))) {
				return ((IInvokeCompletionHandler)iin);
			}
			return new IInvokeCompletionHandler.Stub.Proxy(obj);
		}
		public IBinder asBinder()
		{
			return this;
		}
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onSucceed:
				{
					data.enforceInterface(DESCRIPTOR);
					PropertyList list;
					// A leading int says whether a PropertyList follows: 0 means null, and any
					// other value means one must be unmarshalled. This matches what
					// Proxy.onSucceed writes.
					if ((0!=data.readInt())) {
						list = PropertyList.CREATOR.createFromParcel(data);
					}
					else {
						list = null;
					}
					this.onSucceed(list);
					// Written after the callback returns, so the caller's readException finds a
					// success marker.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onFailed:
				{
					data.enforceInterface(DESCRIPTOR);
					int err = data.readInt();
					String details = data.readString();
					this.onFailed(err, details);
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION. Reordering them would send calls to the
		 * wrong method on a peer built with the old order.
		 */
		static final int TRANSACTION_onSucceed = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onFailed = IBinder.FIRST_CALL_TRANSACTION + 1;
		private static class Proxy implements IInvokeCompletionHandler
		{
			private IBinder mRemote;
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}
			public IBinder asBinder()
			{
				return mRemote;
			}
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			public void onSucceed(PropertyList properties) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ((properties!=null)) {
						data.writeInt(1);
						properties.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// Flags 0 make this a synchronous call that waits for the reply. readException
					// then rethrows any exception the other side reported.
					mRemote.transact(Stub.TRANSACTION_onSucceed, data, reply, 0);
					reply.readException();
				}
				finally {
					// Both parcels go back to the pool even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}
			public void onFailed(int err, String details) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(err);
					data.writeString(details);
					mRemote.transact(Stub.TRANSACTION_onFailed, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
	public void onSucceed(PropertyList properties) throws RemoteException;
	public void onFailed(int err, String details) throws RemoteException;
}
