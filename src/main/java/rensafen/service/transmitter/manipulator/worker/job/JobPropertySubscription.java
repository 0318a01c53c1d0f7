/*
 * Holds a subscription request: the PropertySubscriptionInfo naming caller, device, service and
 * properties, the completion handler, and whether to subscribe or unsubscribe.
 * PropertySubscriptionWorker switches on the operate type to call doSubscribe or doUnsubscribe,
 * then calls onSucceed or onFailed on the handler.
 */
package rensafen.service.transmitter.manipulator.worker.job;

import rensafen.api.transmitter.IGenericCompletionHandler;

import miui.worker.Job;

public class JobPropertySubscription extends Job {

    public static final String TYPE = "JobPropertySubscription";
    private PropertySubscriptionInfo propertySubscriptionInfo;
    private IGenericCompletionHandler handler;
    private OperateType operateType;

    public enum OperateType {
        SUBSCRIBE,
        UNSUBSCRIBE
    }

    public JobPropertySubscription(PropertySubscriptionInfo propertySubscriptionInfo,
                                   IGenericCompletionHandler handler,
                                   OperateType operateType) {
        // The SUBSCRIBE default is replaced by setOperateType below, so a null argument leaves the
        // field null and the worker's switch then throws NullPointerException.
        this.operateType = OperateType.SUBSCRIBE;
        setPropertySubscriptionInfo(propertySubscriptionInfo);
        setHandler(handler);
        setOperateType(operateType);
    }

    public OperateType getOperateType() {
        return operateType;
    }

    public void setOperateType(OperateType operateType) {
        this.operateType = operateType;
    }

    public PropertySubscriptionInfo getPropertySubscriptionInfo() {
        return propertySubscriptionInfo;
    }

    public void setPropertySubscriptionInfo(PropertySubscriptionInfo propertySubscriptionInfo) {
        this.propertySubscriptionInfo = propertySubscriptionInfo;
    }

    public IGenericCompletionHandler getHandler() {
        return handler;
    }

    public void setHandler(IGenericCompletionHandler handler) {
        this.handler = handler;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
