/*
 * Supplies shared and per-caller thread pools plus Looper-backed threads. io() and computation()
 * each build their pool on first call through SingleInstanceProvider and reuse it afterwards.
 * Their workers are named and prioritized by createThreadFactory and InnerThread. newExecutor
 * builds a new fixed-size pool per call, while newMasterThread and asExecutor let Executor-style
 * callers post to one Looper. When the computation pool is saturated, ExtraDiscardOldestPolicy
 * evicts the oldest queued task to make room.
 */
package com.xiaomi.dist.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.io.Closeable;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

@Deprecated
public final class Schedulers {
    private static final String TAG = "Schedulers";

    interface ISchedulerProvider<T> {
        T provide();
    }

    /**
     * Idle seconds before a pool thread exits; both shared pools let core threads time out too, so
     * after this long an idle shared pool can hold no threads at all.
     */
    private static final long KEEP_ALIVE_TIME = 3L; // 3s

    public interface MasterThread extends Closeable {

        Handler asHandler();

        Executor asExecutor();

        @Override
        void close();
    }

    static class InnerMasterThread implements MasterThread {

        private final String mName;

        private final HandlerThread mHandlerThread;

        private final Handler mHandler;

        private final Executor mExecutor;

        InnerMasterThread(String name, Handler.Callback callback) {
            // The instance hash code prefixes the name, so two master threads given the same name
            // still get distinct thread names.
            this.mName = "t-" + hashCode() + "-" + name;
            this.mHandlerThread = new HandlerThread(mName, Process.THREAD_PRIORITY_DEFAULT);
            // The thread is started before getLooper(), which waits until the started thread has
            // created its Looper.
            mHandlerThread.start();
            this.mHandler = new Handler(mHandlerThread.getLooper(), callback);

            this.mExecutor = runnable -> {
                // Once the thread has ended, tasks are logged with a stack trace and dropped
                // rather than posted.
                if (!mHandlerThread.isAlive()) {
                    Log.e(TAG, new Throwable(), "already closed! thread : %s", mName);
                    return;
                }
                Log.v(TAG, "post task in %s", mName);

                mHandler.post(runnable);
            };
        }

        @Override
        public Handler asHandler() {
            return mHandler;
        }

        @Override
        public Executor asExecutor() {
            return mExecutor;
        }

        @Override
        public void close() {
            // Queued work is removed before quitting; a null token matches every callback and
            // message.
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }
    }

    private static class SingleInstanceProvider<T> implements ISchedulerProvider<T> {

        private volatile T inst;

        private final java.util.function.Supplier<T> mSupplier;

        SingleInstanceProvider(Supplier<T> supplier) {
            this.mSupplier = supplier;
        }

        @Override
        public T provide() {
            if (inst != null) {
                return inst;
            }
            synchronized (this) {
                if (inst == null) {
                    this.inst = mSupplier.get();
                }
            }
            return inst;
        }
    }

    private static ThreadFactory createThreadFactory(String tag, final int priority) {
        return new ThreadFactory() {
            private final AtomicInteger mThreadId = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable runnable) {
                InnerThread thread = new InnerThread(runnable, priority);
                thread.setName(String.format("dist-%s-%s", tag, mThreadId.incrementAndGet()));
                return thread;
            }
        };
    }

    private static class InnerThread extends Thread {

        private final int mPriority;

        InnerThread(Runnable r, int priority) {
            super(r);
            this.mPriority = priority;
        }

        @Override
        public final void run() {
            // Process.setThreadPriority acts on the calling thread, so the priority is applied
            // here on the new thread itself, not in the constructor.
            Process.setThreadPriority(mPriority);
            super.run();
        }
    }

    private Schedulers() {

    }

    private static final ISchedulerProvider<Executor> sIOProvider;

    private static final ISchedulerProvider<Executor> sComputationExecutor;

    private static final int MIN_COMP_POOL_SIZE = 5;

    static {

        sIOProvider = new SingleInstanceProvider<>(() -> {
            // A SynchronousQueue holds no tasks, so each submit goes to an idle thread or starts a
            // new one, with no upper bound on the thread count.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(3, Integer.MAX_VALUE,
                    KEEP_ALIVE_TIME, TimeUnit.SECONDS, new SynchronousQueue<>(),
                    createThreadFactory("io", Process.THREAD_PRIORITY_BACKGROUND));

            try {
                executor.allowCoreThreadTimeOut(true);
            } catch (Throwable ignored) {
            }

            return executor;
        });

        // CPU count plus one, with a floor of 5: 8 CPUs give 9 core and 18 maximum threads, and 2
        // CPUs give 5 and 10.
        final int computePoolSize = Math.max(Runtime.getRuntime().availableProcessors() + 1, MIN_COMP_POOL_SIZE);

        sComputationExecutor = new SingleInstanceProvider<>(() -> {
            // Tasks fill the core threads first and then a fair queue of 128. Only a full queue
            // adds threads, up to twice the core size, and past that ExtraDiscardOldestPolicy
            // runs. The compute threads get priority -1 as passed.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(computePoolSize, computePoolSize << 1,
                    KEEP_ALIVE_TIME, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128, true),
                    createThreadFactory("compute", -1),
                    new ExtraDiscardOldestPolicy());

            try {
                executor.allowCoreThreadTimeOut(true);
            } catch (Throwable ignored) {
            }

            return executor;
        });
    }

    public static Executor io() {
        return sIOProvider.provide();
    }

    public static Executor computation() {
        return sComputationExecutor.provide();
    }

    /**
     * Maximum equals coreSize and core threads do not time out, so keep-alive has no effect and
     * threads live until the caller shuts the pool down; a null queue becomes a fair queue of 128.
     */
    public static ExecutorService newExecutor(String name, int coreSize, RejectedExecutionHandler rejectedHandler, BlockingQueue<Runnable> blockingQueue) {
        Objects.requireNonNull(name);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(coreSize, coreSize,
                KEEP_ALIVE_TIME, TimeUnit.SECONDS, blockingQueue == null? new ArrayBlockingQueue<>(128, true): blockingQueue,
                createThreadFactory("pool-" + name, Process.THREAD_PRIORITY_DEFAULT),
                Objects.requireNonNull(rejectedHandler));

        return threadPoolExecutor;
    }


    public static Executor asExecutor(Handler handler) {
        Objects.requireNonNull(handler);
        return runnable -> {
            // A null task is ignored instead of posted.
            if (runnable == null)
                return;
            handler.post(runnable);
        };
    }

    public static MasterThread newMasterThread(String name) {
        return newMasterThread(name, null);
    }

    public static MasterThread newMasterThread(String name, Handler.Callback callback) {
        return new InnerMasterThread(Objects.requireNonNull(name), callback);
    }

    private static class ExtraDiscardOldestPolicy implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            if (!e.isShutdown()) {
                try {
                    Runnable oldestTask = e.getQueue().poll();
                    // A removed task that is itself a RejectedExecutionHandler is told about the
                    // incoming one; any other removed task is discarded with a warning.
                    if (oldestTask instanceof RejectedExecutionHandler) {
                        ((RejectedExecutionHandler)oldestTask).rejectedExecution(r, e);
                    } else {
                        Log.w(TAG, String.format("task %s reject from %s", r, e));
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "rejectedExecution oldest task fail", ex);
                } finally {
                    // This runs in finally, so the rejected task is resubmitted even if polling
                    // failed; it can take the queue slot that the poll freed.
                    e.execute(r);
                }
            }
        }
    }
}
