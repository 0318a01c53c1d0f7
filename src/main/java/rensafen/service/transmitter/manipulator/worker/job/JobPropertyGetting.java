/*
 * Holds a property-read request: the PropertyInfo naming what to read, the caller name, and the
 * IReadPropertyCompletionHandler to report to. PropertyGettingWorker casts jobs to this type and
 * calls only onFailed on the handler, when the read returns a non-zero code. getType returns the
 * fixed TYPE string.
 */
package rensafen.service.transmitter.manipulator.worker.job;

import rensafen.api.transmitter.IReadPropertyCompletionHandler;
import rensafen.typedef.device.invocation.PropertyInfo;

import miui.worker.Job;

public class JobPropertyGetting extends Job {
    public static final String TYPE = "JobPropertyGetting";
    private PropertyInfo propertyInfo;
    private String caller;
    private IReadPropertyCompletionHandler handler;

    /**
     * The three arguments are stored through the setters without checks.
     */
    public JobPropertyGetting(String caller, PropertyInfo propertyInfo,
                              IReadPropertyCompletionHandler completionHandler) {
        setCaller(caller);
        setPropertyInfo(propertyInfo);
        setHandler(completionHandler);
    }

    public PropertyInfo getPropertyInfo() {
        return propertyInfo;
    }

    public void setPropertyInfo(PropertyInfo propertyInfo) {
        this.propertyInfo = propertyInfo;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public IReadPropertyCompletionHandler getHandler() {
        return handler;
    }

    public void setHandler(IReadPropertyCompletionHandler handler) {
        this.handler = handler;
    }
}
