/*
 * Publishes the three String-typed PropertyDefinition instances that describe an argument (its
 * name, direction and related property), each built from one of the private key strings.
 */
package rensafen.typedef.device;

import rensafen.typedef.property.PropertyDefinition;

public class ArgumentDefinition
{
    private static String NAME = "name";
    private static String DIRECTION = "direction";
    private static String RELATED_PROPERTY = "relatedProperty";

    public static PropertyDefinition Name = new PropertyDefinition(NAME, String.class);
    public static PropertyDefinition Direction = new PropertyDefinition(DIRECTION, String.class);
    public static PropertyDefinition RelatedProperty = new PropertyDefinition(RELATED_PROPERTY, String.class);
}
