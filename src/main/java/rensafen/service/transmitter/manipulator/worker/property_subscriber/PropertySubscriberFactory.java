/*
 * Unlike the getter and setter factories, this one does not build a new object per call but
 * returns what PropertySubscriberImpl.getInstance gives for the context.
 */
package rensafen.service.transmitter.manipulator.worker.property_subscriber;

import android.content.Context;

import rensafen.service.transmitter.manipulator.worker.property_subscriber.impl.PropertySubscriberImpl;

public class PropertySubscriberFactory {
    /**
     * Returns the process-wide subscriber, so status changes reach every subscription.
     */
    public static PropertySubscriber getSubscriber(Context context) {
        return PropertySubscriberImpl.getInstance(context);
    }
}
