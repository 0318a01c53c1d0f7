/*
 * Checks a value against numeric bounds. create admits only Number bounds, and isValid compares a
 * candidate with both of them through doubleValue, including each end. The parcel form is the
 * DataType followed by the minimum and then the maximum, and they are read back in that order.
 */
package rensafen.typedef.property;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Inclusive minimum and maximum of a numeric property.
 */
public class AllowedValueRange implements Parcelable {
    private DataType dataType;
    private Object minValue;
    private Object maxValue;

    /**
     * The constructor is private, so every range built in code has passed create's Number check.
     */
    private AllowedValueRange(DataType dataType, Object min, Object max) {
        this.dataType = dataType;
        this.minValue = min;
        this.maxValue = max;
    }

    public AllowedValueRange(Parcel in) {
        this.dataType = in.readParcelable(DataType.class.getClassLoader());
        this.minValue = in.readValue(AllowedValueRange.class.getClassLoader());
        this.maxValue = in.readValue(AllowedValueRange.class.getClassLoader());
    }

    /**
     * Returns null unless min and max are numbers.
     */
    public static AllowedValueRange create(DataType dataType, Object min, Object max) {
        if (!(min instanceof Number) || !(max instanceof Number)) {
            return null;
        }
        return new AllowedValueRange(dataType, min, max);
    }

    public boolean isValid(Object value) {
        if (!(value instanceof Number)) {
            return false;
        }
        // Both sides are compared as doubles, so mixed boxed types compare by value. With an
        // Integer 1 as minimum and a Double 10.0 as maximum, a Long 10 is valid and 10.5 is not. A
        // minimum above the maximum admits nothing.
        double v = ((Number) value).doubleValue();
        return v >= ((Number) minValue).doubleValue() && v <= ((Number) maxValue).doubleValue();
    }

    public static final Parcelable.Creator<AllowedValueRange> CREATOR = new Parcelable.Creator<AllowedValueRange>() {
        public AllowedValueRange createFromParcel(Parcel in) {
            return new AllowedValueRange(in);
        }

        public AllowedValueRange[] newArray(int size) {
            return new AllowedValueRange[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(dataType, flags);
        out.writeValue(minValue);
        out.writeValue(maxValue);
    }
}
