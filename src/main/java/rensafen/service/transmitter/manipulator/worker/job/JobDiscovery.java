/*
 * Holds a discovery request for the worker framework: the caller name, one of three operations, a
 * completion handler and a discovery listener. The constructor stores all four through the
 * setters, and getType returns the fixed TYPE string.
 */
package rensafen.service.transmitter.manipulator.worker.job;

import rensafen.api.transmitter.IDiscoveryListener;
import rensafen.api.transmitter.IGenericCompletionHandler;

import miui.worker.Job;

public class JobDiscovery extends Job {
    public static final String TYPE = "JobDiscovery";
    private String callerName;
    private IDiscoveryListener listener;
    private IGenericCompletionHandler handler;
    private OperationType operationType;

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public IGenericCompletionHandler getHandler() {
        return handler;
    }

    public void setHandler(IGenericCompletionHandler handler) {
        this.handler = handler;
    }

    public IDiscoveryListener getListener() {
        return listener;
    }

    public void setListener(IDiscoveryListener listener) {
        this.listener = listener;
    }

    public enum OperationType {
        Start,
        Stop,
        Refresh,
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * No argument is validated, so any of the four fields may be left null.
     */
    public JobDiscovery(String callerName, OperationType operationType, IGenericCompletionHandler completionHandler, IDiscoveryListener discoveryListener) {
        super();
        // This default is overwritten two lines later by setOperationType, so the field ends up
        // holding the argument, null included.
        this.operationType = OperationType.Start;
        setCallerName(callerName);
        setOperationType(operationType);
        setHandler(completionHandler);
        setListener(discoveryListener);
    }
}
