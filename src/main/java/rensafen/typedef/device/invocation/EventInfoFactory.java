/*
 * Builds an EventInfo from the device model. It copies an event's names and description, its
 * service's type and internal name and the device id, then declares every event argument as an
 * input. The Device overload finds the service and hands off to the Service overload, which finds
 * the event by name. Both return null with a debug log when a lookup misses.
 */
package rensafen.typedef.device.invocation;

import android.util.Log;

import rensafen.typedef.device.Argument;
import rensafen.typedef.device.Device;
import rensafen.typedef.device.Event;
import rensafen.typedef.device.Service;
import rensafen.typedef.device.urn.ServiceType;
import rensafen.typedef.property.PropertyDefinition;

public class EventInfoFactory {
    private static final String TAG = EventInfoFactory.class.getSimpleName();

    public static EventInfo create(Service service, String eventName) {
        EventInfo info = null;
        
        // service must be non-null; only the event name is checked, and a missing event yields
        // null.
        final Event event = service.getEvents().get(eventName);
        if(event == null) {
            Log.d(TAG, String.format("Event not found: %s", eventName));
        }
        else {
            info = create(event);
        }
        
        return info;
    }
    
    public static EventInfo create(Device device, ServiceType serviceType, String eventName) {
        EventInfo info = null;
        
        // The service is looked up by a ServiceType object here, where the action factory passes a
        // string.
        final Service service = device.getService(serviceType);
        if(service == null) {
            Log.d(TAG, String.format("Service not found: %s", serviceType));
        }
        else {
            info = create(service, eventName);
        }
        
        return info;
    }
    
    public static EventInfo create(Event event) {
        EventInfo info = null;
        
        if(event == null) {
            Log.d(TAG, "event is null");
        }
        else 
        {
            final Service service = event.getService();
            final Device device = service.getDevice();
            
            info = new EventInfo();
            info.setFriendlyName(event.getFriendlyName());
            info.setInternalName(event.getInternalName());
            info.setDescription(event.getDescription());
            info.setServiceType(service.getType());
            info.setServiceInternalName(service.getInternalName());
            info.setDeviceId(device.getDeviceId());
            
            for(Argument arg : event.getArguments()) {
                final PropertyDefinition p = service.getPropertyDefinition(arg.getRelatedProperty());
                
                // An argument whose direction is not IN is only logged; it is still added to the
                // argument list below, since events have no results list.
                if(arg.getDirection() != Argument.Direction.IN) {
                    Log.e(TAG, "Argument direction is not IN !!!");
                }
                
                // Each argument is declared with a null value, whatever its direction.
                info.initArgument(p, null);
            }
        }
        
        return info;
    }
}
