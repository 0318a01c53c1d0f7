/*
 * Executes a property-write job. The job is cast to JobPropertySetting, and a PropertySetter from
 * PropertySetterFactory writes the value with the worker's context, the job's PropertyInfo and the
 * caller. The result code selects the handler callback. Because execute is synchronized, each
 * worker instance runs one job at a time.
 */
package rensafen.service.transmitter.manipulator.worker;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import rensafen.service.transmitter.manipulator.worker.job.JobPropertySetting;
import rensafen.service.transmitter.manipulator.worker.property_setter.PropertySetter;
import rensafen.service.transmitter.manipulator.worker.property_setter.PropertySetterFactory;

import miui.worker.Job;
import miui.worker.Worker;

public class PropertySettingWorker extends Worker {

    private static final String TAG = PropertySettingWorker.class.getSimpleName();

    public PropertySettingWorker(Context context, String jobType) {
        super(context, jobType);
    }

    @Override
    public synchronized void execute(Job job) {
        JobPropertySetting jobWrite = (JobPropertySetting) job;
        ExecuteResult executeResult = null;
        PropertySetter setter = PropertySetterFactory.getSetter();
        if (setter == null) {
            Log.d(TAG, "Cannot find PropertySetter");
            return;
        }

        executeResult = setter.doSet(
                super.getContext(),
                jobWrite.getPropertyInfo(),
                jobWrite.getCaller());
        try {
            // Code 0 calls onSucceed with no arguments; any other code is logged and sent to
            // onFailed with its code and description.
            if (executeResult.getCode() == 0) {
                jobWrite.getHandler().onSucceed();
            } else {
                Log.d(TAG, executeResult.getDescription());
                jobWrite.getHandler().onFailed(
                        executeResult.getCode(),
                        executeResult.getDescription());
            }
        } catch (RemoteException e) {
            // A RemoteException from the handler is only printed, so execute returns normally.
            e.printStackTrace();
        }

    }

}
