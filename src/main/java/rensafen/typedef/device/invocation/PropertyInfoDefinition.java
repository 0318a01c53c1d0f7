/*
 * Holds the three property definitions that key PropertyInfo's identity fields (device id, service
 * type, service internal name), each with String as its value type.
 */
package rensafen.typedef.device.invocation;

import rensafen.typedef.property.PropertyDefinition;

public class PropertyInfoDefinition {
    private static final String DEVICE_ID = "deviceId";
    private static final String SERVICE_TYPE = "serviceType";
    private static final String SERVICE_INTERNAL_NAME = "serviceInternalName";
    
    /**
     * PropertyInfo.initialize registers these objects, and its private accessors look values up
     * with them.
     */
    public static PropertyDefinition DeviceId = new PropertyDefinition(DEVICE_ID, String.class);
    public static PropertyDefinition ServiceType = new PropertyDefinition(SERVICE_TYPE, String.class);
    public static PropertyDefinition ServiceInternalName = new PropertyDefinition(SERVICE_INTERNAL_NAME, String.class);
}
