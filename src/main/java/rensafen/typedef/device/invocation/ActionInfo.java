/*
 * Carries a description of one invocable action between Android components: a fixed set of
 * identity fields (friendly and internal names, description, service type, service internal name,
 * device id) plus two property lists, one for input arguments and one for results. Both
 * constructors call initialize first, which registers the six field definitions in fields. The
 * typed getters and setters then reach values only through getFieldValue and setFieldValue.
 * ActionInfoFactory builds instances from the device model and callers fill argument values by
 * name. The object is sent through writeToParcel and rebuilt by the Parcel constructor, which must
 * read the three lists in the order they were written.
 */
package rensafen.typedef.device.invocation;

import android.os.Parcel;
import android.os.Parcelable;

import rensafen.typedef.device.urn.ServiceType;
import rensafen.typedef.property.PropertyDefinition;
import rensafen.typedef.property.PropertyList;
import rensafen.typedef.property.PropertyValue;

// アクション情報
public class ActionInfo implements Parcelable {
    /**
     * Identity fields keyed by the ActionInfoDefinition constants; this list is replaced wholesale
     * when the object is read from a Parcel.
     */
    private PropertyList fields = new PropertyList();
    /**
     * Input parameters; each entry is declared with initArgument before setArgumentValue can find
     * it by name.
     */
    private PropertyList arguments = new PropertyList();
    private PropertyList results = new PropertyList();
    
    // new 
    public ActionInfo() {
        initialize();
    }
    // new 
    public ActionInfo(Parcel in) {
        initialize();
        // Runs after initialize, so the lists read from the Parcel replace the freshly initialized
        // ones instead of merging with them.
        this.readFromParcel(in);
    }
    
    // DeviceID
    public String getDeviceId() {
        return (String) getFieldValue(ActionInfoDefinition.DeviceId);
    }
    // DeviceID
    public void setDeviceId(String deviceId) {
        setFieldValue(ActionInfoDefinition.DeviceId, deviceId);
    }
    
    // サービスタイプ
    public ServiceType getServiceType() {
        // A new ServiceType is parsed from the stored string on each call, so changing the
        // returned object does not change this ActionInfo.
        final String t = (String) getFieldValue(ActionInfoDefinition.ServiceType);
        ServiceType type = new ServiceType();
        type.parse(t);
        return type;
    }
    // サービスタイプ
    public void setServiceType(String serviceType) {
        setFieldValue(ActionInfoDefinition.ServiceType, serviceType);
    }
    
    // サービス内部名称
    public String getServiceInternalName() {
        return (String) getFieldValue(ActionInfoDefinition.ServiceInternalName);
    }
    // サービス内部名称
    public void setServiceInternalName(String name) {
        setFieldValue(ActionInfoDefinition.ServiceInternalName, name);
    }
    
    // 表示名
    public String getFriendlyName() {
        return (String) getFieldValue(ActionInfoDefinition.FriendlyName);
    }
    // 表示名
    public void setFriendlyName(String name) {
        setFieldValue(ActionInfoDefinition.FriendlyName, name);
    }
    
    // 内部名称
    public String getInternalName() {
        return (String) getFieldValue(ActionInfoDefinition.InternalName);
    }
    // 内部名称
    public void setInternalName(String name) {
        setFieldValue(ActionInfoDefinition.InternalName, name);
    }
    
    // 説明
    public String getDescription() {
        return (String) getFieldValue(ActionInfoDefinition.Description);
    }
    // 説明
    public void setDescription(String description) {
        setFieldValue(ActionInfoDefinition.Description, description);
    }
    
    /**
     * A write is dropped without any error or return value when fields has no value for the
     * definition.
     */
    private void setFieldValue(PropertyDefinition property, Object value) {
        final PropertyValue v = fields.getPropertyValue(property);
        if(v != null) {
            v.update(value);
        }
    }
    /**
     * Returns null both for a field never set and for a definition missing from fields, so callers
     * cannot tell these two cases apart.
     */
    private Object getFieldValue(PropertyDefinition property) {
        final PropertyValue v = fields.getPropertyValue(property);
        return (v == null) ? null : v.getValue();
    }
    
    // 引数
    public PropertyList getArguments() {
        // Returns the list itself, so changes made through it are what writeToParcel later sends.
        return this.arguments;
    }
    // 引数初期化
    public void initArgument(PropertyDefinition definition, Object value) {
        arguments.initProperty(definition, value);
    }
    // 引数設定
    public boolean setArgumentValue(String name, Object value) {
        // Returns false without writing when no definition under that name is in arguments;
        // otherwise it returns whatever setPropertyDataValue reports. For example, after
        // initArgument declared a definition X, setArgumentValue with X's name reaches
        // setPropertyDataValue, while an undeclared name returns false.
        boolean ret = false;
        final PropertyDefinition definition = arguments.getPropertyDefinition(name);
        if(definition != null) {
            ret = arguments.setPropertyDataValue(definition, value);
        }
        return ret;
    }
    
    // 結果
    public PropertyList getResults() {
        return this.results;
    }
    // 結果初期化
    public void initResult(PropertyDefinition result, Object value) {
        results.initProperty(result, value);
    }
    // 結果設定
    public boolean setResultValue(String name, Object value) {
        // Same lookup rule as setArgumentValue, but against results: a name not declared through
        // initResult yields false.
        boolean ret = false;
        final PropertyDefinition definition = results.getPropertyDefinition(name);
        if(definition != null) {
            ret = results.setPropertyDataValue(definition, value);
        }
        return ret;
    }
    // 初期化
    private void initialize() {
        // Each field is registered with a null value so the private accessors find an entry to
        // read or update; a new field needs both a definition and a line here.
        fields.initProperty(ActionInfoDefinition.FriendlyName, null);
        fields.initProperty(ActionInfoDefinition.InternalName, null);
        fields.initProperty(ActionInfoDefinition.Description, null);
        fields.initProperty(ActionInfoDefinition.ServiceType, null);
        fields.initProperty(ActionInfoDefinition.ServiceInternalName, null);
        fields.initProperty(ActionInfoDefinition.DeviceId, null);
    }
    
    // Parcelable
    @Override
    public int describeContents() {
        // Zero declares that the written content holds no special objects such as file
        // descriptors.
        return 0;
    }
    // Parcelableへの埋込
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is fields, arguments, results; readFromParcel reads in the same order and
        // must stay in step with it.
        out.writeParcelable(this.fields, flags);
        out.writeParcelable(this.arguments, flags);
        out.writeParcelable(this.results, flags);
    }
    // Parcelableからの取り出し
    public void readFromParcel(Parcel in) {
        this.fields = in.readParcelable(PropertyList.class.getClassLoader());
        this.arguments = in.readParcelable(PropertyList.class.getClassLoader());
        this.results = in.readParcelable(PropertyList.class.getClassLoader());
    }
    /**
     * Android requires this public static CREATOR to rebuild instances from a Parcel; it delegates
     * to the Parcel constructor.
     */
    public static final Parcelable.Creator<ActionInfo> CREATOR = new Creator<ActionInfo>() {
        @Override
        public ActionInfo createFromParcel(Parcel in) {
            return new ActionInfo(in);
        }
        
        @Override
        public ActionInfo[] newArray(int size) {
            return new ActionInfo[size];
        }
    };
}
