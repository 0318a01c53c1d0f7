/*
 * Declares the property definitions used to describe a device. Each private constant is the exact
 * name string, and each public field pairs that name with the Java class its value is expected to
 * have: String, Byte, Boolean or Integer. Nothing in this class reads or stores values. It only
 * supplies shared definition objects that property lists can look values up by.
 */
package rensafen.typedef.device;

import rensafen.typedef.property.PropertyDefinition;

public class DeviceDefinition {
    /**
     * The strings are used verbatim as property names. They mix camelCase, spaced phrases and
     * underscores, so anything matching a property by name needs the exact text.
     */
    private static final String DEVICE_ID = "deviceId";
    private static final String DEVICE_MODEL = "DeviceModel";
    private static final String NAME = "name";
    private static final String MODEL_NAME = "modelName";
    private static final String MODEL_NUMBER = "modelNumber";
    private static final String MODEL_DESCRIPTION = "modelDescription";
    private static final String MANUFACTURER = "manufacturer";
    private static final String MANUFACTURER_URL = "manufacturerUrl";
    private static final String XIAOMI_ACCOUNT = "xiaomiAccount";
    /**
     * The six capability names are spaced phrases starting with "support", unlike the camelCase
     * identity names above them.
     */
    private static final String WIFI_5G = "support wifi 5g";
    private static final String FILE_STORE = "support file store";
    private static final String PHOTO_SHOW = "support photo show";
    private static final String MUSIC_PLAY = "support music play";
    private static final String VIDEO_PLAY = "support video play";
    private static final String MIRROR = "support miracast";
    private static final String VISIBLE_FOR_EVERYONE = "visibleForEveryone";
    private static final String IP = "ip";
    private static final String PORT = "port";
    private static final String BLE_ADDRESS = "bleAddress";
    private static final String BLE_CHANGED_ADDRESS = "bleChangedAddress";
    private static final String AP_SSID = "ssid";
    private static final String AP_BSSID = "bssid";
    private static final String AP_PASSWORD = "password";
    private static final String DEVICE_HOST_TYPE = "device host type";
    private static final String FOUND_IN_AP = "found_in_ap";
    private static final String FOUND_IN_BP = "found_in_bp";
    private static final String FOUND_IN_BONJOUR = "found_in_bonjour";

    /**
     * Each field builds its PropertyDefinition once, when the class is initialised, so every
     * caller shares the same instance for a given property.
     */
    public static PropertyDefinition DeviceId = new PropertyDefinition(DEVICE_ID, String.class);
    /**
     * DeviceModel and DeviceHostType are declared with Byte, so their values are expected as Byte
     * rather than Integer or String.
     */
    public static PropertyDefinition DeviceModel = new PropertyDefinition(DEVICE_MODEL, Byte.class);
    public static PropertyDefinition Name = new PropertyDefinition(NAME, String.class);
    public static PropertyDefinition ModelName = new PropertyDefinition(MODEL_NAME, String.class);
    public static PropertyDefinition ModelNumber = new PropertyDefinition(MODEL_NUMBER, String.class);
    public static PropertyDefinition ModelDescription = new PropertyDefinition(MODEL_DESCRIPTION, String.class);
    public static PropertyDefinition Manufacturer = new PropertyDefinition(MANUFACTURER, String.class);
    public static PropertyDefinition ManufacturerUrl = new PropertyDefinition(MANUFACTURER_URL, String.class);
    public static PropertyDefinition XiaomiAccount = new PropertyDefinition(XIAOMI_ACCOUNT, String.class);
    public static PropertyDefinition VisibleForEveryone = new PropertyDefinition(VISIBLE_FOR_EVERYONE, Boolean.class);
    public static PropertyDefinition SupportWifi5G = new PropertyDefinition(WIFI_5G, Boolean.class);
    public static PropertyDefinition SupportFileStore = new PropertyDefinition(FILE_STORE, Boolean.class);
    public static PropertyDefinition SupportPhotoShow = new PropertyDefinition(PHOTO_SHOW, Boolean.class);
    public static PropertyDefinition SupportMusicPlay = new PropertyDefinition(MUSIC_PLAY, Boolean.class);
    public static PropertyDefinition SupportVideoPlay = new PropertyDefinition(VIDEO_PLAY, Boolean.class);
    public static PropertyDefinition SupportMirror = new PropertyDefinition(MIRROR, Boolean.class);
    public static PropertyDefinition Ip = new PropertyDefinition(IP, String.class);
    /**
     * Port is the only Integer-typed definition here. Ip is kept separately as a String.
     */
    public static PropertyDefinition Port = new PropertyDefinition(PORT, Integer.class);
    public static PropertyDefinition BleAddress = new PropertyDefinition(BLE_ADDRESS, String.class);
    public static PropertyDefinition BleChangedAddress = new PropertyDefinition(BLE_CHANGED_ADDRESS, String.class);
    public static PropertyDefinition ApSsid = new PropertyDefinition(AP_SSID, String.class);
    public static PropertyDefinition ApBssid = new PropertyDefinition(AP_BSSID, String.class);
    /**
     * The access-point group holds the SSID, BSSID and password as three separate String
     * properties.
     */
    public static PropertyDefinition ApPassword = new PropertyDefinition(AP_PASSWORD, String.class);
    public static PropertyDefinition DeviceHostType = new PropertyDefinition(DEVICE_HOST_TYPE, Byte.class);
    /**
     * The three found-in flags are separate Boolean definitions, each under its own
     * underscore-style name.
     */
    public static PropertyDefinition FoundInAp = new PropertyDefinition(FOUND_IN_AP, Boolean.class);
    public static PropertyDefinition FoundInBp = new PropertyDefinition(FOUND_IN_BP, Boolean.class);
    public static PropertyDefinition FoundInBonjour = new PropertyDefinition(FOUND_IN_BONJOUR, Boolean.class);

}
