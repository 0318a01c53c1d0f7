/*
 * Holds the three String-typed property definitions that Service uses as keys into its
 * PropertyList for friendly name, internal name and description.
 */
package rensafen.typedef.device;

import rensafen.typedef.property.PropertyDefinition;

public class ServiceDefinition {
    private static String FRIENDLY_NAME = "friendlyName";
    private static String INTERNAL_NAME = "internalName";
    private static String DESCRIPTION = "description";

    /**
     * These shared instances are both the keys initialised in Service.initialize() and the keys
     * its getters and setters use.
     */
    public static PropertyDefinition FriendlyName = new PropertyDefinition(FRIENDLY_NAME, String.class);
    public static PropertyDefinition InternalName = new PropertyDefinition(INTERNAL_NAME, String.class);
    public static PropertyDefinition Description = new PropertyDefinition(DESCRIPTION, String.class);
}
