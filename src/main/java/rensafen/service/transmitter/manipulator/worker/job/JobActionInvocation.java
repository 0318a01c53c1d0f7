/*
 * Carries one action invocation through the worker framework: the caller name, the ActionInfo
 * describing the action and device, and the IInvokeCompletionHandler that ActionInvocationWorker
 * notifies. The constructor stores its three arguments through the setters without checks, and
 * getType returns the fixed TYPE string.
 */
package rensafen.service.transmitter.manipulator.worker.job;

import rensafen.api.transmitter.IInvokeCompletionHandler;
import rensafen.typedef.device.invocation.ActionInfo;

import miui.worker.Job;

public class JobActionInvocation extends Job {
    /**
     * Every instance reports this same string from getType.
     */
    public static final String TYPE = "JobActionInvocation";
    private String caller;
    private ActionInfo actionInfo;
    /**
     * Receives either onSucceed with the ActionInfo results or onFailed with a code and
     * description.
     */
    private IInvokeCompletionHandler handler;

    public JobActionInvocation(String caller, ActionInfo actionInfo, IInvokeCompletionHandler completionHandler) {
        setCaller(caller);
        setActionInfo(actionInfo);
        setHandler(completionHandler);
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public ActionInfo getActionInfo() {
        return actionInfo;
    }

    public void setActionInfo(ActionInfo actionInfo) {
        this.actionInfo = actionInfo;
    }

    public IInvokeCompletionHandler getHandler() {
        return handler;
    }

    public void setHandler(IInvokeCompletionHandler handler) {
        this.handler = handler;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
