/*
 * Carries eight calls between processes over Binder: registering and unregistering a listener,
 * fetching a list of TaskItem objects, and five commands that take no arguments. A caller turns an
 * IBinder into this interface with Stub.asInterface. In the same process that yields the serving
 * object itself; otherwise it yields a Proxy, which writes the interface token and arguments into
 * a Parcel, sends a numbered transaction, and reads back any exception or result. On the serving
 * side, Stub.onTransact checks the token, maps the number back to the abstract method and writes
 * the reply. Default supplies do-nothing bodies.
 */
package com.miui.backup.nas;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.miui.backup.bean.TaskItem;

import java.util.List;

public interface INASTransferService extends IInterface {
    /**
     * Proxy writes this token first into every request, and onTransact checks it before reading
     * arguments. The Stub also registers under it for local lookup, so both sides must use the
     * same string.
     */
    public static final String DESCRIPTOR = "com.miui.backup.nas.INASTransferService";

    /**
     * Base class for the serving side: a subclass fills in the eight methods, and onTransact turns
     * each incoming transaction into a call on them.
     */
    abstract class Stub extends Binder implements INASTransferService {
        /**
         * Wire numbers shared by Proxy, which sends them, and onTransact, which dispatches on
         * them. A peer built with different numbers would run the wrong method, so keep each value
         * unchanged.
         */
        static final int TRANSACTION_abortNASTask = 4;
        static final int TRANSACTION_getNASTaskItems = 3;
        static final int TRANSACTION_notifyLowMemoryTaskContinue = 7;
        static final int TRANSACTION_quitSuspendState = 5;
        static final int TRANSACTION_registerFakeListener = 1;
        static final int TRANSACTION_stopNasTransferTask = 6;
        static final int TRANSACTION_unbindBRService = 8;
        static final int TRANSACTION_unregisterFakeListener = 2;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so callers in the same process skip Parcel marshalling entirely.
            attachInterface(this, INASTransferService.DESCRIPTOR);
        }

        public static INASTransferService asInterface(IBinder obj) {
            // A null binder yields a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object only when the binder is a Stub registered
            // under DESCRIPTOR in this process. For a binder from another process it returns null,
            // and the Proxy below marshals each call instead.
            IInterface iin = obj.queryLocalInterface(INASTransferService.DESCRIPTOR);
            if (iin == null || !(iin instanceof INASTransferService)) {
                return new Proxy(obj);
            }
            return (INASTransferService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 cover all eight method codes. For them, enforceInterface reads
            // the token the Proxy wrote and throws SecurityException if it does not match
            // DESCRIPTOR. This check must run before any argument is read, because the token comes
            // first in the Parcel.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(INASTransferService.DESCRIPTOR);
            }
            // This code lies above 16777215, so it skips the token check. It is answered with the
            // descriptor string alone, and no interface method runs.
            if (code == 1598968902) {
                reply.writeString(INASTransferService.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerFakeListener /* 1 */:
                    // The listener arrives as a raw binder. asInterface turns it back into the
                    // caller's own object if local, or into a Proxy otherwise. A null binder
                    // reaches registerFakeListener as null.
                    registerFakeListener(INASTransferServiceListener.Stub.asInterface(data.readStrongBinder()));
                    // The no-exception marker is what Proxy's readException consumes before
                    // looking for any result.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterFakeListener /* 2 */:
                    unregisterFakeListener(INASTransferServiceListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getNASTaskItems /* 3 */:
                    // The marker is written before the list because the Proxy reads them in that
                    // order. writeTypedList writes a length and then each TaskItem, and sends a
                    // null list as length -1.
                    List<TaskItem> result = getNASTaskItems();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                case TRANSACTION_abortNASTask /* 4 */:
                    abortNASTask();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_quitSuspendState /* 5 */:
                    quitSuspendState();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopNasTransferTask /* 6 */:
                    stopNasTransferTask();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_notifyLowMemoryTaskContinue /* 7 */:
                    notifyLowMemoryTaskContinue();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unbindBRService /* 8 */:
                    unbindBRService();
                    reply.writeNoException();
                    return true;
                default:
                    // Codes other than these eight fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that turns each interface call into a synchronous transaction
         * on mRemote.
         */
        private static class Proxy implements INASTransferService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote binder rather than this wrapper, so passing a Proxy on to
                // another call sends the original service binder.
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return INASTransferService.DESCRIPTOR;
            }

            public void registerFakeListener(INASTransferServiceListener listener) throws RemoteException {
                // Every Proxy method follows the same steps. It obtains two pooled Parcels, writes
                // the token and then the arguments in the order onTransact reads them, and calls
                // transact with flags 0, so it blocks until the service replies. Finally
                // readException rethrows any exception the service reported.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferService.DESCRIPTOR);
                    // Sends the listener's binder so the other side can call back into it; a null
                    // listener goes as a null binder.
                    _data.writeStrongInterface(listener);
                    this.mRemote.transact(TRANSACTION_registerFakeListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws; neither may be used afterwards.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterFakeListener(INASTransferServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferService.DESCRIPTOR);
                    _data.writeStrongInterface(listener);
                    this.mRemote.transact(TRANSACTION_unregisterFakeListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<TaskItem> getNASTaskItems() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferService.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getNASTaskItems, _data, _reply, 0);
                    _reply.readException();
                    // Must come after readException. createTypedArrayList rebuilds each TaskItem
                    // through its CREATOR and returns null when the service sent length -1, so
                    // callers must handle null as well as an empty list.
                    List<TaskItem> _result = _reply.createTypedArrayList(TaskItem.CREATOR);
                    // Returning before finally recycles _reply still works, because the list holds
                    // objects already built from the Parcel.
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Argument-free command: the request carries only the token, and the reply carries
             * only the exception marker.
             */
            public void abortNASTask() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferService.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_abortNASTask, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void quitSuspendState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferService.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_quitSuspendState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void stopNasTransferTask() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferService.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_stopNasTransferTask, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyLowMemoryTaskContinue() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferService.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_notifyLowMemoryTaskContinue, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same shape as the other commands; only the transaction number distinguishes it on
             * the wire.
             */
            public void unbindBRService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferService.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_unbindBRService, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public static class _Parcel {
        /**
         * Reads an optional object: a leading 0 means null, and any other int means a body follows
         * for the Creator to build.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Counterpart to readTypedObject: writes 1 followed by the object's body, or a lone 0 for
         * null, so the reader can tell the two cases apart.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T val, int parcelableFlags) {
            if (val != null) {
                parcel.writeInt(1);
                val.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * No-op implementation: every command does nothing, and both asBinder and getNASTaskItems
     * return null, so code given a Default must expect null from them.
     */
    class Default implements INASTransferService {
        public IBinder asBinder() {
            return null;
        }

        public void abortNASTask() throws RemoteException {
        }

        public List<TaskItem> getNASTaskItems() throws RemoteException {
            return null;
        }

        public void notifyLowMemoryTaskContinue() throws RemoteException {
        }

        public void quitSuspendState() throws RemoteException {
        }

        public void registerFakeListener(INASTransferServiceListener listener) throws RemoteException {
        }

        public void stopNasTransferTask() throws RemoteException {
        }

        public void unbindBRService() throws RemoteException {
        }

        public void unregisterFakeListener(INASTransferServiceListener listener) throws RemoteException {
        }
    }

    void abortNASTask() throws RemoteException;

    /**
     * Through a Proxy, each TaskItem is rebuilt by its CREATOR from the reply. A caller in the
     * service's own process gets whatever list the implementation returns.
     */
    List<TaskItem> getNASTaskItems() throws RemoteException;

    void notifyLowMemoryTaskContinue() throws RemoteException;

    void quitSuspendState() throws RemoteException;

    /**
     * The implementation receives either the caller's listener object or a Proxy for it, depending
     * on whether both sides share a process.
     */
    void registerFakeListener(INASTransferServiceListener listener) throws RemoteException;

    void stopNasTransferTask() throws RemoteException;

    void unbindBRService() throws RemoteException;

    void unregisterFakeListener(INASTransferServiceListener listener) throws RemoteException;
}
