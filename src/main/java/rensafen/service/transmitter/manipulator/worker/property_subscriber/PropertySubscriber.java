/*
 * Both operations take the same PropertySubscriptionInfo; for removal each property's listener is
 * set to null, as removePropertyChangedListener does before queuing.
 */
package rensafen.service.transmitter.manipulator.worker.property_subscriber;

import rensafen.service.transmitter.manipulator.worker.ExecuteResult;
import rensafen.service.transmitter.manipulator.worker.job.PropertySubscriptionInfo;

/**
 * Adds or removes the change listeners of a subscription; code 0 means success.
 */
public interface PropertySubscriber {
    ExecuteResult doSubscribe(PropertySubscriptionInfo subscriptionInfo);

    ExecuteResult doUnsubscribe(PropertySubscriptionInfo subscriptionInfo);
}
