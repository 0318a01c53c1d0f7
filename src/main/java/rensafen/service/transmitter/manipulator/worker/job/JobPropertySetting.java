/*
 * Job queued by DeviceManipulatorServiceImpl.writeProperty; getType returns TYPE, the same
 * constant that PropertySettingWorker is given when it is added to the executor. The fields are
 * plain mutable state that the constructor fills through the setters.
 */
package rensafen.service.transmitter.manipulator.worker.job;

import rensafen.api.transmitter.IGenericCompletionHandler;
import rensafen.typedef.device.invocation.PropertyInfo;
import miui.worker.Job;

/**
 * Holds one property write request: the caller, the property with its new value, and the handler
 * that receives the outcome.
 */
public class JobPropertySetting extends Job {
    public static final String TYPE = "JobPropertySetting";

    private PropertyInfo propertyInfo;
    /**
     * Package name of the requesting client, or its uid as a decimal string when no name is known,
     * as getCallerName gives it.
     */
    private String caller;
    private IGenericCompletionHandler handler;

    public JobPropertySetting(String caller, PropertyInfo propertyInfo,
                              IGenericCompletionHandler completionHandler) {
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

    public IGenericCompletionHandler getHandler() {
        return handler;
    }

    public void setHandler(IGenericCompletionHandler handler) {
        this.handler = handler;
    }
}
