/*
 * Gathers the integer result codes returned across the program: OK is 0, and errors are grouped by
 * subsystem. Most members are written as a family base plus a small offset, so each family stays
 * within its own block. Callers compare results against these compile-time constants, and nothing
 * here turns a code back into a name.
 */
package rensafen.typedef;

public class ReturnCode
{
    // OK
    public static final int OK = 0;

    // GENERIC ERROR [1, 10)
    public final static int E_INVALID_PARAM = 1;
    public final static int E_EXCEPTION = 2;
    public final static int E_STARTED  = 3;
    public final static int E_STOPPED = 4;
    public final static int E_INVALID = 5;
    public final static int E_ACTION_NOT_SUPPORT = 6;
    /**
     * Distinct from E_INVALID_PARAM (1), so a check for one of these codes does not match the
     * other.
     */
    public final static int E_ARGUMENT_INVALID = 7;
    public static final int E_NOT_IMPLEMENTED = 8;

    // BLE [1000, 2000)
    public static final int E_BLE = 1000;
    /**
     * Each BLE code is the base plus its offset, from 1000 + 1 = 1001 here to 1015 for
     * E_BLE_START_GATT_SERVER_FAILED.
     */
    public static final int E_BLE_ALREADY_INITIALIZED = E_BLE + 1;
    public static final int E_BLE_NOT_INITIALIZED = E_BLE + 2;
    public static final int E_BLE_BLUETOOTH_MANAGER = E_BLE + 3;
    public static final int E_BLE_BLUETOOTH_ADAPTER = E_BLE + 4;
    public static final int E_BLE_SCANNER_NOT_FOUND = E_BLE + 5;
    public static final int E_BLE_NOT_SUPPORTED = E_BLE + 6;
    public static final int E_BLE_DISABLED = E_BLE + 7;
    public static final int E_BLE_ADVERTISING_NOT_SUPPORTED = E_BLE + 8;
    public static final int E_BLE_DEVICE_NOT_FOUND = E_BLE + 9;
    public static final int E_BLE_DEVICE_CONNECTED = E_BLE + 10;
    public static final int E_BLE_DEVICE_DISCONNECT = E_BLE + 11;
    public static final int E_BLE_DISCOVERSERVICES = E_BLE + 12;
    public static final int E_BLE_SERVICE_NOT_FOUND = E_BLE + 13;
    public static final int E_BLE_CHARACTERISTIC_NOT_FOUND = E_BLE + 14;
    public static final int E_BLE_START_GATT_SERVER_FAILED = E_BLE + 15;

    // SERVICES ERROR [2000, 3000)
    public static final int E_SERVICE = 2000;
    public static final int E_SERVICE_NOT_BOUND = E_SERVICE + 1;
    public static final int E_SERVICE_VERSION_NOT_SUPPORT = E_SERVICE + 2;


    // RENSAFEN [3000, 4000)
    public static final int E_RENSAFEN = 3000;
    /**
     * The Rensafen codes are 3001 through 3003.
     */
    public static final int E_RENSAFEN_SERVICE_NOT_SUPPORT = E_RENSAFEN + 1;
    public static final int E_RENSAFEN_ACTION_NOT_SUPPORT = E_RENSAFEN + 2;
    public static final int E_RENSAFEN_ACTION_ARGUMENT_INVALID = E_RENSAFEN + 3;

    // SUBSCRIBE [4000, 5000)
    public static final int E_SUBSCRIBE = 4000;
    /**
     * The only subscribe code, 4000 + 1 = 4001.
     */
    public static final int E_SUBSCRIBE_PROPERTY = E_SUBSCRIBE + 1;

    // P2P [5000 ,6000)
    public static final int E_P2P = 5000;
    /**
     * The P2P codes run from 5001 here to 5011 for E_P2P_Disconnected.
     */
    public static final int E_P2P_INITIALIZE = E_P2P + 1;
    public static final int E_P2P_ESTABLISHED = E_P2P + 2;
    public static final int E_P2P_WAITING_INVITATION_RESPONSE = E_P2P + 3;
    public static final int E_P2P_CONNECTING = E_P2P + 4;
    public static final int E_P2P_CONNECTED = E_P2P + 5;
    public static final int E_P2P_WAITING_STATUS = E_P2P + 6;
    public static final int E_P2P_WAITING_INFO = E_P2P + 7;
    public static final int E_P2P_Network = E_P2P + 8;
    public static final int E_P2P_HOST_CREATE_FAILED = E_P2P + 9;
    public static final int E_P2P_WifiDisabled = E_P2P + 10;
    public static final int E_P2P_Disconnected = E_P2P + 11;

    // XMPP [6000, 7000)
    public static final int E_XMPP = 6000;
    public static final int E_XMPP_CLIENT = E_XMPP + 1;
    public static final int E_XMPP_CLIENT_CONNECT = E_XMPP + 2;
    /**
     * Offsets 3 through 9 are unused in this family, so this code is 6000 + 10 = 6010.
     */
    public static final int E_XMPP_SERVER = E_XMPP + 10;

    // File Server
    public static final int E_FILE_SERVER = -7000;
    /**
     * The base is negative, so the offset moves toward zero: -7000 + 1 = -6999.
     */
    public static final int E_FILE_SERVER_START_FAILED = E_FILE_SERVER + 1;

    // WIFI
    public static final int E_WIFI = 9000;
    public static final int E_WIFI_SSID = E_WIFI + 1;
    public static final int E_WIFI_PASSWORD = E_WIFI + 2;
    public static final int E_WIFI_DISABLED = E_WIFI + 4;
    /**
     * A literal rather than an offset, equal to E_WIFI + 3. It sits between E_WIFI_PASSWORD (9002)
     * and E_WIFI_DISABLED (9004), so the WiFi codes fill 9001 through 9009.
     */
    public static final int E_WIFI_AP_ENABLED = 9003;
    public static final int E_WIFI_SET = E_WIFI + 5;
    public static final int E_WIFI_CONNECT_FAILED = E_WIFI + 6;
    public static final int E_WIFI_CONFIG = E_WIFI + 7;
    public static final int E_WIFI_ADD_NETWORK = E_WIFI + 8;
    public static final int E_WIFI_ENABLE = E_WIFI + 9;
}
