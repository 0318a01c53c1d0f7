/*
 * Indexes Property objects by definition name in a LinkedHashMap, so iteration and the parcel form
 * follow first-insertion order. Reads and writes look a property up by name or by definition and
 * give null or false for an unknown name. Writes go through Property.setDataValue, so they are
 * validated. The parcel form is a count followed by each Property.
 */
package rensafen.typedef.property;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties keyed by their definition's name, kept in the order they were initialised.
 */
public class PropertyList implements Parcelable, Iterable<Property> {
    /**
     * LinkedHashMap keeps the order of first insertion, so re-initialising a name replaces its
     * Property but keeps the original position.
     */
    private Map<String, Property> properties = new LinkedHashMap<>();

    public PropertyList() {
    }

    public PropertyList(Parcel in) {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Property p = in.readParcelable(Property.class.getClassLoader());
            // The key comes from the definition carried in the parcel, so the rebuilt map has the
            // same names and order that writeToParcel walked.
            properties.put(p.getDefinition().getName(), p);
        }
    }

    /**
     * Registers the definition with its first value, replacing any property of the same name. The
     * value is not validated.
     */
    public void initProperty(PropertyDefinition definition, Object value) {
        // A new Property is built every time, so re-initialising a name also resets its old value
        // to null.
        properties.put(definition.getName(), new Property(definition, value));
    }

    public Property getProperty(String name) {
        return properties.get(name);
    }

    public PropertyDefinition getPropertyDefinition(String name) {
        Property p = properties.get(name);
        return (p == null) ? null : p.getDefinition();
    }

    public PropertyValue getPropertyValue(PropertyDefinition definition) {
        // Only the definition's name is used, so a different definition object with the same name
        // finds this entry.
        Property p = properties.get(definition.getName());
        return (p == null) ? null : p.getValue();
    }

    public Object getPropertyDataValue(PropertyDefinition definition) {
        Property p = properties.get(definition.getName());
        // Null here means either that no such property exists or that the stored value is null;
        // getProperty tells the two apart.
        return (p == null) ? null : p.getCurrentValue();
    }

    public Object getPropertyDataValue(String name) {
        Property p = properties.get(name);
        return (p == null) ? null : p.getCurrentValue();
    }

    /**
     * Returns false when the definition was never initialised here or the value is invalid.
     */
    public boolean setPropertyDataValue(PropertyDefinition definition, Object value) {
        Property p = properties.get(definition.getName());
        return (p != null) && p.setDataValue(value);
    }

    public boolean setPropertyDataValue(String name, Object value) {
        Property p = properties.get(name);
        return (p != null) && p.setDataValue(value);
    }

    public int size() {
        return properties.size();
    }

    @Override
    public Iterator<Property> iterator() {
        return properties.values().iterator();
    }

    public static final Parcelable.Creator<PropertyList> CREATOR = new Parcelable.Creator<PropertyList>() {
        public PropertyList createFromParcel(Parcel in) {
            return new PropertyList(in);
        }

        public PropertyList[] newArray(int size) {
            return new PropertyList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(properties.size());
        for (Property p : properties.values()) {
            out.writeParcelable(p, flags);
        }
    }
}
