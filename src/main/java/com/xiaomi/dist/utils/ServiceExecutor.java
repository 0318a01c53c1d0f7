/*
 * Runs tasks against a remote bound service, binding on demand and binding again after the binder
 * dies. execute wraps each task in a command that reads the cached interface on a worker thread.
 * When the interface is missing or fails pingBinder, the command calls binderService before
 * handing the interface to the task. binderService issues bindService once per pending bind and
 * waits up to four seconds on a condition that setService signals from the connection callback.
 * BindState's lock guards the cached interface, the binding flag and that condition; binderDied
 * clears the cache and release unbinds for good.
 */
package com.xiaomi.dist.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ServiceExecutor
 *
 * 封装对外部 Service 的处理
 *
 * 1、完成去bind 远程的Service
 * 2、捉Service 死亡异常，下次执行时自动重新去bind service
 * 3、其它使用远程服务的，请使用 ServiceExecutor 实现，不要自己去bind Service
 *
 */
public final class ServiceExecutor<T extends IInterface>{

    /**
     * Seconds binderService waits for the connection. A timeout is only logged, and the command
     * then finds the service still null and reports an IllegalStateException.
     */
    private static final Long SERVICE_BIND_TIME_OUT = 4L;

    @FunctionalInterface
    public interface AsInterface<T> {
        T asInterface(IBinder binder);
    }

    private final Context mContext;

    private final Intent mIntent;

    private final String mTag;

    private final AsInterface<T> mAsInterface;

    private final IBinder.DeathRecipient mRecipient;

    private final BindState mBindState;

    /**
     * Read and written under mBindState.mLock; null until connected and again after death or
     * release.
     */
    private T mService;

    private boolean isReleased;

    /**
     * Set once bindService has been issued, so release() knows an unbind is owed.
     */
    private boolean mIsBound;

    public ServiceExecutor(final Context context, final Intent intent, final String tag, final AsInterface<T> agent, final IBinder.DeathRecipient recipient) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(intent);
        Objects.requireNonNull(tag);
        Objects.requireNonNull(agent);
        Objects.requireNonNull(recipient);

        this.mContext = context.getApplicationContext();
        this.mIntent = intent;
        this.mTag = tag;
        this.mAsInterface = agent;
        this.mRecipient = recipient;
        this.mBindState = new BindState();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(mTag, "onServiceConnected()");
            setService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(mTag, "onServiceDisconnected()");
            binderDied();
        }
    };

    /**
     * Linked to each connected binder and unlinked in binderDied and release, so remote death
     * clears the cache just as onServiceDisconnected does.
     */
    private final IBinder.DeathRecipient mDeath = this::binderDied;

    public void execute(final ExecutorHelper.TaskHolder<T> holder) {
        // Without a custom handler, failures go to handleException, which also drops the cached
        // service so that the next call binds again.
        execute(holder, this::handleException, null);
    }

    public void execute(final ExecutorHelper.TaskHolder<T> holder, final ExecutorHelper.ExceptionHandler handler) {
        execute(holder, handler, null);
    }

    public void execute(final ExecutorHelper.TaskHolder<T> holder, final Executor executor) {
        execute(holder, this::handleException, executor);
    }

    public void execute(final ExecutorHelper.TaskHolder<T> holder, final ExecutorHelper.ExceptionHandler handler, final Executor executor) {
        Objects.requireNonNull(holder);
        Objects.requireNonNull(handler);

        if (isReleased) {
            return;
        }

        // isReleased is checked again at run time because release() may happen between submit and
        // execution.
        final Runnable command = () -> {
            if (isReleased) {
                return;
            }
            IInterface service = getService();
            try {
                // A cached but dead binder fails pingBinder and forces a new bind, not only a
                // missing one.
                if (null == service || !service.asBinder().pingBinder()) {
                    binderService();
                    service = getService();
                }
                if (null == service) {
                    handler.handleException(new IllegalStateException("service is null,bind failed"));
                } else {
                    holder.onRun((T)service);
                }
            } catch (Exception e) {
                handler.handleException(e);
            }
        };

        if (null != executor) {
            executor.execute(command);
        } else {
            ExecutorHelper.post(Objects.requireNonNull(command)::run);
        }
    }

    /**
     * This blocks its caller for up to four seconds; onServiceConnected must reach setService on
     * another thread to end the wait early.
     */
    private void binderService() throws InterruptedException {
        if (isReleased) {
            return;
        }

        Log.d(mTag, "binderService()");

        this.mBindState.mLock.lock();
        try {
            // Re-checked under the lock, because another thread may have connected the service
            // while this one waited.
            if (null != mService && mService.asBinder().pingBinder()) {
                Log.d(mTag, "already bind");
                return;
            }
            // Only the first caller issues bindService. Callers arriving while a bind is pending
            // skip it and wait on the same condition, which they can reach because await releases
            // the lock.
            if (!mBindState.mIsBinding) {
                mBindState.mIsBinding = true;
                mIsBound = true;
                // From API 29 the executor overload delivers connection callbacks on
                // ExecutorHelper's executor; older versions deliver them on the main thread.
                if (Build.VERSION.SDK_INT >= 29) {
                    mContext.bindService(mIntent, Context.BIND_AUTO_CREATE, ExecutorHelper.getExecutor(), mServiceConnection);
                } else {
                    mContext.bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
            final boolean timeout = !mBindState.mCondition.await(SERVICE_BIND_TIME_OUT, TimeUnit.SECONDS);
            Log.d(mTag, "bind service timeout:%s", timeout);
        } finally {
            // Cleared even after a timeout or interruption, so the next call may issue a fresh
            // bindService.
            mBindState.mIsBinding = false;
            mBindState.mLock.unlock();
        }
    }

    private void binderDied() {
        Log.i(mTag, "binderDied()");

        this.mBindState.mLock.lock();
        // The snapshot lets the outside recipient be told only when this call found a service to
        // clear; a repeated death report finds null and stays silent.
        T tmp = mService;
        try {
            if (mService != null) {
                try {
                    mService.asBinder().unlinkToDeath(mDeath, 0);
                    setService(null);
                } catch (Exception e) {
                    Log.e(mTag, "binderDied-exception", e);
                }
            }
        } finally {
            this.mBindState.mLock.unlock();
        }
        if (tmp != null) {
            // Called after unlocking, so the caller's recipient runs without holding the bind
            // lock.
            this.mRecipient.binderDied();
        }
    }

    private void handleException(final Throwable e) {
        Log.e(mTag, e.getMessage(), e);
        binderDied();
    }

    private void setService(final IBinder service) {
        this.mBindState.mLock.lock();
        try {
            if (null != service) {
                // The death link is made before conversion, so a binder that is already dead
                // throws here. That path goes through handleException, which takes the same
                // reentrant lock to clear state.
                service.linkToDeath(mDeath, 0);
                mService = mAsInterface.asInterface(service);
            } else {
                mService = null;
            }
        } catch (Exception e) {
            handleException(e);
        } finally {
            // Signals in every case, including failure and null, so threads waiting in
            // binderService wake without waiting out the timeout.
            this.mBindState.mCondition.signalAll();
            this.mBindState.mLock.unlock();
        }
    }

    /**
     * Idempotent. Unbinds whenever a bind was issued, and later execute calls do nothing.
     */
    public void release() {
        Log.d(mTag, "release");

        this.mBindState.mLock.lock();
        try {
            if (isReleased) {
                return;
            }
            isReleased = true;

            if (mService != null) {
                mService.asBinder().unlinkToDeath(mDeath, 0);
            }
            if (mIsBound) {
                mIsBound = false;
                Log.d(mTag, "unbindService");
                mContext.unbindService(mServiceConnection);
            }

            mService = null;
        } finally {
            this.mBindState.mLock.unlock();
        }
    }

    private T getService() {
        this.mBindState.mLock.lock();
        try {
            return mService;
        } finally {
            this.mBindState.mLock.unlock();
        }
    }

    /**
     * Holds the lock, condition and binding flag shared by bind, connect, death and release;
     * mIsBinding is only touched while mLock is held.
     */
    private static class BindState {
        private final ReentrantLock mLock = new ReentrantLock();
        private final Condition mCondition = mLock.newCondition();
        private boolean mIsBinding = false;
        BindState() {

        }
    }
}
