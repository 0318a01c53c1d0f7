/*
 * Drains a blocking queue of jobs on one background thread and hands each job to the worker
 * registered for its type. start and stop change only the thread and two stop flags, under the
 * object's lock. put works from any thread, and jobs queued while no thread runs wait for the next
 * start.
 */
package miui.worker;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued jobs one at a time on its own thread, each by the worker registered for the job's
 * type. A JobStop ends the thread; jobs with no worker are dropped.
 */
public class WorkExecutor implements Runnable {
    private static final String TAG = "WorkExecutor";

    private final Map<String, Worker> workers = new HashMap<>();
    private final LinkedBlockingQueue<Job> jobs = new LinkedBlockingQueue<>();
    private Thread thread = null;
    /**
     * Counts JobStops that are queued but not yet taken. Together with stopping, it lets a start()
     * that follows stop() cancel that stop.
     */
    private int pendingStops = 0;
    private boolean stopping = false;

    /**
     * A second worker for the same job type replaces the first.
     */
    public synchronized void addWorker(Worker worker) {
        workers.put(worker.getJobType(), worker);
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, TAG);
            thread.start();
        } else {
            stopping = false;
        }
    }

    /**
     * Queues a JobStop; jobs queued before it still run.
     */
    public synchronized void stop() {
        if (thread != null && !stopping) {
            pendingStops++;
            stopping = true;
            put(new JobStop());
        }
    }

    public void put(Job job) {
        jobs.offer(job);
    }

    @Override
    public void run() {
        while (true) {
            Job job;
            try {
                job = jobs.take();
            } catch (InterruptedException e) {
                break;
            }
            if (JobStop.TYPE.equals(job.getType())) {
                synchronized (this) {
                    // A JobStop ends the thread only when it is the last one pending and no start
                    // came after it. Trace: stop, start, stop queues two JobStops with
                    // pendingStops at 2. The first drops the count to 1 and is skipped; the second
                    // drops it to 0 with stopping true and ends the loop.
                    if (pendingStops > 0 && (--pendingStops > 0 || !stopping)) {
                        continue;
                    }
                    // Cleared under the lock before the loop exits, so a later start() creates a
                    // new thread.
                    thread = null;
                    stopping = false;
                }
                break;
            }
            Worker worker;
            synchronized (this) {
                // The lookup holds the lock, but the worker runs outside it, so a long job does
                // not block addWorker or stop.
                worker = workers.get(job.getType());
            }
            if (worker == null) {
                Log.d(TAG, "no worker for " + job.getType());
                continue;
            }
            try {
                worker.execute(job);
            } catch (RuntimeException e) {
                Log.e(TAG, "execute failed: " + job.getType(), e);
            }
        }
    }
}
