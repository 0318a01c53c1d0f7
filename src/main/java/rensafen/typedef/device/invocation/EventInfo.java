/*
 * Carries a description of one device event between Android components: six identity fields
 * (friendly and internal names, description, service type, service internal name, device id) in
 * one property list and the event's arguments in a second. Both constructors run initialize first
 * so the field definitions exist before any setter is used. The Parcel constructor then replaces
 * both lists with what it reads. It has no results list, and its service type setter takes a
 * ServiceType and stores its string form.
 */
package rensafen.typedef.device.invocation;

import android.os.Parcel;
import android.os.Parcelable;

import rensafen.typedef.device.urn.ServiceType;
import rensafen.typedef.property.PropertyDefinition;
import rensafen.typedef.property.PropertyList;
import rensafen.typedef.property.PropertyValue;

// イベント情報
public class EventInfo implements Parcelable {
	/**
	 * Identity fields keyed by the EventInfoDefinition constants.
	 */
	private PropertyList fields = new PropertyList();
	private PropertyList arguments = new PropertyList();
	
	// new
	public EventInfo() {
	    initialize();
	}
	// new
	public EventInfo(Parcel in) {
	    initialize();
	    // Runs after initialize, so both lists are replaced by those read from the Parcel.
	    this.readFromParcel(in);
	}
	
	// DeviceId
	public String getDeviceId() {
		return (String) getFieldValue(EventInfoDefinition.DeviceId);
	}
	// DeviceId
	public void setDeviceId(String deviceId) {
		setFieldValue(EventInfoDefinition.DeviceId, deviceId);
	}
	
	// サービスURN
	public ServiceType getServiceType() {
		// Parses the stored string into a new ServiceType on each call; setServiceType stored it
		// with toString, so the value round-trips through text.
		ServiceType type = new ServiceType();
		type.parse((String) getFieldValue(EventInfoDefinition.ServiceType));
		return type;
	}
	// サービスURN
	public void setServiceType(ServiceType type) {
		// type must be non-null, as toString is called on it directly.
		setFieldValue(EventInfoDefinition.ServiceType, type.toString());
	}
	
	// サービス内部名称
	public String getServiceInternalName() {
		return (String) getFieldValue(EventInfoDefinition.ServiceInternalName);
	}
	// サービス内部名称
	public void setServiceInternalName(String name) {
		setFieldValue(EventInfoDefinition.ServiceInternalName, name);
	}
	
	// 表示名
	public String getFriendlyName() {
		return (String) getFieldValue(EventInfoDefinition.FriendlyName);
	}
	// 表示名
	public void setFriendlyName(String name) {
		setFieldValue(EventInfoDefinition.FriendlyName, name);
	}
	
	// 内部名称
	public String getInternalName() {
		return (String) getFieldValue(EventInfoDefinition.InternalName);
	}
	// 内部名称
	public void setInternalName(String name) {
		setFieldValue(EventInfoDefinition.InternalName, name);
	}
	
	// 説明
	public String getDescription() {
		return (String) getFieldValue(EventInfoDefinition.Description);
	}
	// 説明
	public void setDescription(String description) {
		setFieldValue(EventInfoDefinition.Description, description);
	}
	
	private void setFieldValue(PropertyDefinition property, Object value) {
		// The write is ignored when fields holds no value for the definition.
		PropertyValue v = fields.getPropertyValue(property);
		if(v != null) {
			v.update(value);
		}
	}
	private Object getFieldValue(PropertyDefinition property) {
		PropertyValue v = fields.getPropertyValue(property);
		return (v == null) ? null : v.getValue();
	}
	
	// arguments
	public PropertyList getArguments() {
		// The list itself is returned, so callers read and change the event's argument values
		// through it.
		return this.arguments;
	}
	// argument initialize
	public void initArgument(PropertyDefinition definition, Object value) {
		arguments.initProperty(definition, value);
	}
	// argument set
	public boolean setArgumentValue(String name, Object value) {
		boolean ret = false;
		// Returns false when arguments has no definition under name; otherwise it returns the
		// outcome of setPropertyDataValue.
		final PropertyDefinition definition = arguments.getPropertyDefinition(name);
		if(definition != null) {
			ret = arguments.setPropertyDataValue(definition, value);
		}
		return ret;
	}
	
	private void initialize() {
		// Registers each field definition with a null value so the getters and setters find an
		// entry to read or update.
		fields.initProperty(EventInfoDefinition.FriendlyName, null);
		fields.initProperty(EventInfoDefinition.InternalName, null);
		fields.initProperty(EventInfoDefinition.Description, null);
		fields.initProperty(EventInfoDefinition.ServiceType, null);
		fields.initProperty(EventInfoDefinition.ServiceInternalName, null);
		fields.initProperty(EventInfoDefinition.DeviceId, null);
	}
	
	// Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    // Parcelableへの埋込
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // fields is written before arguments, and readFromParcel must read them in this same
        // order.
        out.writeParcelable(this.fields, flags);
        out.writeParcelable(this.arguments, flags);
    }
    // Parcelableからの取り出し
    public void readFromParcel(Parcel in) {
        this.fields = in.readParcelable(PropertyList.class.getClassLoader());
        this.arguments = in.readParcelable(PropertyList.class.getClassLoader());
    }
    
    /**
     * Required by Android to recreate EventInfo from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in);
        }
        
        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };
}
