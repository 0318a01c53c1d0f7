/*
 * Models one device service: a service type, a PropertyList for friendly name, internal name and
 * description, and maps of actions, events and property definitions. It can be passed through an
 * Android Parcel. The no-argument constructor seeds the three text fields in an empty list. The
 * Parcel constructor instead takes the whole list from the parcel. writeToParcel and
 * readFromParcel must use the same order: type string, field list, then count-prefixed actions,
 * events and property definitions.
 */
package rensafen.typedef.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import rensafen.typedef.device.urn.ServiceType;
import rensafen.typedef.property.PropertyDefinition;
import rensafen.typedef.property.PropertyList;

public class Service implements Parcelable {
    /**
     * Back-reference to the owning device. It is not written to the parcel, so a service rebuilt
     * from a Parcel has a null device until setDevice is called.
     */
    private Device device;
    private ServiceType type = new ServiceType();
    private PropertyList fields = new PropertyList();
    private Map<String, Action> actions = new HashMap<>();
    private Map<String, Event> events = new HashMap<>();
    private Map<String, PropertyDefinition> propertyDefinitions = new HashMap<>();

    public Service() {
        initialize();
    }

    /**
     * The field initialisers run first, then readFromParcel replaces type and fields. initialize()
     * is not called because the parceled list already carries the text fields.
     */
    public Service(Parcel in) {
        readFromParcel(in);
    }

    public Device getDevice() {
        return (this.device);
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public ServiceType getType() {
        return (this.type);
    }

    public void setType(ServiceType type) {
        this.type = type;
    }

    /**
     * This parses into the existing ServiceType object in place and returns the parse result. The
     * overload above swaps the reference instead.
     */
    public boolean setType(String strType) {
        return (this.type.parse(strType));
    }

    public String getFriendlyName() {
        // The value is stored under the ServiceDefinition.FriendlyName key and cast back to String
        // on read.
        return (String) fields.getPropertyDataValue(ServiceDefinition.FriendlyName);
    }

    public boolean setFriendlyName(String name) {
        return (fields.setPropertyDataValue(ServiceDefinition.FriendlyName, name));
    }

    public String getInternalName() {
        return (String) fields.getPropertyDataValue(ServiceDefinition.InternalName);
    }

    public boolean setInternalName(String name) {
        return (fields.setPropertyDataValue(ServiceDefinition.InternalName, name));
    }

    public boolean setDescription(String description) {
        return (fields.setPropertyDataValue(ServiceDefinition.Description, description));
    }

    public String getDescription() {
        return (String) fields.getPropertyDataValue(ServiceDefinition.Description);
    }

    public Map<String, PropertyDefinition> getPropertyDefinitions() {
        return (propertyDefinitions);
    }

    public PropertyDefinition getPropertyDefinition(String name) {
        return (propertyDefinitions.get(name));
    }

    /**
     * Definitions are keyed by their name, so adding a second one with the same name replaces the
     * first.
     */
    public void addPropertyDefinition(PropertyDefinition def) {
        propertyDefinitions.put(def.getName(), def);
    }

    public Map<String, Action> getActions() {
        return (actions);
    }

    public void addAction(Action action) {
        action.setService(this);
        // The key is the friendly name read at the time of adding. Renaming the action later does
        // not re-key it, and a repeated name overwrites the earlier action.
        actions.put(action.getFriendlyName(), action);
    }

    public Map<String, Event> getEvents() {
        return (events);
    }

    public void addEvent(Event event) {
        event.setService(this);
        events.put(event.getFriendlyName(), event);
    }


    ////////////////////////////////////////////////////////////////
    // Initialize
    ////////////////////////////////////////////////////////////////

    private void initialize() {
        // Registers all three text keys with null values before any setter runs.
        fields.initProperty(ServiceDefinition.FriendlyName, null);
        fields.initProperty(ServiceDefinition.InternalName, null);
        fields.initProperty(ServiceDefinition.Description, null);
    }

    ////////////////////////////////////////////////////////////////
    // Parcelable
    ////////////////////////////////////////////////////////////////

    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0, meaning the parcel holds no file descriptors.
        return 0;
    }

    public void readFromParcel(Parcel in) {
        // The type travels as its toString() text and is rebuilt through ServiceType.create.
        this.type = ServiceType.create(in.readString());

        this.fields = in.readParcelable(PropertyList.class.getClassLoader());

        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Action action = in.readParcelable(Action.class.getClassLoader());
            // addAction points each restored action back at this new service instance and re-keys
            // it by friendly name.
            this.addAction(action);
        }

        n = in.readInt();
        for (int i = 0; i < n; i++) {
            Event event = in.readParcelable(Event.class.getClassLoader());
            this.addEvent(event);
        }

        n = in.readInt();
        for (int i = 0; i < n; i++) {
            PropertyDefinition def = in.readParcelable(PropertyDefinition.class.getClassLoader());
            this.addPropertyDefinition(def);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.type.toString());

        out.writeParcelable(this.fields, flags);

        // Each group is preceded by its size so the reader knows how many items to read back.
        out.writeInt(this.actions.size());
        for (Action action : this.actions.values()) {
            out.writeParcelable(action, flags);
        }

        out.writeInt(this.events.size());
        for (Event event : this.events.values()) {
            out.writeParcelable(event, flags);
        }

        out.writeInt(this.propertyDefinitions.size());
        for (PropertyDefinition def : this.propertyDefinitions.values()) {
            out.writeParcelable(def, flags);
        }
    }

}
