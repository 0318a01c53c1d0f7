/*
 * Keeps one process-wide table that maps each property's friendly name to the property object and
 * the remote listener to notify. Subscription requests fill the table and unsubscription requests
 * empty it. As a device-connector listener, it gets status changes keyed by name, writes each new
 * value into the matching property and pushes that property to its listener. Status changes that
 * arrive for a name before it is subscribed, or after it is unsubscribed, are logged and dropped.
 */
package rensafen.service.transmitter.manipulator.worker.property_subscriber.impl;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import rensafen.api.transmitter.IPropertyChangedListener;
import rensafen.device.connector.DeviceConnector;
import rensafen.service.transmitter.manipulator.worker.ExecuteResult;
import rensafen.service.transmitter.manipulator.worker.job.PropertySubscriptionInfo;
import rensafen.service.transmitter.manipulator.worker.property_subscriber.PropertySubscriber;
import rensafen.typedef.property.Property;

public class PropertySubscriberImpl implements PropertySubscriber, DeviceConnector.Listener {

    private final static String TAG = "PropertySubscriberImpl";
    private static final String PROPERTY_CONN_STATUS = "ConnectionStatus";

    private static PropertySubscriberImpl instance = null;
    private static Object classLock = PropertySubscriberImpl.class;

    private Context context = null;

    /**
     * Keyed by friendly name, so each name holds at most one property and listener pair at a time.
     */
    private Map<String, Subscriber> subscribers = new HashMap<>();

    private PropertySubscriberImpl(Context context) {
        this.context = context;
    }

    public static PropertySubscriberImpl getInstance(Context context) {
        synchronized (classLock) {
            if (instance == null) {
                // Stores the application context, not the caller's, so the singleton does not keep
                // a shorter-lived context alive; later calls ignore their context argument.
                instance = new PropertySubscriberImpl(context.getApplicationContext());
            }
            return instance;
        }
    }

    @Override
    public ExecuteResult doSubscribe(PropertySubscriptionInfo subscriptionInfo) {
        int ret = 0;
        String description = "OK";

        for (Property p : subscriptionInfo.getProperties()) {
            IPropertyChangedListener listener = subscriptionInfo.getListener(p.getDefinition().getFriendlyName());
            Log.d(TAG, String.format("put: %s", p.getDefinition().getFriendlyName()));
            // A second subscription for a name already present replaces the earlier pair, so only
            // the newest listener is notified; the result is always 0 / "OK".
            subscribers.put(p.getDefinition().getFriendlyName(), new Subscriber(p, listener));
        }
        return new ExecuteResult(ret, description);
    }

    @Override
    public ExecuteResult doUnsubscribe(PropertySubscriptionInfo subscriptionInfo) {
        int ret = 0;
        String description = "OK";

        for (Property p : subscriptionInfo.getProperties()) {
            // Removal goes by name only, so it drops whatever pair is stored under that name;
            // names with no entry are ignored and the result is still 0 / "OK".
            subscribers.remove(p.getDefinition().getFriendlyName());
        }
        return new ExecuteResult(ret, description);
    }

    @Override
    public void onStatusChanged(String key, String value) {
        Log.d(TAG, "onStatusChanged: " + key + " = " + value);
        // The key must equal a friendly name used in doSubscribe for the change to be delivered.
        Subscriber subscriber = subscribers.get(key);
        if (subscriber == null) {
            Log.d(TAG, String.format("get %s failed", key));
            return;
        } else if (!subscriber.getProperty().setDataValue(value)) {
            Log.d(TAG, String.format("setDataValue failed, %s = %s", key, value));
        }

        try {
            // A RemoteException from the listener is printed and swallowed, and the entry stays in
            // the table for later changes.
            subscriber.getListener().onPropertyChanged(subscriber.getProperty());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs a subscribed property with the listener that receives it after each value update.
     */
    private class Subscriber {

        private Property property;
        private IPropertyChangedListener listener;

        public Subscriber(Property property, IPropertyChangedListener listener) {
            this.property = property;
            this.listener = listener;
        }

        public Property getProperty() {
            return property;
        }

        public IPropertyChangedListener getListener() {
            return listener;
        }
    }
}
