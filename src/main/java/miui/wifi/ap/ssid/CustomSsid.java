/*
 * Builds and reads the SSID that carries a host's identity, and derives the access point's
 * passphrase from it. create packs type, model and capabilities as hex digits, plus the device id
 * and a byte-capped name, into one SSID. parse reverses this on a scanned name. Both sides then
 * call getPassword on the same device id and reach the same key.
 */
package miui.wifi.ap.ssid;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import miui.common.DeviceCapabilities;
import rensafen.typedef.receiver.HostInfo;

/**
 * The network name a receiving host gives its access point, which tells scanning senders who it
 * is: "RSF" + host type, device model and capabilities as two hex digits each, then "_" + device
 * id + "_" + device name, cut to the 32 bytes an SSID may hold. The account does not fit and is
 * not carried. The password follows from the device id, so a sender can join without asking.
 */
public class CustomSsid {
    private static final String PREFIX = "RSF";
    private static final String SEPARATOR = "_";
    private static final int MAX_SSID_BYTES = 32;

    private String ssid;
    private String bssid;
    private String name;
    private String deviceId;
    private byte deviceModel;
    private DeviceCapabilities caps;
    private String account;
    private HostInfo.Type type = HostInfo.Type.UNDEFINED;

    /**
     * Builds the SSID a host with this info advertises.
     */
    public static CustomSsid create(HostInfo hostInfo, DeviceCapabilities caps) {
        CustomSsid thiz = new CustomSsid();
        thiz.type = hostInfo.getType();
        thiz.deviceModel = hostInfo.getDeviceModel();
        thiz.caps = caps;
        thiz.deviceId = hostInfo.getDeviceId();
        thiz.name = hostInfo.getName();
        thiz.account = hostInfo.getAccountId();
        // Example: type 0x01, model 0x02, caps 0x03 and id ab12 give the head RSF010203_ab12_. The
        // & 0xff makes a negative byte print as two digits, so -1 prints ff rather than a
        // sign-extended value.
        String head = String.format(Locale.US, "%s%02x%02x%02x%s%s%s", PREFIX, thiz.type.toByte() & 0xff,
                thiz.deviceModel & 0xff, caps.toByte() & 0xff, SEPARATOR, thiz.deviceId, SEPARATOR);
        StringBuilder sb = new StringBuilder(head);
        String n = (thiz.name == null) ? "" : thiz.name;
        // Adds the name one code point at a time and stops before the first one that would push
        // the UTF-8 length past 32 bytes, so a multi-byte character or surrogate pair is never
        // split. If the head alone is over 32 bytes, no name is added.
        for (int i = 0; i < n.length(); ) {
            int cp = n.codePointAt(i);
            String c = new String(Character.toChars(cp));
            if ((sb + c).getBytes(StandardCharsets.UTF_8).length > MAX_SSID_BYTES) {
                break;
            }
            sb.append(c);
            i += Character.charCount(cp);
        }
        thiz.ssid = sb.toString();
        // name keeps only the part that fit, so it matches what parse reads back from the same
        // SSID.
        thiz.name = sb.substring(head.length());
        return thiz;
    }

    /**
     * Returns null for a network name that is not such an SSID. Quotes around the name, as
     * WifiConfiguration writes it, are taken off.
     */
    public static CustomSsid parse(String ssid, String bssid) {
        if (ssid == null) {
            return null;
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        if (!ssid.startsWith(PREFIX) || ssid.length() < PREFIX.length() + 7) {
            return null;
        }
        // Skips RSF and the six hex digits. The rest must be _, then a non-empty device id, then a
        // second _. The -1 limit keeps empty pieces, so RSF010203_ab12_ still yields three parts
        // and an empty name.
        String[] parts = ssid.substring(PREFIX.length() + 6).split(SEPARATOR, -1);
        if (parts.length < 3 || !parts[0].isEmpty() || parts[1].isEmpty()) {
            return null;
        }
        CustomSsid thiz = new CustomSsid();
        try {
            int at = PREFIX.length();
            thiz.type = HostInfo.Type.retrieveByte((byte) Integer.parseInt(ssid.substring(at, at + 2), 16));
            thiz.deviceModel = (byte) Integer.parseInt(ssid.substring(at + 2, at + 4), 16);
            DeviceCapabilities caps = new DeviceCapabilities();
            caps.parse((byte) Integer.parseInt(ssid.substring(at + 4, at + 6), 16));
            thiz.caps = caps;
        } catch (NumberFormatException e) {
            return null;
        }
        thiz.deviceId = parts[1];
        // The name is everything after the second separator, so underscores in it survive:
        // RSF010203_ab12_My_Phone gives id ab12 and a name starting at index 15, My_Phone.
        thiz.name = ssid.substring(PREFIX.length() + 6 + 1 + parts[1].length() + 1);
        thiz.ssid = ssid;
        thiz.bssid = bssid;
        return thiz;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getName() {
        return name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public byte getDeviceModel() {
        return deviceModel;
    }

    public DeviceCapabilities getCaps() {
        return caps;
    }

    public String getAccount() {
        return account;
    }

    public HostInfo.Type getType() {
        return type;
    }

    /**
     * WPA2 passphrase of this access point: 16 hex digits made from the device id.
     */
    public String getPassword() {
        long h = 1125899906842597L;
        String s = PREFIX + deviceId;
        for (int i = 0; i < s.length(); i++) {
            // A 64-bit polynomial hash of RSF plus the id that wraps on overflow. %016x prints the
            // long as 16 zero-padded hex digits, negative values included. A null id hashes as the
            // text RSFnull.
            h = 31 * h + s.charAt(i);
        }
        return String.format(Locale.US, "%016x", h);
    }

    @Override
    public boolean equals(Object obj) {
        // bssid is ignored, so scan results with the same SSID from different radios compare
        // equal.
        return (obj instanceof CustomSsid) && ssid.equals(((CustomSsid) obj).ssid);
    }

    @Override
    public int hashCode() {
        return ssid.hashCode();
    }
}
