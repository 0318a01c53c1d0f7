/*
 * Keeps a host's descriptive fields in a PropertyList rather than in plain fields, so every setter
 * runs the HostInfoDefinition validation and returns whether the value was accepted. The
 * constructor must register each definition first, because reading or setting a name that was
 * never registered gives null or false. The host type is stored as its byte code and turned back
 * into a Type when read.
 */
package rensafen.typedef.receiver;

import rensafen.typedef.property.PropertyList;

/**
 * What a receiving host tells about itself: name, device id, model, account and host type, kept
 * in a PropertyList keyed by HostInfoDefinition.
 */
public class HostInfo {
    /**
     * Host kinds; each travels as its byte code.
     */
    public enum Type {
        UNDEFINED((byte) 0),
        RENSAFEN((byte) 1);

        private final byte value;

        Type(byte value) {
            this.value = value;
        }

        public byte toByte() {
            return value;
        }

        /**
         * null or an unknown code maps to UNDEFINED.
         */
        public static Type retrieveByte(Byte value) {
            if (value != null) {
                for (Type t : values()) {
                    // The Byte is unboxed for this comparison, so code 1 finds its constant and a
                    // code such as 5 falls through to UNDEFINED.
                    if (t.value == value) {
                        return t;
                    }
                }
            }
            return UNDEFINED;
        }
    }

    private PropertyList fields = new PropertyList();

    public HostInfo() {
        fields.initProperty(HostInfoDefinition.Name, null);
        fields.initProperty(HostInfoDefinition.DeviceId, null);
        // DeviceModel starts at 0 rather than null, so getDeviceModel can unbox it before any
        // setter has run.
        fields.initProperty(HostInfoDefinition.DeviceModel, (byte) 0);
        fields.initProperty(HostInfoDefinition.AccountId, null);
        // A new HostInfo reports the type with code 1, not UNDEFINED, until setType changes it.
        fields.initProperty(HostInfoDefinition.Type, Type.RENSAFEN.toByte());
    }

    public String getName() {
        return (String) fields.getPropertyDataValue(HostInfoDefinition.Name);
    }

    public boolean setName(String name) {
        return fields.setPropertyDataValue(HostInfoDefinition.Name, name);
    }

    public String getDeviceId() {
        return (String) fields.getPropertyDataValue(HostInfoDefinition.DeviceId);
    }

    public boolean setDeviceId(String deviceId) {
        return fields.setPropertyDataValue(HostInfoDefinition.DeviceId, deviceId);
    }

    public byte getDeviceModel() {
        // The cast unboxes the stored Byte to the primitive return type.
        return (Byte) fields.getPropertyDataValue(HostInfoDefinition.DeviceModel);
    }

    public boolean setDeviceModel(byte model) {
        return fields.setPropertyDataValue(HostInfoDefinition.DeviceModel, model);
    }

    public String getAccountId() {
        return (String) fields.getPropertyDataValue(HostInfoDefinition.AccountId);
    }

    public boolean setAccountId(String accountId) {
        return fields.setPropertyDataValue(HostInfoDefinition.AccountId, accountId);
    }

    public Type getType() {
        // A stored null or an unknown code reads back as UNDEFINED through retrieveByte.
        return Type.retrieveByte((Byte) fields.getPropertyDataValue(HostInfoDefinition.Type));
    }

    public boolean setType(Type type) {
        // Only the byte code is stored. If the definition rejects it, the previous type stays and
        // false is returned.
        return fields.setPropertyDataValue(HostInfoDefinition.Type, type.toByte());
    }
}
