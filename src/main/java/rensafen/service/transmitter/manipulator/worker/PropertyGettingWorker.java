/*
 * Executes a property-read job. The job is cast to JobPropertyGetting, and a PropertyGetter from
 * PropertyGetterFactory reads the property with the worker's context, the job's PropertyInfo and
 * the caller. A non-zero result code is logged and passed to the handler's onFailed. The method is
 * synchronized, so calls on one worker instance run one at a time.
 */
package rensafen.service.transmitter.manipulator.worker;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import rensafen.service.transmitter.manipulator.worker.job.JobPropertyGetting;
import rensafen.service.transmitter.manipulator.worker.property_getter.PropertyGetter;
import rensafen.service.transmitter.manipulator.worker.property_getter.PropertyGetterFactory;

import miui.worker.Job;
import miui.worker.Worker;

public class PropertyGettingWorker extends Worker {

    private static final String TAG = PropertyGettingWorker.class.getSimpleName();

    public PropertyGettingWorker(Context context, String jobType) {
        super(context, jobType);
    }

    @Override
    public synchronized void execute(Job job) {
        JobPropertyGetting jobRead = (JobPropertyGetting) job;
        ExecuteResult executeResult = null;
        PropertyGetter getter = PropertyGetterFactory.getGetter();
        if (getter == null) {
            Log.d(TAG, "Cannot find PropertyGetter");
            return;
        }

        executeResult = getter.doGet(
                super.getContext(),
                jobRead.getPropertyInfo(),
                jobRead.getCaller());
        try {
            // A zero code produces no handler call here; only failures are reported from this
            // method.
            if (executeResult.getCode() != 0) {
                Log.d(TAG, executeResult.getDescription());
                jobRead.getHandler().onFailed(
                        executeResult.getCode(),
                        executeResult.getDescription());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

}
