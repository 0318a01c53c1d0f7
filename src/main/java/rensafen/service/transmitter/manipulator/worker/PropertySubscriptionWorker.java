/*
 * Executes a subscribe or unsubscribe job. The job is cast to JobPropertySubscription, a
 * PropertySubscriber is obtained for the worker's context, and the job's operate type picks
 * doSubscribe or doUnsubscribe on the job's PropertySubscriptionInfo. The ExecuteResult then
 * selects the IGenericCompletionHandler callback: onSucceed for code 0 and onFailed otherwise.
 * execute is synchronized, so one worker instance handles these jobs one after another.
 */
package rensafen.service.transmitter.manipulator.worker;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import rensafen.api.transmitter.IGenericCompletionHandler;
import rensafen.service.transmitter.manipulator.worker.job.JobPropertySubscription;
import rensafen.service.transmitter.manipulator.worker.job.PropertySubscriptionInfo;
import rensafen.service.transmitter.manipulator.worker.property_subscriber.PropertySubscriber;
import rensafen.service.transmitter.manipulator.worker.property_subscriber.PropertySubscriberFactory;

import miui.worker.Job;
import miui.worker.Worker;

public class PropertySubscriptionWorker extends Worker {

    private static final String TAG = PropertySubscriptionWorker.class.getSimpleName();

    public PropertySubscriptionWorker(Context context, String jobType) {
        super(context, jobType);
    }

    @Override
    public synchronized void execute(Job job) {
        JobPropertySubscription jobSubscription = (JobPropertySubscription) job;
        PropertySubscriptionInfo propertySubscriptionInfo = jobSubscription.getPropertySubscriptionInfo();
        IGenericCompletionHandler handler = jobSubscription.getHandler();
        ExecuteResult executeResult = null;
        // Unlike the factories used by the other workers here, this one takes the context.
        PropertySubscriber executor = PropertySubscriberFactory.getSubscriber(super.getContext());
        if (executor == null) {
            Log.d(TAG, "Cannot find SubscriptionExecutor");
            return;
        }

        // A null operate type makes this enum switch throw NullPointerException.
        switch (jobSubscription.getOperateType())
        {
            case SUBSCRIBE:
                executeResult = executor.doSubscribe(propertySubscriptionInfo);
                break;
            case UNSUBSCRIBE:
                executeResult = executor.doUnsubscribe(propertySubscriptionInfo);
                break;
        }

        // Reached when the subscriber returns null; the handler is then never called.
        if (executeResult == null) {
            Log.d(TAG, "SubscriptionExecutor execute failed");
            return;
        }

        try {
            if (executeResult.getCode() == 0) {
                handler.onSucceed();
            } else {
                Log.d(TAG, executeResult.getDescription());
                handler.onFailed(
                        executeResult.getCode(),
                        executeResult.getDescription());
            }
        } catch (RemoteException e) {
            // A RemoteException raised by the handler callback is printed and swallowed.
            e.printStackTrace();
        }
    }

}
