/*
 * Carries the identity of one device service plus a list of its properties between Android
 * components. The three identity fields (device id, service type, service internal name) live in
 * one property list, and the properties of interest live in a second. initialize registers the
 * identity definitions before any setter runs, and the getters and setters reach values only
 * through that first list. PropertyInfoFactory fills the identity fields and adds definitions to
 * the property list. Both lists are written to and read back from a Parcel in a fixed order.
 */
package rensafen.typedef.device.invocation;

import android.os.Parcel;
import android.os.Parcelable;

import rensafen.typedef.device.urn.ServiceType;
import rensafen.typedef.property.PropertyDefinition;
import rensafen.typedef.property.PropertyList;
import rensafen.typedef.property.PropertyValue;

// プロパティ情報
public class PropertyInfo implements Parcelable {
    // フィールド群
    private PropertyList fields = new PropertyList();
    // プロパティリスト
    private PropertyList propertyList = new PropertyList();
    
    // new 
    public PropertyInfo() {
        initialize();
    }
    // new 
    public PropertyInfo(Parcel in) {
        initialize();
        // The lists read here replace those set up by initialize.
        this.readFromParcel(in);
    }
    
    // プロパティリスト
    public PropertyList getPropertyList() {
        // Returns the list itself; PropertyInfoFactory adds definitions straight into it with
        // initProperty.
        return this.propertyList;
    }
    
    // DeviceID
    public String getDeviceId() {
        return (String) getFieldValue(PropertyInfoDefinition.DeviceId);
    }
    // DeviceID
    public void setDeviceId(String deviceId) {
        setFieldValue(PropertyInfoDefinition.DeviceId, deviceId);
    }
    
    // サービスタイプ
    public ServiceType getServiceType() {
        // Parses into a fresh ServiceType each time; the setter takes the string form, which the
        // factory produces with service.getType().toString().
        final String t = (String) getFieldValue(PropertyInfoDefinition.ServiceType);
        ServiceType type = new ServiceType();
        type.parse(t);
        return type;
    }
    // サービスタイプ
    public void setServiceType(String serviceType) {
        setFieldValue(PropertyInfoDefinition.ServiceType, serviceType);
    }
    
    // サービス内部名称
    public String getServiceInternalName() {
        return (String) getFieldValue(PropertyInfoDefinition.ServiceInternalName);
    }
    // サービス内部名称
    public void setServiceInternalName(String name) {
        setFieldValue(PropertyInfoDefinition.ServiceInternalName, name);
    }
    
    /**
     * The write is skipped without any signal when fields has no value for the definition.
     */
    private void setFieldValue(PropertyDefinition property, Object value) {
        final PropertyValue v = fields.getPropertyValue(property);
        if(v != null) {
            v.update(value);
        }
    }
    private Object getFieldValue(PropertyDefinition property) {
        final PropertyValue v = fields.getPropertyValue(property);
        return (v == null) ? null : v.getValue();
    }
    // 初期化
    private void initialize() {
        // Only these three fields exist here; there are no names or description as in ActionInfo
        // and EventInfo.
        fields.initProperty(PropertyInfoDefinition.ServiceType, null);
        fields.initProperty(PropertyInfoDefinition.ServiceInternalName, null);
        fields.initProperty(PropertyInfoDefinition.DeviceId, null);
    }
    
    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    // Parcelableへの埋込
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // fields is written first, then propertyList; readFromParcel reads them back in this
        // order.
        out.writeParcelable(this.fields, flags);
        out.writeParcelable(this.propertyList, flags);
    }
    // Parcelableからの取り出し
    public void readFromParcel(Parcel in) {
        this.fields = in.readParcelable(PropertyList.class.getClassLoader());
        this.propertyList = in.readParcelable(PropertyList.class.getClassLoader());
    }
    /**
     * Android's required creator, which rebuilds the object through the Parcel constructor.
     */
    public static final Parcelable.Creator<PropertyInfo> CREATOR = new Creator<PropertyInfo>() {
        @Override
        public PropertyInfo createFromParcel(Parcel in) {
            return new PropertyInfo(in);
        }
        
        @Override
        public PropertyInfo[] newArray(int size) {
            return new PropertyInfo[size];
        }
    };
}
