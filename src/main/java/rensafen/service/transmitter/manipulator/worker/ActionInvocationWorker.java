/*
 * Executes an action-invocation job on the worker framework. The job is cast to
 * JobActionInvocation, and a fresh ActionInvoker from ActionInvokerFactory runs the action with
 * the worker's context, the job's ActionInfo and the caller name. The returned ExecuteResult
 * decides which completion-handler callback fires: code 0 calls onSucceed with the ActionInfo's
 * results, and any other code calls onFailed with the code and description.
 */
package rensafen.service.transmitter.manipulator.worker;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import rensafen.service.transmitter.manipulator.worker.action_invoker.ActionInvoker;
import rensafen.service.transmitter.manipulator.worker.action_invoker.ActionInvokerFactory;
import rensafen.service.transmitter.manipulator.worker.job.JobActionInvocation;

import miui.worker.Job;
import miui.worker.Worker;

public class ActionInvocationWorker extends Worker {

    private static final String TAG = ActionInvocationWorker.class.getSimpleName();

    public ActionInvocationWorker(Context context, String jobType) {
        super(context, jobType);
    }

    @Override
    public void execute(Job job) {
        // Any Job that is not a JobActionInvocation makes this cast throw ClassCastException.
        JobActionInvocation jobActionInvocation = (JobActionInvocation) job;
        Log.d(TAG, String.format("execute: %s", jobActionInvocation.getActionInfo().getFriendlyName()));

        ExecuteResult executeResult = null;
        ActionInvoker actionInvoker = ActionInvokerFactory.getInvoker();
        if (actionInvoker == null) {
            Log.d(TAG, "Cannot find ActionExecutor");
            return;
        }

        executeResult = actionInvoker.doAction(
                super.getContext(),
                jobActionInvocation.getActionInfo(),
                jobActionInvocation.getCaller());
        // A null result ends the job without notifying the handler at all.
        if (executeResult == null) {
            Log.e(TAG, "Error: ActionExecutor.doAction return null");
            return;
        }

        try {
            if (executeResult.getCode() == 0) {
                // The results object is the one inside ActionInfo that the invoker may have
                // filled, for example the Status value written for getStatus.
                jobActionInvocation.getHandler().onSucceed(jobActionInvocation.getActionInfo().getResults());
            } else {
                jobActionInvocation.getHandler().onFailed(
                        executeResult.getCode(),
                        executeResult.getDescription());
            }
        } catch (RemoteException e) {
            // A RemoteException from either handler call is only printed, and execute returns
            // normally.
            e.printStackTrace();
        }
    }

}
