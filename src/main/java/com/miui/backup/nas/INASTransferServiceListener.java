/*
 * Carries eight callbacks over Binder to a registered listener, with arguments made of a string
 * item id, int type and state values, a long size, or nothing. The listener's owner extends Stub
 * and passes it to INASTransferService.registerFakeListener. The serving side then receives it
 * through Stub.asInterface, usually as a Proxy, and calls methods on it. Each call becomes a
 * numbered transaction whose arguments onTransact reads back in the same order before invoking the
 * listener's method. Calls use flags 0, so the sender waits until the listener's method returns
 * and sees any exception reported in the reply.
 */
package com.miui.backup.nas;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INASTransferServiceListener extends IInterface {
    /**
     * Differs from the service's descriptor, so a service binder passed where a listener is
     * expected fails the token check in onTransact instead of running a callback.
     */
    public static final String DESCRIPTOR = "com.miui.backup.nas.INASTransferServiceListener";

    abstract class Stub extends Binder implements INASTransferServiceListener {
        /**
         * These numbers overlap the service's codes 1 to 8. That works only because each binder
         * dispatches through its own onTransact and checks its own descriptor first.
         */
        static final int TRANSACTION_onItemTaskEnd = 4;
        static final int TRANSACTION_onItemTaskError = 5;
        static final int TRANSACTION_onItemTaskItemStateChanged = 6;
        static final int TRANSACTION_onItemTaskStart = 2;
        static final int TRANSACTION_onProgressChange = 3;
        static final int TRANSACTION_onServiceStateChange = 1;
        static final int TRANSACTION_onSuspendConnectFailed = 8;
        static final int TRANSACTION_onTaskStateChanged = 7;

        public Stub() {
            // Registration under DESCRIPTOR lets a listener in the same process be handed back as
            // itself, so its callbacks become plain method calls.
            attachInterface(this, INASTransferServiceListener.DESCRIPTOR);
        }

        /**
         * Used by the service's onTransact on the binder it reads. Returns the listener itself
         * when it lives in the same process, a Proxy otherwise, or null for a null binder.
         */
        public static INASTransferServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(INASTransferServiceListener.DESCRIPTOR);
            if (iin == null || !(iin instanceof INASTransferServiceListener)) {
                return new Proxy(obj);
            }
            return (INASTransferServiceListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 include all eight callbacks. For them, enforceInterface consumes
            // the leading token and throws SecurityException when it differs from DESCRIPTOR,
            // before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(INASTransferServiceListener.DESCRIPTOR);
            }
            // Above the checked range, so no token is read; only the descriptor string is written
            // back, and no callback runs.
            if (code == 1598968902) {
                reply.writeString(INASTransferServiceListener.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onServiceStateChange /* 1 */:
                    // Java evaluates the four readInt calls left to right, so they take
                    // serviceState, currentSpeed, dfsState and reason in the order Proxy wrote
                    // them. Reordering the Proxy's writes would silently swap these values.
                    onServiceStateChange(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onItemTaskStart /* 2 */:
                    // Each item callback reads the string id first and then the type, matching the
                    // Proxy's write order.
                    onItemTaskStart(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onProgressChange /* 3 */:
                    // The size is read with readLong to match the Proxy's writeLong; reading it
                    // with any other width would shift every later value.
                    onProgressChange(data.readString(), data.readInt(), data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onItemTaskEnd /* 4 */:
                    onItemTaskEnd(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onItemTaskError /* 5 */:
                    // onItemTaskError and onItemTaskItemStateChanged share the same argument shape
                    // (String, int, int), so only codes 5 and 6 tell them apart. Swapping those
                    // constants would route errors to the state callback without any parse
                    // failure.
                    onItemTaskError(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onItemTaskItemStateChanged /* 6 */:
                    onItemTaskItemStateChanged(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onTaskStateChanged /* 7 */:
                    // Three ints in the order taskType, category, state, with no item id.
                    onTaskStateChanged(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSuspendConnectFailed /* 8 */:
                    // Carries no arguments; once the token check passes, the callback runs
                    // directly.
                    onSuspendConnectFailed();
                    reply.writeNoException();
                    return true;
                default:
                    // Codes other than these eight fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sender-side implementation: each method writes the token and its arguments and then
         * waits on mRemote for the listener's reply.
         */
        private static class Proxy implements INASTransferServiceListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the listener's remote binder, so the same binder can be passed to
                // unregisterFakeListener later.
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return INASTransferServiceListener.DESCRIPTOR;
            }

            public void onServiceStateChange(int serviceState, int currentSpeed, int dfsState, int reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because onTransact checks it before reading any
                    // argument.
                    _data.writeInterfaceToken(INASTransferServiceListener.DESCRIPTOR);
                    _data.writeInt(serviceState);
                    _data.writeInt(currentSpeed);
                    _data.writeInt(dfsState);
                    _data.writeInt(reason);
                    // flags 0 makes this a two-way call: the sending thread waits until the
                    // listener's onServiceStateChange returns, so a slow listener delays the
                    // sender.
                    this.mRemote.transact(TRANSACTION_onServiceStateChange, _data, _reply, 0);
                    // Rethrows on the sender's side any exception the listener's side reported in
                    // the reply.
                    _reply.readException();
                } finally {
                    // Recycled in finally so both Parcels return to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onItemTaskStart(String itemId, int taskType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferServiceListener.DESCRIPTOR);
                    // A null itemId is sent as a null string and reaches the listener as null.
                    _data.writeString(itemId);
                    _data.writeInt(taskType);
                    this.mRemote.transact(TRANSACTION_onItemTaskStart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onProgressChange(String itemId, int taskType, long currentSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferServiceListener.DESCRIPTOR);
                    _data.writeString(itemId);
                    _data.writeInt(taskType);
                    // Written as 8 bytes; the receiving side must read it with readLong.
                    _data.writeLong(currentSize);
                    this.mRemote.transact(TRANSACTION_onProgressChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onItemTaskEnd(String itemId, int taskType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferServiceListener.DESCRIPTOR);
                    _data.writeString(itemId);
                    _data.writeInt(taskType);
                    this.mRemote.transact(TRANSACTION_onItemTaskEnd, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onItemTaskError(String itemId, int taskType, int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferServiceListener.DESCRIPTOR);
                    _data.writeString(itemId);
                    _data.writeInt(taskType);
                    // errorCode follows taskType; onTransact reads the two ints in this same
                    // order.
                    _data.writeInt(errorCode);
                    this.mRemote.transact(TRANSACTION_onItemTaskError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onItemTaskItemStateChanged(String itemId, int taskType, int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferServiceListener.DESCRIPTOR);
                    _data.writeString(itemId);
                    _data.writeInt(taskType);
                    // state follows taskType, the same wire layout as onItemTaskError.
                    _data.writeInt(state);
                    this.mRemote.transact(TRANSACTION_onItemTaskItemStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onTaskStateChanged(int taskType, int category, int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferServiceListener.DESCRIPTOR);
                    // Writes only ints, in the order taskType, category, state, which onTransact
                    // reads back in that order.
                    _data.writeInt(taskType);
                    _data.writeInt(category);
                    _data.writeInt(state);
                    this.mRemote.transact(TRANSACTION_onTaskStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onSuspendConnectFailed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(INASTransferServiceListener.DESCRIPTOR);
                    // Only the token is sent; the listener learns nothing beyond the fact that the
                    // callback fired.
                    this.mRemote.transact(TRANSACTION_onSuspendConnectFailed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op listener: every callback ignores its arguments, and asBinder returns null, so it
     * cannot be registered across processes.
     */
    class Default implements INASTransferServiceListener {
        public IBinder asBinder() {
            return null;
        }

        public void onItemTaskEnd(String itemId, int taskType) throws RemoteException {
        }

        public void onItemTaskError(String itemId, int taskType, int errorCode) throws RemoteException {
        }

        public void onItemTaskItemStateChanged(String itemId, int taskType, int state) throws RemoteException {
        }

        public void onItemTaskStart(String itemId, int taskType) throws RemoteException {
        }

        public void onProgressChange(String itemId, int taskType, long currentSize) throws RemoteException {
        }

        public void onServiceStateChange(int serviceState, int currentSpeed, int dfsState, int reason) throws RemoteException {
        }

        public void onSuspendConnectFailed() throws RemoteException {
        }

        public void onTaskStateChanged(int taskType, int category, int state) throws RemoteException {
        }
    }

    void onItemTaskEnd(String itemId, int taskType) throws RemoteException;

    void onItemTaskError(String itemId, int taskType, int errorCode) throws RemoteException;

    void onItemTaskItemStateChanged(String itemId, int taskType, int state) throws RemoteException;

    void onItemTaskStart(String itemId, int taskType) throws RemoteException;

    void onProgressChange(String itemId, int taskType, long currentSize) throws RemoteException;

    void onServiceStateChange(int serviceState, int currentSpeed, int dfsState, int reason) throws RemoteException;

    void onSuspendConnectFailed() throws RemoteException;

    void onTaskStateChanged(int taskType, int category, int state) throws RemoteException;
}
