/*
 * Binder interface that reports the end of a task with a result code and two strings. Stub is the
 * receiving side: it unpacks transaction 1 as int, string, string and calls onTaskEnd. Proxy is
 * the sending side and writes the same fields in the same order as a one-way call, so the sender
 * never waits and reads no reply. asInterface returns the local object when the binder lives in
 * this process, otherwise a Proxy; Default does nothing.
 */
package miui.app.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskCommonCallback extends IInterface {
    String DESCRIPTOR = "miui.app.backup.ITaskCommonCallback";

    void onTaskEnd(int result, String first, String second) throws RemoteException;

    public static abstract class Stub extends Binder implements ITaskCommonCallback {
        static final int TRANSACTION_onTaskEnd = 1;

        private static class Proxy implements ITaskCommonCallback {
            private IBinder mRemote;
            Proxy(IBinder binder) {
                this.mRemote = binder;
            }
            public IBinder asBinder() {
                return this.mRemote;
            }
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            public void onTaskEnd(int result, String first, String second) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(result);
                    data.writeString(first);
                    data.writeString(second);
                    // FLAG_ONEWAY returns without waiting for the receiver, which is why reply is
                    // null; errors raised by the remote onTaskEnd are not seen here.
                    this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
        public static ITaskCommonCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Only a Stub in this process registered under DESCRIPTOR answers here; a binder from
            // another process gives null and is wrapped in a Proxy.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof ITaskCommonCallback)) {
                return new Proxy(binder);
            }
            return (ITaskCommonCallback) localInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 are the user call range, so their interface token is checked and
            // a parcel written under another descriptor throws SecurityException before any field
            // is read.
            if (code >= TRANSACTION_onTaskEnd && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_onTaskEnd /*1*/:
                        // Java evaluates arguments left to right, so these reads match the Proxy's
                        // write order of int, first, second.
                        onTaskEnd(data.readInt(), data.readString(), data.readString());
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // INTERFACE_TRANSACTION asks for the descriptor, which is written into the reply.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }
    }

    public static class Default implements ITaskCommonCallback {
        public void onTaskEnd(int result, String first, String second) throws RemoteException { }
        /**
         * With a null binder this object cannot be sent across processes; its calls have no
         * effect.
         */
        public IBinder asBinder() { return null; }
    }
}
