/*
 * Describes one caller's subscription to properties of a device service: the caller name, device
 * id, service type, service internal name, and a map from each Property to the
 * IPropertyChangedListener to notify. Lookups by name scan the map's keys and compare each
 * Property's definition name. equals and hashCode rest on the caller name, device id and service
 * type only.
 */
package rensafen.service.transmitter.manipulator.worker.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rensafen.api.transmitter.IPropertyChangedListener;
import rensafen.typedef.device.urn.ServiceType;
import rensafen.typedef.property.Property;

public class PropertySubscriptionInfo {

    private String callerName;
    private String deviceId;
    private ServiceType serviceType;
    private String serviceInternalName;

    /**
     * Keys are matched by Property's own equals and hashCode, and iteration order is the
     * HashMap's, which is unspecified.
     */
    private Map<Property, IPropertyChangedListener> listeners;

    public PropertySubscriptionInfo() {
        this.listeners = new HashMap<Property, IPropertyChangedListener>();
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceInternalName() {
        return serviceInternalName;
    }

    public void setServiceInternalName(String serviceInternalName) {
        this.serviceInternalName = serviceInternalName;
    }

    /**
     * Linear scan that returns null when no key has that definition name; if two keys share a
     * name, whichever the HashMap yields first wins.
     */
    public Property getProperty(String internalName) {
        Property property = null;
        for (Map.Entry<Property, IPropertyChangedListener> e : listeners.entrySet()) {
            Property p = e.getKey();
            if (p.getDefinition().getName().equals(internalName)) {
                property = p;
                break;
            }
        }
        return property;
    }

    /**
     * Builds a new list on each call, so adding to or removing from it leaves the map unchanged.
     */
    public List<Property> getProperties() {
        List<Property> properties = new ArrayList<Property>();
        for (Property p : listeners.keySet()) {
            properties.add(p);
        }
        return properties;
    }

    /**
     * Returns the map itself, so changes made through it alter this object's subscriptions.
     */
    public Map<Property, IPropertyChangedListener> getListeners() {
        return listeners;
    }

    public IPropertyChangedListener getListener(String internalName) {
        IPropertyChangedListener l = null;
        for (Map.Entry<Property, IPropertyChangedListener> e : listeners.entrySet()) {
            Property p = e.getKey();
            if (p.getDefinition().getName().equals(internalName)) {
                l = e.getValue();
                break;
            }
        }
        return l;
    }

    /**
     * Refuses to replace an existing listener: a second call for the same property returns false
     * and keeps the first. A key mapped to null counts as absent and is overwritten.
     */
    public boolean setListener(Property property, IPropertyChangedListener listener) {
        boolean succeed = true;
        IPropertyChangedListener l = listeners.get(property);
        if (l != null) {
            succeed = false;
        } else {
            listeners.put(property, listener);
        }
        return succeed;
    }

    /**
     * serviceInternalName and the listener map are left out, matching equals. For example, two
     * infos with the same caller, device and service type but different properties are equal and
     * collide as map keys.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((callerName == null) ? 0 : callerName.hashCode());
        result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
        result = prime * result + ((serviceType == null) ? 0 : serviceType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean bEqual = true;
        if (this == obj) {
            bEqual = true;
        } else if (obj == null) {
            bEqual = false;
        } else if (getClass() != obj.getClass()) {
            bEqual = false;
        } else {
            PropertySubscriptionInfo other = (PropertySubscriptionInfo) obj;
            if (callerName == null) {
                if (other.callerName != null) {
                    return false;
                }
            } else if (!callerName.equals(other.callerName)) {
                return false;
            }

            if (deviceId == null) {
                if (other.deviceId != null) {
                    return false;
                }
            } else if (!deviceId.equals(other.deviceId)) {
                return false;
            }

            if (serviceType == null) {
                if (other.serviceType != null) {
                    bEqual = false;
                }
            } else if (!serviceType.equals(other.serviceType)) {
                bEqual = false;
            }
        }

        return bEqual;
    }

}
