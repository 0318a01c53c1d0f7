/*
 * Holds the values one DataType may take. Values are appended one at a time, and a candidate is
 * valid only if it equals one of them. In the parcel form the DataType comes first, then the
 * count, then each value, and the Parcel constructor reads them back in that same order.
 */
package rensafen.typedef.property;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a property may take, all of one DataType.
 */
public class AllowedValueList implements Parcelable {
    private DataType dataType;
    private List<Object> values = new ArrayList<>();

    public AllowedValueList(DataType dataType) {
        this.dataType = dataType;
    }

    public AllowedValueList(Parcel in) {
        this.dataType = in.readParcelable(DataType.class.getClassLoader());
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            values.add(in.readValue(AllowedValueList.class.getClassLoader()));
        }
    }

    public void appendAllowedValue(Object value) {
        values.add(value);
    }

    public boolean isValid(Object value) {
        // This uses equals, so boxed types must match: an Integer 1 does not equal a Long 1. An
        // empty list accepts nothing.
        return values.contains(value);
    }

    public static final Parcelable.Creator<AllowedValueList> CREATOR = new Parcelable.Creator<AllowedValueList>() {
        public AllowedValueList createFromParcel(Parcel in) {
            return new AllowedValueList(in);
        }

        public AllowedValueList[] newArray(int size) {
            return new AllowedValueList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(dataType, flags);
        out.writeInt(values.size());
        for (Object v : values) {
            out.writeValue(v);
        }
    }
}
