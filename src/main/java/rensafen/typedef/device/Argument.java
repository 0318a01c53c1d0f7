/*
 * Parcelable description of one argument, parcelled as its PropertyList and nothing else. The
 * nested Direction enum maps its constants to and from the strings "in" and "out", ignoring case,
 * and any other string reads as UNDEFINED. getDirection turns the stored string back into a
 * Direction on each call.
 */
package rensafen.typedef.device;

import android.os.Parcel;
import android.os.Parcelable;

import rensafen.typedef.property.PropertyList;

/**
 * One argument of an action or event: its name, direction and the property it carries. Values
 * are kept in a PropertyList keyed by ArgumentDefinition; the direction is kept as its string.
 */
public class Argument implements Parcelable {
    public enum Direction {
        UNDEFINED,
        IN,
        OUT;

        private static final String STR_in = "in";
        private static final String STR_out = "out";

        @Override
        public String toString() {
            // UNDEFINED prints as "undefined", which retrieveType maps back to UNDEFINED, so every
            // constant survives a round trip through its string.
            switch (this) {
                case IN:
                    return STR_in;
                case OUT:
                    return STR_out;
                default:
                    return "undefined";
            }
        }

        public static Direction retrieveType(String value) {
            // For example, "IN" and "in" give IN, "Out" gives OUT, and null or "x" give UNDEFINED,
            // since equalsIgnoreCase returns false for null.
            if (STR_in.equalsIgnoreCase(value)) {
                return IN;
            } else if (STR_out.equalsIgnoreCase(value)) {
                return OUT;
            }
            return UNDEFINED;
        }
    }

    private PropertyList fields = new PropertyList();

    public Argument() {
        // All three keys start as null, so getDirection returns null on a new argument.
        fields.initProperty(ArgumentDefinition.Name, null);
        fields.initProperty(ArgumentDefinition.Direction, null);
        fields.initProperty(ArgumentDefinition.RelatedProperty, null);
    }

    public Argument(Parcel in) {
        // The fields come wholly from the parcel; no keys are initialised here.
        this.fields = in.readParcelable(PropertyList.class.getClassLoader());
    }

    public String getName() {
        return (String) fields.getPropertyDataValue(ArgumentDefinition.Name);
    }

    public boolean setName(String name) {
        return fields.setPropertyDataValue(ArgumentDefinition.Name, name);
    }

    /**
     * Returns null while no direction is set.
     */
    public Direction getDirection() {
        String value = (String) fields.getPropertyDataValue(ArgumentDefinition.Direction);
        return (value == null) ? null : Direction.retrieveType(value);
    }

    /**
     * Stores the string as given, for example "IN"; getDirection still maps it to IN.
     */
    public boolean setDirection(String direction) {
        return fields.setPropertyDataValue(ArgumentDefinition.Direction, direction);
    }

    public boolean setDirection(Direction direction) {
        // direction must not be null, since toString is called on it.
        return fields.setPropertyDataValue(ArgumentDefinition.Direction, direction.toString());
    }

    public String getRelatedProperty() {
        return (String) fields.getPropertyDataValue(ArgumentDefinition.RelatedProperty);
    }

    public boolean setRelatedProperty(String property) {
        return fields.setPropertyDataValue(ArgumentDefinition.RelatedProperty, property);
    }

    public static final Parcelable.Creator<Argument> CREATOR = new Parcelable.Creator<Argument>() {
        public Argument createFromParcel(Parcel in) {
            return new Argument(in);
        }

        public Argument[] newArray(int size) {
            return new Argument[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(fields, flags);
    }
}
