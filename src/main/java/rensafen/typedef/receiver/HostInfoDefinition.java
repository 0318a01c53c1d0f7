/*
 * Declares property keys describing a host device, each pairing a name with the Java type its
 * value must have. Device model and type are Byte-typed, so validate accepts only Byte values for
 * them.
 */
package rensafen.typedef.receiver;

import rensafen.typedef.property.PropertyDefinition;

public class HostInfoDefinition {
    private static String NAME = "name";
    private static String DEVICE_ID = "deviceId";
    private static String DEVICE_MODEL = "deviceModel";
    private static String ACCOUNT_ID = "AccountId";
    private static String TYPE = "type";
    
    public static PropertyDefinition Name = new PropertyDefinition(NAME, String.class);
    public static PropertyDefinition DeviceId = new PropertyDefinition(DEVICE_ID, String.class);
    public static PropertyDefinition DeviceModel = new PropertyDefinition(DEVICE_MODEL, Byte.class);
    public static PropertyDefinition AccountId = new PropertyDefinition(ACCOUNT_ID, String.class);
    public static PropertyDefinition Type = new PropertyDefinition(TYPE, Byte.class);
}
