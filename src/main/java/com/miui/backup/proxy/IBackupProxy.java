/*
 * Defines the binder interface for the backup proxy and the receiving-side Stub that turns
 * incoming transactions into calls on hasTask and restore. Each call is picked by its transaction
 * code and checked against the interface token. Its answer goes into the reply parcel as an
 * exception marker followed by a boolean written as 1 or 0.
 */
package com.miui.backup.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBackupProxy extends IInterface {

    boolean hasTask() throws RemoteException;

    boolean restore(String dir, IBackupProxyObserver observer) throws RemoteException;


    static abstract class Stub extends Binder implements IBackupProxy {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return the object
            // itself to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        static final String DESCRIPTOR = "com.miui.backup.proxy.IBackupProxy";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; callers must use the same numbering, so
         * reordering them breaks existing clients.
         */
        static final int TRANSACTION_hasTask = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_restore = (IBinder.FIRST_CALL_TRANSACTION + 1);

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_hasTask:
                    // enforceInterface rejects a parcel whose token doesn't match DESCRIPTOR
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result_hasTask = hasTask();
                    reply.writeNoException();
                    reply.writeInt(result_hasTask ? 1 : 0);
                    return true;
                case TRANSACTION_restore:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the caller wrote them: the directory string,
                    // then the observer binder, which asInterface turns into null, the local
                    // object or a proxy.
                    String dir = data.readString();
                    IBackupProxyObserver observer = IBackupProxyObserver.Stub
                            .asInterface(data.readStrongBinder());
                    boolean result_restore = restore(dir, observer);
                    reply.writeNoException();
                    reply.writeInt(result_restore ? 1 : 0);
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
