/*
 * Holds the six property definitions that key EventInfo's identity fields, each pairing a name
 * constant with String as its value type.
 */
package rensafen.typedef.device.invocation;

import rensafen.typedef.property.PropertyDefinition;

public class EventInfoDefinition {
    private static final String FRIENDLY_NAME = "friendlyName";
	private static final String INTERNAL_NAME = "internalName";
	private static final String DESCRIPTION = "description";
    private static final String SERVICE_TYPE = "serviceType";
    private static final String SERVICE_INTERNAL_NAME = "serviceInternalName";
	private static final String DEVICE_ID = "deviceId";
	
	/**
	 * EventInfo.initialize registers these objects, and its private accessors look values up with
	 * them. Their names match those in ActionInfoDefinition, but they are separate objects.
	 */
	public static PropertyDefinition FriendlyName = new PropertyDefinition(FRIENDLY_NAME, String.class);
	public static PropertyDefinition InternalName = new PropertyDefinition(INTERNAL_NAME, String.class);
	public static PropertyDefinition Description = new PropertyDefinition(DESCRIPTION, String.class);
	public static PropertyDefinition ServiceType = new PropertyDefinition(SERVICE_TYPE, String.class);
	public static PropertyDefinition ServiceInternalName = new PropertyDefinition(SERVICE_INTERNAL_NAME, String.class);
	public static PropertyDefinition DeviceId = new PropertyDefinition(DEVICE_ID, String.class);
}
