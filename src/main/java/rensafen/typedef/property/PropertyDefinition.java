/*
 * Describes one named, typed property: its get, set and notify flags, display and internal names,
 * a description, a DataType, and an optional list or range of allowed values. validate checks a
 * candidate value against the data type first and then against whichever constraint is present,
 * and valueOf parses text through the data type. Identity rests on the friendly name alone. The
 * object crosses process boundaries as a Parcelable whose field order is fixed by writeToParcel
 * and readFromParcel.
 */
package rensafen.typedef.property;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class PropertyDefinition implements Parcelable {
    private final static String TAG = PropertyDefinition.class.getSimpleName();

    /**
     * Tags written to the parcel to say which optional constraint follows the fixed fields; ANY
     * means nothing follows.
     */
    private final static int ALLOWED_VALUE_ANY = 0;
    private final static int ALLOWED_VALUE_LIST = 1;
    private final static int ALLOWED_VALUE_RANGE = 2;

    private boolean gettable;
    private boolean settable;
    private boolean notifiable;
    private String friendlyName;
    private String internalName;
    private String description;
    private DataType dataType;
    /**
     * Holds the tag of the constraint set most recently, so if both setters are called only the
     * later one's object is parcelled, because writeToParcel writes just the tagged constraint.
     */
    private int allowedValue = 0;
    private AllowedValueList allowedValueList;
    private AllowedValueRange allowedValueRange;

    /**
     * Builds the DataType from a Java class, and validate later demands that exact class, so a
     * definition made with Long.class rejects an Integer value.
     */
    public PropertyDefinition(String name, Class<?> type) {
        setFriendlyName(name);
        setDataType(DataType.create(type));
    }

    /**
     * Leaves every field at its default, including a null dataType, so setDataType must run before
     * validate or valueOf.
     */
    public PropertyDefinition() {

    }

    public boolean isGettable() {
        return this.gettable;
    }

    public boolean isSettable() {
        return this.settable;
    }

    public boolean isNotifiable() {
        return this.notifiable;
    }

    public void setNotifiable(boolean notifiable) {
        this.notifiable = notifiable;
    }

    public void setSettable(boolean setable) {
        this.settable = setable;
    }

    public void setGettable(boolean gettable) {
        this.gettable = gettable;
    }

    /**
     * Same field as getFriendlyName; the two getters and the two setters are interchangeable.
     */
    public String getName() {
        return this.friendlyName;
    }

    public void setName(String name) {
        this.friendlyName = name;
    }
    
    public String getFriendlyName() {
        return this.friendlyName;
    }

    public void setFriendlyName(String name) {
        this.friendlyName = name;
    }
    
    public String getInternalName() {
        return this.internalName;
    }

    public void setInternalName(String name) {
        this.internalName = name;
    }

    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public DataType getDataType() {
        return this.dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public AllowedValueList getAllowedValueList() {
        return this.allowedValueList;
    }

    public void setAllowedValueList(AllowedValueList allowedValueList) {
        this.allowedValue = ALLOWED_VALUE_LIST;
        this.allowedValueList = allowedValueList;
    }

    public AllowedValueRange getAllowedValueRange() {
        return this.allowedValueRange;
    }

    public void setAllowedValueRange(AllowedValueRange allowedValueRange) {
        this.allowedValue = ALLOWED_VALUE_RANGE;
        this.allowedValueRange = allowedValueRange;
    }

    /**
     * Compares exact classes, not assignability, so a boxed value must match the declared type
     * precisely. When both a list and a range are set, only the list decides; with neither, any
     * value of the right type passes. A type mismatch is logged and rejected.
     */
    public boolean validate(Object newValue) {
        if (dataType.getJavaDataType() == newValue.getClass()) {
            if (allowedValueList != null) {
                return allowedValueList.isValid(newValue);
            } else if (allowedValueRange != null) {
                return allowedValueRange.isValid(newValue);
            } else {
                return true;
            }

        } else {
            Log.e(TAG, String.format("%s dataType is %s, value type is %s, invalid!", this.getName(), dataType.getJavaDataType().getSimpleName(),
                    newValue.getClass().getSimpleName()));
            return false;
        }

    }

    /**
     * Parsing is left wholly to the DataType, and the parsed result is not passed through
     * validate.
     */
    public Object valueOf(String strValue) {
        return this.dataType.valueOf(strValue);
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        // Only the friendly name feeds the hash, matching equals; a null name gives 31 * 1 + 0 =
        // 31.
        result = prime * result + ((friendlyName == null) ? 0 : friendlyName.hashCode());
        return result;

    }

    /**
     * Two definitions are equal when their friendly names match, even if their types, flags or
     * constraints differ; two null names count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PropertyDefinition other = (PropertyDefinition) obj;
        if (friendlyName == null) {
            if (other.friendlyName != null) {
                return false;
            }
        } else if (!friendlyName.equals(other.friendlyName)) {
            return false;
        }
        return true;
    }

    public PropertyDefinition(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Must read in exactly the order writeToParcel writes: three flags, three strings, the
     * DataType, the constraint tag, then at most one constraint object. A tag of ANY reads nothing
     * more.
     */
    public void readFromParcel(Parcel in) {
        // Three slots match the three-element array written, since readBooleanArray requires the
        // lengths to agree.
        boolean[] touch = new boolean[3];
        in.readBooleanArray(touch);
        this.gettable = touch[0];
        this.settable = touch[1];
        this.notifiable = touch[2];
        this.friendlyName = in.readString();
        this.internalName = in.readString();
        this.description = in.readString();
        this.dataType = in.readParcelable(DataType.class.getClassLoader());
        this.allowedValue = in.readInt();
        switch (this.allowedValue) {
        case ALLOWED_VALUE_LIST:
            this.allowedValueList = in.readParcelable(AllowedValueList.class.getClassLoader());
            break;
        case ALLOWED_VALUE_RANGE:
            this.allowedValueRange = in.readParcelable(AllowedValueRange.class.getClassLoader());
            break;
        }
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags go as one array in gettable, settable, notifiable order, which readFromParcel
        // unpacks by index.
        boolean[] touch = {
                this.gettable, this.settable, this.notifiable
        };
        dest.writeBooleanArray(touch);
        dest.writeString(this.friendlyName);
        dest.writeString(this.internalName);
        dest.writeString(this.description);
        dest.writeParcelable(this.dataType, flags);
        dest.writeInt(this.allowedValue);
        switch (this.allowedValue) {
        case ALLOWED_VALUE_LIST:
            dest.writeParcelable(this.allowedValueList, flags);
            break;
        case ALLOWED_VALUE_RANGE:
            dest.writeParcelable(this.allowedValueRange, flags);
            break;
        }
    }

    public static final Parcelable.Creator<PropertyDefinition> CREATOR = new Parcelable.Creator<PropertyDefinition>() {
        public PropertyDefinition createFromParcel(Parcel in) {
            return new PropertyDefinition(in);
        }

        public PropertyDefinition[] newArray(int size) {
            return new PropertyDefinition[size];
        }
    };

}
