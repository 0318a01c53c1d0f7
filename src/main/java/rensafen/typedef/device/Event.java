/*
 * Describes one event of a device service and moves between processes as a Parcelable, with the
 * same layout as Action: the field PropertyList, then an argument count, then each argument. Names
 * and the description go through EventDefinition keys, and each setter passes on the
 * PropertyList's boolean result.
 */
package rensafen.typedef.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import rensafen.typedef.property.PropertyList;

/**
 * Event of a service: names and description kept in a PropertyList keyed by EventDefinition, plus
 * its arguments in document order.
 */
public class Event implements Parcelable {
    /**
     * Owning service; it is left out of the parcel, so it is null after unparcelling until set
     * again.
     */
    private Service service;
    private PropertyList fields = new PropertyList();
    private List<Argument> arguments = new ArrayList<>();

    public Event() {
        initialize();
    }

    /**
     * Does not call initialize; everything, including the field keys, comes from the parcel.
     */
    public Event(Parcel in) {
        readFromParcel(in);
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public String getFriendlyName() {
        return (String) fields.getPropertyDataValue(EventDefinition.FriendlyName);
    }

    public boolean setFriendlyName(String name) {
        return fields.setPropertyDataValue(EventDefinition.FriendlyName, name);
    }

    public String getInternalName() {
        return (String) fields.getPropertyDataValue(EventDefinition.InternalName);
    }

    public boolean setInternalName(String name) {
        return fields.setPropertyDataValue(EventDefinition.InternalName, name);
    }

    public String getDescription() {
        return (String) fields.getPropertyDataValue(EventDefinition.Description);
    }

    public boolean setDescription(String description) {
        return fields.setPropertyDataValue(EventDefinition.Description, description);
    }

    public List<Argument> getArguments() {
        // Returns the live list, so callers can add to or change this event's arguments through
        // it.
        return arguments;
    }

    public void addArgument(Argument argument) {
        arguments.add(argument);
    }

    /**
     * Creates the three keys with null values before any setter can run.
     */
    private void initialize() {
        fields.initProperty(EventDefinition.FriendlyName, null);
        fields.initProperty(EventDefinition.InternalName, null);
        fields.initProperty(EventDefinition.Description, null);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The service back-reference is not written; Service.addAction/addEvent restores it.
     */
    public void readFromParcel(Parcel in) {
        this.fields = in.readParcelable(PropertyList.class.getClassLoader());
        // Reads the count that writeToParcel put before the arguments; the reads must follow the
        // same order as the writes.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Argument argument = in.readParcelable(Argument.class.getClassLoader());
            arguments.add(argument);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(fields, flags);
        out.writeInt(arguments.size());
        for (Argument argument : arguments) {
            out.writeParcelable(argument, flags);
        }
    }
}
