/*
 * Defines the callback interface a restore caller passes in to learn when the task ends, with a
 * Stub that receives the call and a Proxy that sends it. The service gets the observer as a raw
 * binder and wraps it with asInterface. Calling onFinish on that wrapper writes the interface
 * token and a boolean as 1 or 0 and sends them one-way. The Stub on the caller's side reads them
 * back in the same order and invokes onFinish.
 */
package com.miui.backup.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBackupProxyObserver extends IInterface {

    void onFinish(boolean finished) throws RemoteException;

    static abstract class Stub extends Binder implements IBackupProxyObserver {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        private static final String DESCRIPTOR = "com.miui.backup.proxy.IBackupProxyObserver";

        static final int TRANSACTION_onFinish = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * A same-process binder resolves to the local object through queryLocalInterface, so
         * nothing is parceled; a remote binder gets a new Proxy on each call, and null stays null.
         */
        public static IBackupProxyObserver asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBackupProxyObserver))) {
                return ((IBackupProxyObserver) iin);
            }
            return new IBackupProxyObserver.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onFinish: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int reads as true, matching the 1 or 0 the Proxy writes.
                    boolean finished = data.readInt() != 0;
                    // Nothing is written to reply because the call arrives one-way and the sender
                    // supplies no reply parcel.
                    onFinish(finished);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBackupProxyObserver {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public void onFinish(boolean finished) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((finished) ? (1) : (0)));
                    // FLAG_ONEWAY makes transact return without waiting for the remote onFinish to
                    // run, so null is passed as the reply.
                    mRemote.transact(Stub.TRANSACTION_onFinish, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }
    }
}
