/*
 * Keeps one process-wide gateway to the remote distributed-file client service and runs caller
 * operations against it on a shared pool of up to eight threads. init must be called first to
 * supply the Context and the died listener; until then every execute reports error 1000. Each
 * execute first checks that init ran and that some installed service answers SERVICE_ACTION. It
 * then lazily builds a ServiceExecutor bound by explicit package and class name and hands it the
 * operation. Remote failures become error 1001, release drops the binding so the next execute
 * builds a new one, and binder death is forwarded to DeviceConnectorManager and the died listener.
 */
package com.xiaomi.dist.file.client.kit.bind;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.xiaomi.dist.file.client.common.IDistFileClientKit;
import com.xiaomi.dist.file.client.kit.connect.DeviceConnectorManager;
import com.xiaomi.dist.file.client.kit.constant.ErrorCode;
import com.xiaomi.dist.utils.Log;
import com.xiaomi.dist.utils.ServiceExecutor;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * DFS Client Service Executor
 *
 * <p>封装IDistFileClientKit相关调用
 */
public class DistClientServiceExecutor {
    private static final String TAG = "DistClientServiceExecutor";

    private static final String PACKAGE_NAME = "com.milink.service";

    private static final String SERVICE_NAME = "com.xiaomi.dist.file.client.core.DistFileClientService";

    private static final String SERVICE_ACTION = "com.xiaomi.dist.file.client.action.MANAGER";

    private static final int CORE_POOL_SIZE = 8;

    private static final int MAXIMUM_POOL_SIZE = 8;

    private static final int KEEP_ALIVE_TIME = 10;

    /**
     * Core and maximum size are both 8 and the queue is unbounded, so at most eight operations run
     * at once and the rest wait in order. On a rejection while the pool is not shut down, the
     * oldest queued task is dropped and the new one retried, and then the event is logged.
     */
    private static final ThreadPoolExecutor taskExecutor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            runnable -> new Thread(runnable, "kit-task-thread"),
            new ThreadPoolExecutor.DiscardOldestPolicy() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                    super.rejectedExecution(r, e);
                    Log.i(TAG, "rejectedExecution");
                }
            });

    private BinderDeathImpl mBinderDeathImpl;

    private Context mContext;

    private ServiceExecutorDiedListener mServiceExecutorDiedListener;

    private volatile ServiceExecutor<IDistFileClientKit> mServiceExecutor;

    private final Object mServiceExecutorLock = new Object();

    private DistClientServiceExecutor() {
        // Lets idle core threads exit after the 10-second keep-alive, so the pool holds no threads
        // while nothing runs; the holder idiom makes this constructor run once.
        taskExecutor.allowCoreThreadTimeOut(true);
    }

    private static class DistClientServiceExecutorHolder {
        private static final DistClientServiceExecutor INSTANCE = new DistClientServiceExecutor();
    }

    public static DistClientServiceExecutor getInstance() {
        return DistClientServiceExecutorHolder.INSTANCE;
    }

    /**
     * Must run before any execute. Calling it again replaces the context and listener and creates
     * a new death recipient, but a ServiceExecutor already built keeps the recipient it was given.
     */
    public void init(Context context, ServiceExecutorDiedListener serviceExecutorDiedListener) {
        mContext = context;
        mBinderDeathImpl = new BinderDeathImpl();
        mServiceExecutorDiedListener = serviceExecutorDiedListener;
    }

    /**
     * 绑定远程服务
     */
    private ServiceExecutor<IDistFileClientKit> createServiceExecutor() {
        // Double-checked creation. The field is volatile so that a thread skipping the lock still
        // sees a fully built ServiceExecutor. The executor is returned as read here, so a release
        // on another thread that clears the field cannot leave the caller with null.
        ServiceExecutor<IDistFileClientKit> serviceExecutor = mServiceExecutor;
        if (serviceExecutor == null) {
            synchronized (mServiceExecutorLock) {
                if (mServiceExecutor == null) {
                    Intent intent = new Intent();
                    intent.setClassName(PACKAGE_NAME, SERVICE_NAME);
                    mServiceExecutor = new ServiceExecutor<>(mContext,
                            intent, TAG,
                            IDistFileClientKit.Stub::asInterface,
                            mBinderDeathImpl);
                }
                serviceExecutor = mServiceExecutor;
            }
        }
        return serviceExecutor;
    }

    public void execute(ServiceOperation<IDistFileClientKit> operation) {
        execute(operation, null);
    }

    /**
     * Returns at once without binding if checkServiceInvalid finds a problem, and the listener has
     * then already received 1000. Otherwise the operation is handed with taskExecutor to the
     * ServiceExecutor. Only RemoteException is turned into 1001; other exceptions are not caught
     * here, and with a null listener errors are only logged.
     */
    public void execute(ServiceOperation<IDistFileClientKit> operation, ExecuteErrorListener executeErrorListener) {
        if (checkServiceInvalid(executeErrorListener)) {
            return;
        }

        createServiceExecutor().execute(mClient -> {
            try {
                operation.execute(mClient);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException: " + e.getMessage());
                if (executeErrorListener != null) {
                    executeErrorListener.onError(1001, ErrorCode.getMessage(1001));
                }
            }
        }, taskExecutor);
    }

    /**
     * Follows the same flow as the one-operation form, but the operation also receives
     * resultReceiver unchanged so the remote call can send its results back through it.
     */
    public void execute(
            ServiceOperationWithReceiver<IDistFileClientKit> operation, ResultReceiver resultReceiver,
            ExecuteErrorListener executeErrorListener) {
        if (checkServiceInvalid(executeErrorListener)) {
            return;
        }

        createServiceExecutor().execute(mClient -> {
            try {
                operation.execute(mClient, resultReceiver);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException: " + e.getMessage());
                if (executeErrorListener != null) {
                    executeErrorListener.onError(1001, ErrorCode.getMessage(1001));
                }
            }
        }, taskExecutor);
    }

    /**
     * Returns true when init has not run or no service resolves, after reporting 1000 to a
     * non-null listener; a true result stops the caller before any binding happens.
     */
    private boolean checkServiceInvalid(ExecuteErrorListener executeErrorListener) {
        if (checkEnvironmentInvalid()) {
            if (executeErrorListener != null) {
                executeErrorListener.onError(1000, ErrorCode.getMessage(1000));
            }
            return true;
        }
        return false;
    }

    /**
     * Takes the creation lock, so a concurrent createServiceExecutor either returns the executor
     * it read before the clear or builds a fresh one afterwards. With nothing bound this does
     * nothing.
     */
    public void release() {
        Log.i(TAG, "release");
        synchronized (mServiceExecutorLock) {
            if (mServiceExecutor != null) {
                mServiceExecutor.release();
                mServiceExecutor = null;
            }
        }
    }

    private boolean checkEnvironmentInvalid() {
        // Reads the field once into a local so that the null check and the package query use the
        // same context.
        Context context = mContext;
        if (context == null || mBinderDeathImpl == null) {
            Log.e(TAG, "context or mBinderDeathImpl is null please init first");
            return true;
        }

        // A null or empty result means no installed service answers SERVICE_ACTION, so nothing is
        // bound.
        List<ResolveInfo> resolves = queryIntentServices(context);
        if (resolves == null || resolves.isEmpty()) {
            Log.e(TAG, "service not exist");
            return true;
        }
        return false;
    }

    private List<ResolveInfo> queryIntentServices(Context context) {
        return context.getPackageManager().queryIntentServices(
                new Intent(SERVICE_ACTION), 0);
    }

    public interface ServiceOperation<R> {
        void execute(R r) throws RemoteException;
    }

    public interface ServiceOperationWithReceiver<R> {
        void execute(R r, ResultReceiver receiver) throws RemoteException;
    }

    public interface ExecuteErrorListener {
        void onError(int errorCode, String errorMessage);
    }

    /**
     * Passed to each ServiceExecutor built after init. On death it first ends every device
     * connection with code 1102 through DeviceConnectorManager and then tells the died listener.
     */
    private class BinderDeathImpl implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            Log.i(TAG, "binderDied, service died");
            /* Service死亡后，通知所有device disconnect */
            DeviceConnectorManager.getInstance().handleServiceDisconnected();
            if (mServiceExecutorDiedListener != null) {
                mServiceExecutorDiedListener.onServiceExecutorDied();
            }
        }
    }

    public interface ServiceExecutorDiedListener {
        void onServiceExecutorDied();
    }
}
