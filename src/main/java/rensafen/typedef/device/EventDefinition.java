/*
 * Declares three String-typed property definitions for events: friendly name, internal name and
 * description. They use the same name strings as ServiceDefinition but are distinct instances.
 */
package rensafen.typedef.device;

import rensafen.typedef.property.PropertyDefinition;

public class EventDefinition {
    private static String FRIENDLY_NAME = "friendlyName";
    private static String INTERNAL_NAME = "internalName";
    private static String DESCRIPTION = "description";

    public static PropertyDefinition FriendlyName = new PropertyDefinition(FRIENDLY_NAME, String.class);
    public static PropertyDefinition InternalName = new PropertyDefinition(INTERNAL_NAME, String.class);
    public static PropertyDefinition Description = new PropertyDefinition(DESCRIPTION, String.class);

}
