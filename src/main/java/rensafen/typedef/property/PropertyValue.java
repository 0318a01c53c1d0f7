/*
 * A mutable box for one property value. It is shared by reference between a Property and any
 * caller of Property.getValue, and update replaces the boxed value in place.
 */
package rensafen.typedef.property;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holder of one property's data value; the value is one of the DataType classes or null.
 */
public class PropertyValue implements Parcelable {
    private Object value;

    public PropertyValue(Object value) {
        this.value = value;
    }

    private PropertyValue(Parcel in) {
        // readValue pairs with writeValue in writeToParcel, so null and the boxed types
        // round-trip. The constructor is private and is reached only through CREATOR.
        this.value = in.readValue(PropertyValue.class.getClassLoader());
    }

    public Object getValue() {
        return value;
    }

    public void update(Object value) {
        this.value = value;
    }

    public static final Parcelable.Creator<PropertyValue> CREATOR = new Parcelable.Creator<PropertyValue>() {
        public PropertyValue createFromParcel(Parcel in) {
            return new PropertyValue(in);
        }

        public PropertyValue[] newArray(int size) {
            return new PropertyValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(value);
    }
}
