/*
 * Mutable holder passed between NsdBonjourImpl and its callers. name, type and port are fixed at
 * construction and ip is set after resolving. getProperties returns the live map, so callers add
 * TXT entries by putting into it.
 */
package miui.bonjour.serviceinfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One DNS-SD service: instance name, type (such as "_rensafen._tcp"), address, port and its TXT
 * properties.
 */
public class BonjourServiceInfo {
    private String name;
    private String type;
    /**
     * Null until a resolve fills it; registering a service does not read it.
     */
    private String ip;
    private int port;
    /**
     * Never replaced, so every caller of getProperties shares and mutates this one map.
     */
    private Map<String, String> properties = new HashMap<>();

    public BonjourServiceInfo(String name, String type, int port) {
        this.name = name;
        this.type = type;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
