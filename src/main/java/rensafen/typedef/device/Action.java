/*
 * Describes one action of a device service and moves between processes as a Parcelable. The named
 * fields live in a PropertyList that the getters and setters reach through ActionDefinition keys,
 * and each setter returns the PropertyList's boolean result. The parcel holds the fields, then an
 * argument count, then each argument, and readFromParcel reads them back in that same order.
 */
package rensafen.typedef.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import rensafen.typedef.property.PropertyList;

/**
 * Action of a service: names and description kept in a PropertyList keyed by ActionDefinition, plus
 * its arguments in document order.
 */
public class Action implements Parcelable {
    /**
     * Back-reference to the owning service; it is not parcelled, so a freshly unparcelled action
     * has null here until it is set again.
     */
    private Service service;
    private PropertyList fields = new PropertyList();
    private List<Argument> arguments = new ArrayList<>();

    public Action() {
        initialize();
    }

    /**
     * Skips initialize, because the field list, with its keys, comes wholly from the parcel.
     */
    public Action(Parcel in) {
        readFromParcel(in);
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public String getFriendlyName() {
        // Cast to String; null until a name has been set.
        return (String) fields.getPropertyDataValue(ActionDefinition.FriendlyName);
    }

    public boolean setFriendlyName(String name) {
        return fields.setPropertyDataValue(ActionDefinition.FriendlyName, name);
    }

    public String getInternalName() {
        return (String) fields.getPropertyDataValue(ActionDefinition.InternalName);
    }

    public boolean setInternalName(String name) {
        return fields.setPropertyDataValue(ActionDefinition.InternalName, name);
    }

    public String getDescription() {
        return (String) fields.getPropertyDataValue(ActionDefinition.Description);
    }

    public boolean setDescription(String description) {
        return fields.setPropertyDataValue(ActionDefinition.Description, description);
    }

    public List<Argument> getArguments() {
        // Returns the live list, so a caller's changes to it change this action.
        return arguments;
    }

    public void addArgument(Argument argument) {
        arguments.add(argument);
    }

    /**
     * Registers the three keys with null values, so they exist before any setter runs.
     */
    private void initialize() {
        fields.initProperty(ActionDefinition.FriendlyName, null);
        fields.initProperty(ActionDefinition.InternalName, null);
        fields.initProperty(ActionDefinition.Description, null);
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        public Action[] newArray(int size) {
            return new Action[size];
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
        // Count that writeToParcel writes before the arguments; a count of 0 leaves the list
        // empty.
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
