/*
 * Holds one device's description: a DeviceType, a PropertyList of values read and written through
 * typed getters and setters, and a map of Service objects keyed by each service type's string
 * form. Each accessor passes a DeviceDefinition entry to the list, so a stored value's runtime
 * type must match the cast its getter applies. Equality and hashing rest solely on the device id.
 * updateFrom copies property values from another instance but keeps this one's type and services.
 * As a Parcelable, writeToParcel emits type, properties and services in that order, and the Parcel
 * constructor reads them back the same way.
 */
package rensafen.typedef.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import rensafen.typedef.device.urn.DeviceType;
import rensafen.typedef.device.urn.ServiceType;
import rensafen.typedef.property.PropertyList;
import rensafen.typedef.receiver.HostInfo;

public class Device implements Parcelable
{
    /**
     * Hashes only the device id, matching equals. A null id gives 31 * 1 + 0 = 31, and the id "a"
     * gives 31 + 97 = 128. The id can change through setDeviceId or updateFrom, so a device
     * already held in a hash-based set or used as a map key is looked up under its old hash after
     * such a change.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        String deviceId = (String) fields.getPropertyDataValue(DeviceDefinition.DeviceId);

        result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
        return result;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a Device. Beyond
     * that, only device ids are compared. Two devices whose ids are both null count as equal,
     * whatever their other properties, type or services.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        Device other = (Device) obj;
        if (this == other)
        {
            return true;
        }

        String thizDeviceId = (String) fields.getPropertyDataValue(DeviceDefinition.DeviceId);
        String otherDeviceId = (String) other.fields.getPropertyDataValue(DeviceDefinition.DeviceId);
        if (thizDeviceId == null)
        {
            return otherDeviceId == null;
        }
        return thizDeviceId.equals(otherDeviceId);
    }

    /**
     * Starts as an empty DeviceType. setType(DeviceType) stores the given reference, while
     * setType(String) parses into whatever instance is held now. So after setType(x), a later
     * string parse changes x itself.
     */
    private DeviceType type = new DeviceType();
    public DeviceType getType() { return type; }
    public void setType(DeviceType type) { this.type = type; }
    /**
     * Returns parse's own result. The field is never reassigned here, whatever parse returns.
     */
    public boolean setType(String strType) { return type.parse(strType); }

    /**
     * The backing store for every accessor below. initialize registers its entries with their
     * defaults, and readFromParcel replaces the whole list with the one read from the parcel.
     */
    private PropertyList fields = new PropertyList();

    /**
     * Keyed by ServiceType.toString(), so it holds at most one service per type string. A later
     * addService with the same key overwrites the earlier service.
     */
    private Map<String, Service> services = new HashMap<>();

    /**
     * Copies each of the 27 property values that initialize registers from other into this device,
     * nulls included, so an unset value on other clears the value here. Type and services are left
     * untouched, and the setters' boolean results are ignored. Passing this device itself returns
     * at once, and a null other throws NullPointerException at the first read.
     */
    public void updateFrom(Device other)
    {
        if (this == other)
        {
            return;
        }

        fields.setPropertyDataValue(DeviceDefinition.DeviceId, other.fields.getPropertyDataValue(DeviceDefinition.DeviceId) );
        fields.setPropertyDataValue(DeviceDefinition.DeviceModel, other.fields.getPropertyDataValue(DeviceDefinition.DeviceModel) );
        fields.setPropertyDataValue(DeviceDefinition.Name, other.fields.getPropertyDataValue(DeviceDefinition.Name) );

        fields.setPropertyDataValue(DeviceDefinition.ModelName, other.fields.getPropertyDataValue(DeviceDefinition.ModelName) );
        fields.setPropertyDataValue(DeviceDefinition.ModelNumber, other.fields.getPropertyDataValue(DeviceDefinition.ModelNumber) );
        fields.setPropertyDataValue(DeviceDefinition.ModelDescription, other.fields.getPropertyDataValue(DeviceDefinition.ModelDescription) );

        fields.setPropertyDataValue(DeviceDefinition.Manufacturer, other.fields.getPropertyDataValue(DeviceDefinition.Manufacturer) );
        fields.setPropertyDataValue(DeviceDefinition.ManufacturerUrl, other.fields.getPropertyDataValue(DeviceDefinition.ManufacturerUrl) );

        fields.setPropertyDataValue(DeviceDefinition.XiaomiAccount, other.fields.getPropertyDataValue(DeviceDefinition.XiaomiAccount) );
        fields.setPropertyDataValue(DeviceDefinition.VisibleForEveryone, other.fields.getPropertyDataValue(DeviceDefinition.VisibleForEveryone) );

        fields.setPropertyDataValue(DeviceDefinition.SupportWifi5G, other.fields.getPropertyDataValue(DeviceDefinition.SupportWifi5G) );
        fields.setPropertyDataValue(DeviceDefinition.SupportFileStore, other.fields.getPropertyDataValue(DeviceDefinition.SupportFileStore) );
        fields.setPropertyDataValue(DeviceDefinition.SupportPhotoShow, other.fields.getPropertyDataValue(DeviceDefinition.SupportPhotoShow) );
        fields.setPropertyDataValue(DeviceDefinition.SupportMusicPlay, other.fields.getPropertyDataValue(DeviceDefinition.SupportMusicPlay) );
        fields.setPropertyDataValue(DeviceDefinition.SupportVideoPlay, other.fields.getPropertyDataValue(DeviceDefinition.SupportVideoPlay) );
        fields.setPropertyDataValue(DeviceDefinition.SupportMirror, other.fields.getPropertyDataValue(DeviceDefinition.SupportMirror) );

        fields.setPropertyDataValue(DeviceDefinition.BleAddress, other.fields.getPropertyDataValue(DeviceDefinition.BleAddress) );
        fields.setPropertyDataValue(DeviceDefinition.BleChangedAddress, other.fields.getPropertyDataValue(DeviceDefinition.BleChangedAddress) );

        fields.setPropertyDataValue(DeviceDefinition.Ip, other.fields.getPropertyDataValue(DeviceDefinition.Ip) );
        fields.setPropertyDataValue(DeviceDefinition.Port, other.fields.getPropertyDataValue(DeviceDefinition.Port) );

        fields.setPropertyDataValue(DeviceDefinition.ApSsid, other.fields.getPropertyDataValue(DeviceDefinition.ApSsid) );
        fields.setPropertyDataValue(DeviceDefinition.ApBssid, other.fields.getPropertyDataValue(DeviceDefinition.ApBssid) );
        fields.setPropertyDataValue(DeviceDefinition.ApPassword, other.fields.getPropertyDataValue(DeviceDefinition.ApPassword) );

        fields.setPropertyDataValue(DeviceDefinition.DeviceHostType, other.fields.getPropertyDataValue(DeviceDefinition.DeviceHostType) );
        fields.setPropertyDataValue(DeviceDefinition.FoundInAp, other.fields.getPropertyDataValue(DeviceDefinition.FoundInAp) );
        fields.setPropertyDataValue(DeviceDefinition.FoundInBp, other.fields.getPropertyDataValue(DeviceDefinition.FoundInBp) );
        fields.setPropertyDataValue(DeviceDefinition.FoundInBonjour, other.fields.getPropertyDataValue(DeviceDefinition.FoundInBonjour) );
    }

    public String getDeviceId()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.DeviceId);
    }

    public boolean setDeviceId(String deviceId)
    {
        return fields.setPropertyDataValue(DeviceDefinition.DeviceId, deviceId);
    }

    /**
     * The cast unboxes the stored object, so the value must be a Byte, which is what
     * setDeviceModel stores. DeviceModel is registered as null, so calling this before a model is
     * set throws NullPointerException.
     */
    public byte getDeviceModel()
    {
        return (byte) fields.getPropertyDataValue(DeviceDefinition.DeviceModel);
    }

    public boolean setDeviceModel(byte model)
    {
        return fields.setPropertyDataValue(DeviceDefinition.DeviceModel, model);
    }

    public String getName()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.Name);
    }

    public boolean setName(String name)
    {
        return fields.setPropertyDataValue(DeviceDefinition.Name, name);
    }

    public String getModelName()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.ModelName);
    }

    public boolean setModelName(String modelName)
    {
        return fields.setPropertyDataValue(DeviceDefinition.ModelName, modelName);
    }

    public String getModelNumber()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.ModelNumber);
    }

    public boolean setModelNumber(String modelNumber)
    {
        return fields.setPropertyDataValue(DeviceDefinition.ModelNumber, modelNumber);
    }

    public String getModelDescription()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.ModelDescription);
    }

    public boolean setModelDescription(String modelDescription)
    {
        return fields.setPropertyDataValue(DeviceDefinition.ModelDescription, modelDescription);
    }

    public String getManufacturer()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.Manufacturer);
    }

    public boolean setManufacturer(String manufacturer)
    {
        return fields.setPropertyDataValue(DeviceDefinition.Manufacturer, manufacturer);
    }

    public String getManufacturerUrl()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.ManufacturerUrl);
    }

    public boolean setManufacturerUrl(String manufacturerUrl)
    {
        return fields.setPropertyDataValue(DeviceDefinition.ManufacturerUrl, manufacturerUrl);
    }

    public String getXiaomiAccount()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.XiaomiAccount);
    }

    public boolean setXiaomiAccount(String account)
    {
        return fields.setPropertyDataValue(DeviceDefinition.XiaomiAccount, account);
    }

    /**
     * VisibleForEveryone and the Support* flags are registered as null. Their boolean getters
     * unbox the stored value, so they throw NullPointerException until a value has been set.
     */
    public boolean isVisibaleForEveryone()
    {
        return (boolean) fields.getPropertyDataValue(DeviceDefinition.VisibleForEveryone);
    }

    public boolean setVisibleForEveryone(boolean visible)
    {
        return fields.setPropertyDataValue(DeviceDefinition.VisibleForEveryone, visible);
    }

    public boolean isSupportWifi5G()
    {
        return (boolean) fields.getPropertyDataValue(DeviceDefinition.SupportWifi5G);
    }

    public boolean setSupportWifi5G(boolean supportWifi5G)
    {
        // Logs the new value at debug level under the tag shown, before storing it.
        Log.d("WifiStation:", supportWifi5G + "");
        return fields.setPropertyDataValue(DeviceDefinition.SupportWifi5G, supportWifi5G);
    }

    public boolean isSupportFileStore()
    {
        return (boolean) fields.getPropertyDataValue(DeviceDefinition.SupportFileStore);
    }

    public boolean setSupportFileStore(boolean support)
    {
        return fields.setPropertyDataValue(DeviceDefinition.SupportFileStore, support);
    }

    public boolean isSupportPhotoShow()
    {
        return (boolean) fields.getPropertyDataValue(DeviceDefinition.SupportPhotoShow);
    }

    public boolean setSupportPhotoShow(boolean support)
    {
        return fields.setPropertyDataValue(DeviceDefinition.SupportPhotoShow, support);
    }

    public boolean isSupportMusicPlay()
    {
        return (boolean) fields.getPropertyDataValue(DeviceDefinition.SupportMusicPlay);
    }

    public boolean setSupportMusicPlay(boolean support)
    {
        return fields.setPropertyDataValue(DeviceDefinition.SupportMusicPlay, support);
    }

    public boolean isSupportVideoPlay()
    {
        return (boolean) fields.getPropertyDataValue(DeviceDefinition.SupportVideoPlay);
    }

    public boolean setSupportVideoPlay(boolean support)
    {
        return fields.setPropertyDataValue(DeviceDefinition.SupportVideoPlay, support);
    }

    public boolean isSupportMirror()
    {
        return (boolean) fields.getPropertyDataValue(DeviceDefinition.SupportMirror);
    }

    public boolean setSupportMirror(boolean support)
    {
        return fields.setPropertyDataValue(DeviceDefinition.SupportMirror, support);
    }

    public String getBleAddress()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.BleAddress);
    }

    public boolean setBleAddress(String address)
    {
        return fields.setPropertyDataValue(DeviceDefinition.BleAddress, address);
    }

    public String getBleChangedAddress()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.BleChangedAddress);
    }

    public boolean setBleChangedAddress(String address)
    {
        return fields.setPropertyDataValue(DeviceDefinition.BleChangedAddress, address);
    }

    public String getIp()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.Ip);
    }

    public boolean setIp(String ip)
    {
        return fields.setPropertyDataValue(DeviceDefinition.Ip, ip);
    }

    /**
     * Port is registered as 0, so this returns 0 until setPort runs. The stored value must be an
     * Integer for the cast to succeed.
     */
    public int getPort()
    {
        return (int) fields.getPropertyDataValue(DeviceDefinition.Port);
    }

    public boolean setPort(int port)
    {
        return fields.setPropertyDataValue(DeviceDefinition.Port, port);
    }

    public String getApSsid()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.ApSsid);
    }

    public boolean setApSsid(String ssid)
    {
        return fields.setPropertyDataValue(DeviceDefinition.ApSsid, ssid );
    }

    public String getApBssid()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.ApBssid);
    }

    public boolean setApBssid(String bssid)
    {
        return fields.setPropertyDataValue(DeviceDefinition.ApBssid, bssid);
    }

    public String getApPassword()
    {
        return (String) fields.getPropertyDataValue(DeviceDefinition.ApPassword);
    }

    public boolean setApPassword(String password)
    {
        return fields.setPropertyDataValue(DeviceDefinition.ApPassword, password);
    }

    /**
     * Cast to the boxed Byte, so a null value reaches retrieveByte instead of failing in the cast;
     * the default is RENSAFEN's byte.
     */
    public HostInfo.Type getDeviceHostType()
    {
        Byte type = (Byte) fields.getPropertyDataValue(DeviceDefinition.DeviceHostType);
        return HostInfo.Type.retrieveByte(type);
    }

    /**
     * Stores the byte from toByte, the same form initialize uses, so the Byte cast in
     * getDeviceHostType reads it back. A null type throws NullPointerException here.
     */
    public boolean setDeviceHostType(HostInfo.Type type)
    {
        return fields.setPropertyDataValue(DeviceDefinition.DeviceHostType, type.toByte());
    }

    /**
     * The three FoundIn flags are registered as false, so their getters work before any setter
     * runs.
     */
    public boolean isFoundInAp()
    {
        return (boolean) fields.getPropertyDataValue(DeviceDefinition.FoundInAp);
    }

    public boolean setFoundInAp(boolean ap)
    {
        return fields.setPropertyDataValue(DeviceDefinition.FoundInAp, ap );
    }

    public boolean isFoundInBp()
    {
        return (boolean) fields.getPropertyDataValue(DeviceDefinition.FoundInBp);
    }

    public boolean setFoundInBp(boolean bp)
    {
        return fields.setPropertyDataValue(DeviceDefinition.FoundInBp, bp);
    }

    public boolean isFoundInBonjour()
    {
        return (boolean) fields.getPropertyDataValue(DeviceDefinition.FoundInBonjour);
    }

    public boolean setFoundInBonjour(boolean bonjour)
    {
        return fields.setPropertyDataValue(DeviceDefinition.FoundInBonjour, bonjour);
    }

    /**
     * Returns the field itself, so changes a caller makes to the map go straight into this device
     * and into what writeToParcel writes.
     */
    public Map<String, Service> getServices()
    {
        return services;
    }

    /**
     * A service whose type is null is dropped without notice. Otherwise the service gets this
     * device as its owner and replaces any service already stored under the same type string. A
     * null service throws NullPointerException.
     */
    public void addService(Service service)
    {
        ServiceType type = service.getType();
        if (type != null)
        {
            service.setDevice(this);
            services.put(type.toString(), service);
        }
    }

    /**
     * Removes by type string only, so whatever service sits under that key is removed, even if it
     * is a different instance from the argument. A service with a null type changes nothing.
     */
    public void removeService(Service service)
    {
        ServiceType type = service.getType();
        if (type != null)
        {
            services.remove(type.toString());
        }
    }

    public Service getService(String type)
    {
        return services.get(type);
    }

    /**
     * Looks up by the type's string form, the same key addService uses. An absent type returns
     * null, and a null type throws NullPointerException.
     */
    public Service getService(ServiceType type)
    {
        return services.get(type.toString());
    }

    /**
     * A new device has an empty type, no services and every property registered with the defaults
     * set in initialize.
     */
    public Device()
    {
        initialize();
    }

    /**
     * Registers each property the accessors use, with its starting value: null for most, 0 for
     * Port, false for the FoundIn* flags and RENSAFEN for the host type.
     */
    private void initialize()
    {
        fields.initProperty(DeviceDefinition.DeviceId, null);
        fields.initProperty(DeviceDefinition.DeviceModel, null);
        fields.initProperty(DeviceDefinition.Name, null);

        fields.initProperty(DeviceDefinition.ModelName, null);
        fields.initProperty(DeviceDefinition.ModelNumber, null);
        fields.initProperty(DeviceDefinition.ModelDescription, null);

        fields.initProperty(DeviceDefinition.Manufacturer, null);
        fields.initProperty(DeviceDefinition.ManufacturerUrl, null);

        fields.initProperty(DeviceDefinition.XiaomiAccount, null);
        fields.initProperty(DeviceDefinition.VisibleForEveryone, null);
        fields.initProperty(DeviceDefinition.SupportWifi5G, null );
        fields.initProperty(DeviceDefinition.SupportFileStore, null);
        fields.initProperty(DeviceDefinition.SupportPhotoShow, null);
        fields.initProperty(DeviceDefinition.SupportMusicPlay, null);
        fields.initProperty(DeviceDefinition.SupportVideoPlay, null);
        fields.initProperty(DeviceDefinition.SupportMirror, null);

        fields.initProperty(DeviceDefinition.BleAddress, null);
        fields.initProperty(DeviceDefinition.BleChangedAddress, null);

        fields.initProperty(DeviceDefinition.Ip, null);
        fields.initProperty(DeviceDefinition.Port, 0);

        fields.initProperty(DeviceDefinition.ApSsid, null);
        fields.initProperty(DeviceDefinition.ApBssid, null);
        fields.initProperty(DeviceDefinition.ApPassword, null);

        fields.initProperty(DeviceDefinition.DeviceHostType, HostInfo.Type.RENSAFEN.toByte());
        fields.initProperty(DeviceDefinition.FoundInAp, false);
        fields.initProperty(DeviceDefinition.FoundInBp, false);
        fields.initProperty(DeviceDefinition.FoundInBonjour, false);
    }

    /**
     * initialize runs first, so the type and map are set up before reading. readFromParcel then
     * swaps in the parceled property list and adds the parceled services to the still-empty map.
     */
    public Device(Parcel in)
    {
        initialize();
        readFromParcel(in);
    }

    /**
     * Must read in the order writeToParcel writes: type string, property list, service count, then
     * that many services. Existing services are not cleared, so calling this on a device that
     * already has services merges the two sets.
     */
    public void readFromParcel(Parcel in)
    {
        // read type
        String type = in.readString();
        // Rebuilds the type from the string that writeToParcel produced with toString, replacing
        // the held instance.
        this.type = DeviceType.create(type);

        // read properties
        this.fields = in.readParcelable(PropertyList.class.getClassLoader());

        // read services
        Service service;
        int n = in.readInt();
        for (int i = 0; i < n; ++i)
        {
            // Each service goes through addService, which rekeys it by type string and sets this
            // device as its owner. A parceled service whose type is null is therefore dropped.
            service = in.readParcelable(Service.class.getClassLoader());

            addService(service);
        }
    }

    /**
     * Returning 0 declares that the parceled form carries no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order is a contract with readFromParcel, so changing the order or a field on one
     * side only breaks reading. The type must be non-null, since its toString is called.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // type
        out.writeString(type.toString());

        // properties
        out.writeParcelable(fields, flags);

        // service
        out.writeInt(services.size());
        // Writes exactly as many services as the count written above. They go out in the map's
        // iteration order, which reading does not depend on because each service is rekeyed by
        // type.
        for (Service service: services.values() )
        {
            out.writeParcelable(service, flags);
        }
    }

    /**
     * Android looks up this static CREATOR field to rebuild a Device from a Parcel, including when
     * the Device is nested inside another parcelable.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>()
    {
        @Override
        public Device createFromParcel(Parcel parcel)
        {
            return new Device(parcel);
        }

        @Override
        public Device[] newArray(int size)
        {
            return new Device[size];
        }
    };
}
