/*
 * Publishes the three properties that describe an action (friendly name, internal name and
 * description) as shared String-typed PropertyDefinition instances, each built from one of the
 * private key strings.
 */
package rensafen.typedef.device;

import rensafen.typedef.property.PropertyDefinition;

public class ActionDefinition
{
    private static String FRIENDLY_NAME = "friendlyName";
    private static String INTERNAL_NAME = "internalName";
    private static String DESCRIPTION = "description";

    public static PropertyDefinition FriendlyName = new PropertyDefinition(FRIENDLY_NAME, String.class);
    public static PropertyDefinition InternalName = new PropertyDefinition(INTERNAL_NAME, String.class);
    public static PropertyDefinition Description = new PropertyDefinition(DESCRIPTION, String.class);
}
