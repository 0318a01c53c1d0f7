/*
 * Declares the fixed set of property keys that ServiceInfo stores in its PropertyList. Each key is
 * a PropertyDefinition that pairs a string key with the class its value must have. The private
 * string constants are the keys. The public static definitions are the objects ServiceInfo passes
 * to initProperty, getPropertyDataValue and setPropertyDataValue.
 */
package rensafen.typedef.serviceinfo;

import rensafen.typedef.property.PropertyDefinition;

public class ServiceInfoDefinition {
	
	private static final String DEVICE_ID = "deviceId";
	private static final String DEVICE_MODEL = "deviceModel";
	private static final String DEVICE_NAME = "deviceName";
	private static final String USER_ACCOUNT = "userAccount";
	private static final String VISIBLE_FOR_EVERYONE = "visibleForEveryone";
	
	private static final String SUPPORT_WIFI_5G = "support wifi 5g";
	private static final String FILE_STORE = "support file store";
	private static final String PHOTO_SHOW = "support photo show";
	private static final String MUSIC_PLAY = "support music play";
	private static final String VIDEO_PLAY = "support video play";
	private static final String MIRROR = "support miracast";

	private static final String IP = "ip";
	private static final String PORT = "port";
	private static final String ADDRESS = "address";
	
	private static final String AP_SSID = "ssid";
	private static final String AP_BSSID = "bssid";
    private static final String AP_PASSWORD = "password";

    private static final String DEVICE_TYPE = "device_type";
	
	
	/**
	 * Keep each class here in step with the cast in the matching ServiceInfo getter and the type
	 * its setter boxes: String with (String), Byte with (Byte), Boolean with (Boolean), Integer
	 * with (Integer).
	 */
	public static PropertyDefinition DeviceId = new PropertyDefinition(DEVICE_ID, String.class);
	public static PropertyDefinition DeviceModel = new PropertyDefinition(DEVICE_MODEL, Byte.class);
	public static PropertyDefinition DeviceName = new PropertyDefinition(DEVICE_NAME, String.class);
	public static PropertyDefinition UserAccount = new PropertyDefinition(USER_ACCOUNT, String.class);
	public static PropertyDefinition VisibleForEveryone = new PropertyDefinition(VISIBLE_FOR_EVERYONE, Boolean.class);
	
	public static PropertyDefinition SupportWifi5g = new PropertyDefinition(SUPPORT_WIFI_5G, Boolean.class);
	public static PropertyDefinition SupportFileStore = new PropertyDefinition(FILE_STORE, Boolean.class);
	public static PropertyDefinition SupportPhotoShow = new PropertyDefinition(PHOTO_SHOW, Boolean.class);
	public static PropertyDefinition SupportMusicPlay = new PropertyDefinition(MUSIC_PLAY, Boolean.class);
	public static PropertyDefinition SupportVideoPlay = new PropertyDefinition(VIDEO_PLAY, Boolean.class);
	public static PropertyDefinition SupportMirror = new PropertyDefinition(MIRROR, Boolean.class);
	
	public static PropertyDefinition Ip = new PropertyDefinition(IP, String.class);
	/**
	 * Integer here matches the int that setPort boxes and the default 0 that initialize() stores.
	 */
	public static PropertyDefinition Port = new PropertyDefinition(PORT, Integer.class);
	public static PropertyDefinition Address = new PropertyDefinition(ADDRESS, String.class);
	
	public static PropertyDefinition ApSsid = new PropertyDefinition(AP_SSID, String.class);
	public static PropertyDefinition ApBssid = new PropertyDefinition(AP_BSSID, String.class);
    public static PropertyDefinition ApPassowrd = new PropertyDefinition(AP_PASSWORD,String.class);

    /**
     * These definitions are static, so every ServiceInfo shares the same definition objects. Byte
     * matches the HostInfo.Type.toByte() value stored under this key.
     */
    public static PropertyDefinition  DeviceType = new PropertyDefinition(DEVICE_TYPE,Byte.class);
}
