/*
 * Builds a PropertyInfo from the device model. The Service overload copies the device id, service
 * internal name and service type text. The overloads that take a property name also add that
 * property's definition, with a null value, to the property list. A lookup that misses either
 * returns null or leaves the list unchanged, with a debug log.
 */
package rensafen.typedef.device.invocation;

import android.util.Log;

import rensafen.typedef.device.Device;
import rensafen.typedef.device.Service;
import rensafen.typedef.device.urn.ServiceType;
import rensafen.typedef.property.PropertyDefinition;

public class PropertyInfoFactory {
    private static final String TAG = PropertyInfoFactory.class.getSimpleName();
    
    /**
     * Returns null for a null service; otherwise the service must belong to a device, as the
     * result of getDevice is used unchecked.
     */
    public static PropertyInfo create(Service service) {
        PropertyInfo info = null;
        
        if(service == null) {
            Log.d(TAG, "device is null");
        }
        else {
            final Device device = service.getDevice();
            info = new PropertyInfo();
            info.setDeviceId(device.getDeviceId());
            info.setServiceInternalName(service.getInternalName());
            info.setServiceType(service.getType().toString());
        }
        
        return info;
    }
    
    public static PropertyInfo create(Service service, String propertyName) {
        PropertyInfo info = null;
        
        // A null service or a null name returns null. An unknown name still returns the info, with
        // the identity fields set and nothing added to its property list; for example, a service
        // without a property X yields identity only for X.
        if(service != null && propertyName != null) {
            info = create(service);
            if(info != null) {
                final PropertyDefinition definition = service.getPropertyDefinition(propertyName);
                if(definition == null) {
                    Log.d(TAG, String.format("PropertyDefinition not found: %s", propertyName));
                }
                else {
                    info.getPropertyList().initProperty(definition, null);
                }
            }
        }
        
        return info;
    }
    
    public static PropertyInfo create(Device device, ServiceType serviceType, String propertyName) {
        PropertyInfo info = null;
        
        // A service type the device lacks yields null before any property lookup.
        final Service service = device.getService(serviceType);
        if(service == null) {
            Log.d(TAG, String.format("Service not found: %s", serviceType));
        }
        else {
            info = create(service, propertyName);
        }
        
        return info;
    }
}
