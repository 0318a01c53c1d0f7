/*
 * Pairs a PropertyDefinition with two PropertyValue holders: the current value and the value
 * before the last accepted change. setDataValue validates through the definition, then moves the
 * current value into old before storing the new one, so only one previous value is kept. A
 * Property parcels as its definition, current value and old value, and the Parcel constructor
 * reads them in the same order.
 */
package rensafen.typedef.property;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * A property: its definition, its current value and the value it had before the last change.
 */
public class Property implements Parcelable {
    private static final String TAG = Property.class.getSimpleName();

    private PropertyDefinition definition;
    private PropertyValue currentValue;
    private PropertyValue oldValue;

    public Property(PropertyDefinition definition, Object value) {
        this.definition = definition;
        this.currentValue = new PropertyValue(value);
        // Old starts as a holder of null rather than as null itself, so getOldValue works before
        // any change.
        this.oldValue = new PropertyValue(null);
    }

    public Property(Parcel in) {
        this.definition = in.readParcelable(PropertyDefinition.class.getClassLoader());
        this.currentValue = in.readParcelable(PropertyValue.class.getClassLoader());
        this.oldValue = in.readParcelable(PropertyValue.class.getClassLoader());
    }

    public PropertyDefinition getDefinition() {
        return definition;
    }

    /**
     * This returns the holder itself. A caller's update on it changes the current value without
     * validation and leaves old untouched.
     */
    public PropertyValue getValue() {
        return currentValue;
    }

    public Object getCurrentValue() {
        return currentValue.getValue();
    }

    public Object getOldValue() {
        return oldValue.getValue();
    }

    /**
     * A null value is taken as is; any other must pass the definition's validate. On success the
     * current value becomes the old one.
     */
    public boolean setDataValue(Object value) {
        // A rejected value leaves both holders unchanged.
        if (value != null && !definition.validate(value)) {
            Log.d(TAG, String.format("invalid value for %s: %s", definition.getName(), value));
            return false;
        }
        // Old must be updated before current, because the reverse order would copy the new value
        // into both. For example, with current 3, setting 5 makes old 3 and current 5.
        oldValue.update(currentValue.getValue());
        currentValue.update(value);
        return true;
    }

    public static final Parcelable.Creator<Property> CREATOR = new Parcelable.Creator<Property>() {
        public Property createFromParcel(Parcel in) {
            return new Property(in);
        }

        public Property[] newArray(int size) {
            return new Property[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(definition, flags);
        out.writeParcelable(currentValue, flags);
        out.writeParcelable(oldValue, flags);
    }
}
