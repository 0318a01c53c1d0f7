/*
 * Base for device services that travel between processes as Parcelables; it holds the Service it
 * belongs to, which stays null until setService is called.
 */
package rensafen.api.transmitter.device;

import android.os.Parcelable;

import rensafen.typedef.device.Service;

/*
    AbstractService
    You need to inherit this AbstractService object when you implement a service of a device
*/
public abstract class AbstractService implements Parcelable {
    private Service service = null;

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }
}
