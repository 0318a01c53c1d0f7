/*
 * Runs callers' tasks on one shared bounded thread pool, with an optional watchdog that interrupts
 * a task running too long. Each post overload checks its arguments and wraps the task, adding
 * routing to an ExceptionHandler in the throwing variants. When getTimeout() is positive it wraps
 * the task again as a TimeoutRunnable. For such tasks beforeExecute records the worker in a map
 * keyed by thread id and schedules processTimeout. afterExecute removes the entry, so
 * processTimeout interrupts only a task that is still running.
 */
package com.xiaomi.dist.utils;

import android.os.Process;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Simple thread pool executor
 */
@Deprecated
public final class ExecutorHelper {
    private static final String TAG = "ExecutorHelper";
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 5;
    private static final int KEEP_ALIVE_TIME = 10;
    private static final int QUEUE_CAPACITY = 128;

    /**
     * Two threads run tasks while further tasks wait in a fair queue of 128. Only when that queue
     * is full does the pool grow to 5 threads, and extra threads end after 10 idle seconds. With 5
     * threads busy and the queue full, the oldest queued task is dropped in favour of the new one.
     */
    private static final Executor sExecutor = new TimeoutThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(QUEUE_CAPACITY, true),
            new ThreadPoolExecutor.DiscardOldestPolicy() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    // The superclass drops the queue head and retries the new task, so the dropped
                    // task never runs and its ExceptionHandler is never called.
                    super.rejectedExecution(r, executor);
                    Log.i(TAG, "rejectedExecution");
                }
            }
    );

    private ExecutorHelper() {
    }

    public static Executor getExecutor() {
        return sExecutor;
    }

    /**
     * Posts a task that Does not throw exception
     * @param task task
     */
    public static void post(final Task task) {
        Objects.requireNonNull(task);
        // Only a positive timeout gets the TimeoutRunnable marker; zero or the default -1 runs
        // with no watchdog.
        if (task.getTimeout() > 0) {
            sExecutor.execute(new TimeoutRunnable() {
                @Override
                public void run() {
                    task.run();
                }

                @Override
                public long getTimeout() {
                    return task.getTimeout();
                }
            });
        } else {
            sExecutor.execute(task::run);
        }
    }

    /**
     * Posts a task that may throws exception
     * @param task task
     */
    public static void post(final TaskEx task, final ExceptionHandler handler) {
        Objects.requireNonNull(task);
        Objects.requireNonNull(handler);
        // Catches Exception only, so an Error is not passed to the handler.
        final Runnable r = () -> {
            try {
                task.run();
            } catch (Exception e) {
                handler.handleException(e);
            }
        };
        if (task.getTimeout() > 0) {
            sExecutor.execute(new TimeoutRunnable() {
                @Override
                public void run() {
                    r.run();
                }

                @Override
                public long getTimeout() {
                    return task.getTimeout();
                }
            });
        } else {
            sExecutor.execute(r);
        }
    }

    /**
     * Posts a task that has result and does not throws exception
     * @param supplier supplier
     * @param task   task that hold return value and does not throw exception
     * @param <T>  return type
     */
    public static <T> void post(final Supplier<T> supplier, final TaskHolder<T> task) {
        Objects.requireNonNull(supplier);
        Objects.requireNonNull(task);
        if (task.getTimeout() > 0) {
            sExecutor.execute(new TimeoutRunnable() {
                @Override
                public void run() {
                    // supplier.get() runs on the worker thread, not the caller's, and its time
                    // counts against the timeout.
                    task.onRun(supplier.get());
                }

                @Override
                public long getTimeout() {
                    return task.getTimeout();
                }
            });
        } else {
            sExecutor.execute(() -> task.onRun(supplier.get()));
        }
    }

    /**
     * Posts a task with input that may throw exception
     * @param callable callable
     * @param task task that may throw exception
     * @param <T>  return type
     */
    public static <T> void post(final Supplier<T> callable, final TaskHolderEx<T> task, final ExceptionHandler handler) {
        Objects.requireNonNull(callable);
        Objects.requireNonNull(task);
        Objects.requireNonNull(handler);
        final Runnable r = () -> {
            try {
                // A RuntimeException thrown by callable.get() also reaches the handler, not only
                // failures of onRun.
                task.onRun(callable.get());
            } catch (Exception e) {
                handler.handleException(e);
            }
        };
        if (task.getTimeout() > 0) {
            sExecutor.execute(new TimeoutRunnable() {
                @Override
                public void run() {
                    r.run();
                }

                @Override
                public long getTimeout() {
                    return task.getTimeout();
                }
            });
        } else {
            sExecutor.execute(r);
        }
    }

    @FunctionalInterface
    public interface ExceptionHandler {
        void handleException(Throwable throwable);
    }

    // can be called by lambda
    public interface Task extends Timeout {
        void run();
    }

    public interface TaskEx extends Timeout {
        void run() throws Exception;
    }

    public interface TaskHolder<T> extends Timeout {
        void onRun(T t);
    }

    public interface TaskHolderEx<T> extends Timeout {
        void onRun(T t) throws Exception;
    }

    /**
     * beforeExecute tests for this type with instanceof to decide whether to start a watchdog.
     */
    private interface TimeoutRunnable extends Runnable, Timeout {
    }

    public interface Timeout {
        default long getTimeout() {
            // Timeouts are read in seconds. For example, 3 means the task is interrupted 3 s after
            // it starts running, not 3 s after it was posted.
            return -1; // no timeout
        }
    }

    private static class TimeoutThreadPoolExecutor extends ThreadPoolExecutor {
        /**
         * Keyed by the thread id of each worker currently running a timed task, and guarded by the
         * pool's monitor.
         */
        private final Map<Integer, WorkerInfo> mWorkerInfoMap;
        private final ScheduledThreadPoolExecutor mExecutor;
        private static final int SCHEDULED_THREAD_POOL_SIZE = 1;

        public TimeoutThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
            mWorkerInfoMap = new HashMap<>();
            mExecutor = new ScheduledThreadPoolExecutor(SCHEDULED_THREAD_POOL_SIZE);
        }

        @Override
        public void execute(Runnable command) {
            // Logs the pool's state once every allowed thread exists, since further tasks may then
            // queue or be dropped.
            if (getPoolSize() == MAXIMUM_POOL_SIZE) {
                Log.i(TAG, toString());
                Log.i(TAG, "execute state:" + isShutdown());
            }
            super.execute(command);
        }

        /**
         * Runs on the worker thread, so Process.myTid() is that worker's id. The watchdog is
         * scheduled from task start, so time spent waiting in the queue is not counted.
         */
        @SuppressWarnings("unused")
        @Override
        protected synchronized void beforeExecute(Thread t, Runnable r) {
            Log.i(TAG, "beforeExecute tid:" + Process.myTid());
            if (r instanceof TimeoutRunnable) {
                int tid = Process.myTid();
                WorkerInfo info = new WorkerInfo(t, r, tid);
                mWorkerInfoMap.put(tid, info);
                long timeout = ((TimeoutRunnable) r).getTimeout();
                mExecutor.schedule(() -> processTimeout(info), timeout, TimeUnit.SECONDS);
            }
        }

        /**
         * Removes the entry after every task, timed or not, so a later watchdog for the finished
         * task finds no match.
         */
        @SuppressWarnings("unused")
        @Override
        protected synchronized void afterExecute(Runnable r, Throwable t) {
            Log.i(TAG, "afterExecute tid:" + Process.myTid());
            int tid = Process.myTid();
            mWorkerInfoMap.remove(tid);
        }

        /**
         * Runs on the scheduler thread. The identity check matters because the same worker may by
         * then be running a newer timed task with its own entry, and interrupting that worker
         * would cut short the wrong task.
         */
        private synchronized void processTimeout(WorkerInfo info) {
            if (mWorkerInfoMap.containsKey(info.mTid)) {
                WorkerInfo curInfo = mWorkerInfoMap.get(info.mTid);
                if (curInfo != info) {
                    return;
                }
                mWorkerInfoMap.remove(info.mTid);
                // Interrupt only sets the flag; the task stops only if it checks the flag or is
                // blocked in an interruptible call.
                info.mThread.interrupt();
            }
        }

        private static class WorkerInfo {
            final Thread mThread;
            @SuppressWarnings("unused")
            final Runnable mTask;
            final int mTid;

            public WorkerInfo(Thread thread, Runnable task, int tid) {
                mThread = thread;
                mTask = task;
                mTid = tid;
            }
        }

    }
}
