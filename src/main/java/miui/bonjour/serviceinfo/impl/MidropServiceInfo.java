/*
 * Fills the base record's properties map at construction, so the record is ready to pass to
 * registerService.
 */
package miui.bonjour.serviceinfo.impl;

import java.util.Locale;

import miui.bonjour.serviceinfo.BonjourServiceInfo;

/**
 * The service a receiving host announces: type "_rensafen._tcp" with TXT properties deviceId,
 * account and caps (capabilities as hex), as BjServiceDiscover reads them.
 */
public class MidropServiceInfo extends BonjourServiceInfo {
    public static final String TYPE = "_rensafen._tcp";

    public MidropServiceInfo(String name, int port, String deviceId, String account, byte caps) {
        super(name, TYPE, port);
        getProperties().put("deviceId", deviceId);
        // A null account is stored as an empty string, so the account key is always present.
        getProperties().put("account", account == null ? "" : account);
        // caps & 0xff reads the byte as unsigned before formatting, so (byte) 0x85 gives "85", not
        // a sign-extended value. No leading zero is added, so 5 gives "5".
        getProperties().put("caps", String.format(Locale.US, "%x", caps & 0xff));
    }
}
