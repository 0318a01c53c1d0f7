/*
 * Holds one device's service description (identity, capability flags, network address and
 * access-point credentials) as typed entries in a PropertyList keyed by the ServiceInfoDefinition
 * constants. The constructor registers every key with a default through initialize(). After that,
 * each getter casts the stored value to its definition's class and each setter hands the value to
 * the list. Identity for equals and hashCode rests on DeviceId alone, and updateFrom copies
 * another instance's values over this one. Parceling moves the whole PropertyList as one nested
 * Parcelable, so the read and write sides stay in step.
 */
package rensafen.typedef.serviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import rensafen.typedef.property.PropertyList;
import rensafen.typedef.receiver.HostInfo;

public class ServiceInfo implements android.os.Parcelable{

    /**
     * The field initializer has already created the empty list, and initialize() then registers
     * every key in it with its default before any accessor can run.
     */
    public ServiceInfo() {
        initialize();
    }

    @Override
    public int hashCode() {
        // Only DeviceId feeds the hash, matching equals. A null id gives 31. For the id "ab" the
        // String hash is 97*31+98 = 3105, so the result is 3136.
        final String mac = (String)fields.getPropertyDataValue(ServiceInfoDefinition.DeviceId);
        return 31 + ((mac == null) ? 0 : mac.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        // getClass() rather than instanceof means a subclass instance never equals a plain
        // ServiceInfo, even with the same DeviceId.
        if(obj == null || getClass() != obj.getClass())
            return false;
        final ServiceInfo device = (ServiceInfo)obj;
        if(this == device)
            return true;
        final String thizMac = (String)fields.getPropertyDataValue(ServiceInfoDefinition.DeviceId);
        final String thizDevliceMac = (String)device.fields.getPropertyDataValue(ServiceInfoDefinition.DeviceId);
        // Two instances are equal when their DeviceId strings match, and every other property is
        // ignored. This side's id must be non-null, since equals is called on it.
        return thizMac.equals(thizDevliceMac);
    }

    /**
     * Copies seventeen properties from device one by one. DeviceType is not among them, so this
     * instance keeps its own type. Passing this instance itself does nothing, and a null device
     * throws NullPointerException on the first read.
     */
    public void updateFrom(ServiceInfo device) {
        if(this != device) {
            fields.setPropertyDataValue(ServiceInfoDefinition.DeviceId, device.fields.getPropertyDataValue(ServiceInfoDefinition.DeviceId));
            fields.setPropertyDataValue(ServiceInfoDefinition.DeviceModel, device.fields.getPropertyDataValue(ServiceInfoDefinition.DeviceModel));
            fields.setPropertyDataValue(ServiceInfoDefinition.DeviceName, device.fields.getPropertyDataValue(ServiceInfoDefinition.DeviceName));
            fields.setPropertyDataValue(ServiceInfoDefinition.UserAccount, device.fields.getPropertyDataValue(ServiceInfoDefinition.UserAccount));
            fields.setPropertyDataValue(ServiceInfoDefinition.VisibleForEveryone, device.fields.getPropertyDataValue(ServiceInfoDefinition.VisibleForEveryone));
            fields.setPropertyDataValue(ServiceInfoDefinition.SupportWifi5g, device.fields.getPropertyDataValue(ServiceInfoDefinition.SupportWifi5g));
            fields.setPropertyDataValue(ServiceInfoDefinition.SupportFileStore, device.fields.getPropertyDataValue(ServiceInfoDefinition.SupportFileStore));
            fields.setPropertyDataValue(ServiceInfoDefinition.SupportPhotoShow, device.fields.getPropertyDataValue(ServiceInfoDefinition.SupportPhotoShow));
            fields.setPropertyDataValue(ServiceInfoDefinition.SupportMusicPlay, device.fields.getPropertyDataValue(ServiceInfoDefinition.SupportMusicPlay));
            fields.setPropertyDataValue(ServiceInfoDefinition.SupportVideoPlay, device.fields.getPropertyDataValue(ServiceInfoDefinition.SupportVideoPlay));
            fields.setPropertyDataValue(ServiceInfoDefinition.SupportMirror, device.fields.getPropertyDataValue(ServiceInfoDefinition.SupportMirror));

            fields.setPropertyDataValue(ServiceInfoDefinition.Ip, device.fields.getPropertyDataValue(ServiceInfoDefinition.Ip));
            fields.setPropertyDataValue(ServiceInfoDefinition.Port, device.fields.getPropertyDataValue(ServiceInfoDefinition.Port));
            fields.setPropertyDataValue(ServiceInfoDefinition.Address, device.fields.getPropertyDataValue(ServiceInfoDefinition.Address));
            fields.setPropertyDataValue(ServiceInfoDefinition.ApSsid, device.fields.getPropertyDataValue(ServiceInfoDefinition.ApSsid));
            fields.setPropertyDataValue(ServiceInfoDefinition.ApBssid, device.fields.getPropertyDataValue(ServiceInfoDefinition.ApBssid));
            fields.setPropertyDataValue(ServiceInfoDefinition.ApPassowrd, device.fields.getPropertyDataValue(ServiceInfoDefinition.ApPassowrd));
        }
    }

    public String getDeviceId() {
        return (String)fields.getPropertyDataValue(ServiceInfoDefinition.DeviceId);
    }

    public boolean setDeviceId(String deviceId) {
        // Each setter returns whatever PropertyList.setPropertyDataValue reports for the write.
        return fields.setPropertyDataValue(ServiceInfoDefinition.DeviceId, deviceId);
    }

    public byte getDeviceModel() {
        // The stored Byte is unboxed here. initialize() starts DeviceModel at null, so call this
        // only after setDeviceModel or updateFrom has filled it.
        return (Byte)fields.getPropertyDataValue(ServiceInfoDefinition.DeviceModel);
    }

    public boolean setDeviceModel(byte deviceModel) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.DeviceModel, deviceModel);
    }

    public String getDeviceName() {
        return (String)fields.getPropertyDataValue(ServiceInfoDefinition.DeviceName);
    }

    public boolean setDeviceName(String devicename) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.DeviceName, devicename);
    }

    public String getUserAccount() {
        return (String)fields.getPropertyDataValue(ServiceInfoDefinition.UserAccount);
    }

    public boolean setUserAccount(String userAccount) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.UserAccount, userAccount);
    }

    public boolean isVisibaleForEveryone() {
        // The same precondition as getDeviceModel applies: the flag starts null and is unboxed
        // here, so it must be set first, for example by ServiceInfoFactory when it is given
        // non-null capabilities.
        return (Boolean) fields.getPropertyDataValue(ServiceInfoDefinition.VisibleForEveryone);
    }

    public boolean setVisibleForEveryone(boolean visibleForEveryone) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.VisibleForEveryone, visibleForEveryone);
    }

    public boolean isSupportFileStore() {
        return (Boolean)fields.getPropertyDataValue(ServiceInfoDefinition.SupportFileStore);
    }

    public boolean setSupportFileStore(boolean supportFileStore) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.SupportFileStore, supportFileStore);
    }

    public boolean isSupportWifi5g() {
        return (Boolean) fields.getPropertyDataValue(ServiceInfoDefinition.SupportWifi5g);
    }

    /**
     * Writes the same SupportWifi5g key that isSupportWifi5g reads, despite the different
     * capitalisation of the method names.
     */
    public boolean setSupportWifi5G(boolean supportWifi5g) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.SupportWifi5g, supportWifi5g);
    }

    public boolean isSupportPhotoShow() {
        return (Boolean)fields.getPropertyDataValue(ServiceInfoDefinition.SupportPhotoShow);
    }

    public boolean setSupportPhotoShow(boolean supportPhotoShow) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.SupportPhotoShow, supportPhotoShow);
    }

    public boolean isSupportMusicPlay() {
        return (Boolean)fields.getPropertyDataValue(ServiceInfoDefinition.SupportMusicPlay);
    }

    public boolean setSupportMusicPlay(boolean supportMusicPlay) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.SupportMusicPlay, supportMusicPlay);
    }

    public boolean isSupportVideoPlay() {
        return (Boolean)fields.getPropertyDataValue(ServiceInfoDefinition.SupportVideoPlay);
    }

    public boolean setSupportVideoPlay(boolean supportVideoPlay) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.SupportVideoPlay, supportVideoPlay);
    }

    public boolean isSupportMirror() {
        return (Boolean)fields.getPropertyDataValue(ServiceInfoDefinition.SupportMirror);
    }

    public boolean setSupportMirror(boolean supportMirror) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.SupportMirror, supportMirror);
    }

    public String getIp() {
        return (String)fields.getPropertyDataValue(ServiceInfoDefinition.Ip);
    }

    public boolean setIp(String ip) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.Ip, ip);
    }

    public int getPort() {
        // Port is the one numeric property given a non-null default, 0, so this can be read before
        // setPort.
        return (Integer)fields.getPropertyDataValue(ServiceInfoDefinition.Port);
    }

    public boolean setPort(int port) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.Port, port);
    }

    public String getAddress() {
        return (String)fields.getPropertyDataValue(ServiceInfoDefinition.Address);
    }

    public boolean setAddress(String address) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.Address, address);
    }

    public String getApSsid() {
        return (String)fields.getPropertyDataValue(ServiceInfoDefinition.ApSsid);
    }

    public boolean setApSsid(String ssid) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.ApSsid, ssid);
    }

    public String getApBssid() {
        return (String)fields.getPropertyDataValue(ServiceInfoDefinition.ApBssid);
    }

    public boolean setApBssid(String bssid) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.ApBssid, bssid);
    }

    public String getApPassowrd() {
        return (String)fields.getPropertyDataValue(ServiceInfoDefinition.ApPassowrd);
    }

    public boolean setApPassowrd(String password) {
        return fields.setPropertyDataValue(ServiceInfoDefinition.ApPassowrd,password);
    }

    public boolean setType(HostInfo.Type type) {
        // The enum is stored in its byte form because DeviceType is declared with Byte.class. A
        // null type throws before anything is written.
        return fields.setPropertyDataValue(ServiceInfoDefinition.DeviceType,type.toByte());
    }
    public HostInfo.Type getType() {
        // Holds RENSAFEN's byte from initialize() when no type was set.
        Byte type = (Byte) fields.getPropertyDataValue(ServiceInfoDefinition.DeviceType);
        return HostInfo.Type.retrieveByte(type);
    }


    //private fields
    private PropertyList fields = new PropertyList();
    /**
     * Registers every property before any getter or setter uses it. Most start as null; Port
     * starts at 0 and DeviceType at RENSAFEN.
     */
    private void initialize() {
        fields.initProperty(ServiceInfoDefinition.DeviceId, null);
        fields.initProperty(ServiceInfoDefinition.DeviceModel, null);
        fields.initProperty(ServiceInfoDefinition.DeviceName, null);
        fields.initProperty(ServiceInfoDefinition.UserAccount, null);
        fields.initProperty(ServiceInfoDefinition.VisibleForEveryone, null);
        fields.initProperty(ServiceInfoDefinition.SupportWifi5g, null);
        fields.initProperty(ServiceInfoDefinition.SupportFileStore, null);
        fields.initProperty(ServiceInfoDefinition.SupportPhotoShow, null);
        fields.initProperty(ServiceInfoDefinition.SupportMusicPlay, null);
        fields.initProperty(ServiceInfoDefinition.SupportVideoPlay, null);
        fields.initProperty(ServiceInfoDefinition.SupportMirror, null);
        fields.initProperty(ServiceInfoDefinition.Ip, null);
        fields.initProperty(ServiceInfoDefinition.Port, 0);
        fields.initProperty(ServiceInfoDefinition.Address, null);
        fields.initProperty(ServiceInfoDefinition.ApSsid, null);
        fields.initProperty(ServiceInfoDefinition.ApBssid, null);
        fields.initProperty(ServiceInfoDefinition.ApPassowrd, null);

        // Stored through toByte() so the default has the same Byte form that setType writes and
        // getType reads back.
        fields.initProperty(ServiceInfoDefinition.DeviceType,HostInfo.Type.RENSAFEN.toByte());
    }

    /// for Parcel ///
    public ServiceInfo(Parcel in)  {
        // The defaults from initialize() do not survive. readFromParcel assigns a new list rather
        // than merging into the existing one.
        initialize();
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in) {
        // Must mirror writeToParcel: one Parcelable read with PropertyList's class loader matches
        // the single writeParcelable call.
        fields = in.readParcelable(PropertyList.class.getClassLoader());
    }

    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Writes the entire property list, DeviceType included, as one nested Parcelable using the
        // caller's flags.
        dest.writeParcelable(fields, flags);
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel. createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<ServiceInfo> CREATOR
            = new Parcelable.Creator<ServiceInfo>() {
        public ServiceInfo createFromParcel(Parcel in) {
            return new ServiceInfo(in);
        }

        public ServiceInfo[] newArray(int size) {
            // Returns an array of the requested size whose elements are all null.
            return new ServiceInfo[size];
        }
    };


}
