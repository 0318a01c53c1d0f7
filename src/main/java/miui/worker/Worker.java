/*
 * Base for handlers that run Job instances. Each Worker keeps the Android Context and the job type
 * string it was built with, and no shown code changes them after construction.
 */
package miui.worker;

import android.content.Context;

public abstract class Worker {
    private Context context = null;
    private String jobType = null;

    public Worker(Context context, String jobType) {
        super();
        this.context = context;
        this.jobType = jobType;
    }

    public abstract void execute(Job job);

    public Context getContext() {
        return context;
    }

    public String getJobType() {
        return jobType;
    }
}
