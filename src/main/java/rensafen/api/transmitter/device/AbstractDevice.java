/*
 * Holds the shared identity of a device wrapper: an optional local alias and a wrapped Device,
 * which supplies the name, account id and device id. Equality and hash codes depend only on the
 * device id. Two wrappers of the same concrete class around devices with equal ids are therefore
 * equal.
 */
package rensafen.api.transmitter.device;

import android.os.Parcelable;
import android.text.TextUtils;

import rensafen.typedef.device.Device;

/*
    AbstractDevice
    You need to inherit this AbstractDevice object when you implement the new device
*/
public abstract class AbstractDevice implements Parcelable {

    private String mAliasName;

    /**
     * A non-empty alias wins over the device's name. With no device, the alias is returned as is,
     * which may be null or empty.
     */
    public String getName() {
        String name = mAliasName;
        if (TextUtils.isEmpty(name) && device != null) {
            name = device.getName();
        }
        return name;
    }
    public void setName(String name) {
        mAliasName = name;
    }

    public String getXiaomiAccount() {
        String accountId = null;
        if (device != null) {
            accountId = device.getXiaomiAccount();
        }
        return accountId;
    }

    public String getDeviceId() {
        String deviceId = null;
        if (device != null)
            deviceId = device.getDeviceId();
        return deviceId;
    }
    private Device device = null;
    public Device getDevice() {
        return device;
    }
    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public int hashCode() {
        String deviceId = getDeviceId();
        final int prime = 31;
        int result = 1;
        // With a null id this gives 31*1+0 = 31, matching equals, which treats two null ids as
        // equal.
        result = prime * result + (deviceId == null ? 0 : deviceId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        String deviceId = getDeviceId();
        boolean ret = true;
        if (this == obj) {
            ret = true;
        } else if (obj == null) {
            ret = false;
        } else if (getClass() != obj.getClass()) {
            ret = false;
        } else {
            AbstractDevice other = (AbstractDevice) obj;
            if (deviceId == null) {
                if (other.getDeviceId() != null) {
                    ret = false;
                }
            } else if (!deviceId.equals(other.getDeviceId())) {
                ret = false;
            }
        }
        return ret;
    }
}
