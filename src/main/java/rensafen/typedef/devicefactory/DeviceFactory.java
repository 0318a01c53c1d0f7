/*
 * Builds a Device by loading a fixed XML description from the app assets, then overwriting its
 * identity, capability and address fields from a discovered host. The private create does the
 * asset load. Each public overload calls it first and fills in fields only when it succeeded, so
 * both return null when the asset cannot be opened or loaded. One overload copies from a
 * ServiceInfo, the other from a parsed custom SSID.
 */
package rensafen.typedef.devicefactory;

import android.content.Context;

import java.io.InputStream;

import rensafen.typedef.device.Device;
import rensafen.typedef.devicefactory.loader.DeviceLoader;
import rensafen.typedef.serviceinfo.ServiceInfo;

import miui.wifi.ap.ssid.CustomSsid;

public class DeviceFactory
{

    /**
     * Returns null if the asset cannot be opened; otherwise the result of DeviceLoader.load is
     * returned as is. The stream is not closed here.
     */
    private static Device create(final Context context)
    {
        Device d = null;
        InputStream in = null;
        
        try {
            in = context.getResources().getAssets().open(DDD_MIDROPDEVICE);
            if (in == null)
            {
                return d;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return d;
        }

        d = DeviceLoader.load(in);
        return d;
    }

    private static final String DDD_MIDROPDEVICE = "device/ddd_RensafenDevice.xml";
    /**
     * host must not be null when the load succeeds, since every field is read from it. Each setter
     * overwrites the value that came from the asset.
     */
    public static Device create(final Context context, final ServiceInfo host)
    {
        Device device = create(context);
        
        if(device != null)
        {
            device.setDeviceId(host.getDeviceId());
            device.setDeviceModel(host.getDeviceModel());
            device.setName(host.getDeviceName());
            device.setXiaomiAccount(host.getUserAccount());

            device.setVisibleForEveryone(host.isVisibaleForEveryone());
            device.setSupportWifi5G(host.isSupportWifi5g());
            device.setSupportPhotoShow(host.isSupportPhotoShow());
           
            device.setSupportMirror(host.isSupportMirror());
            device.setSupportFileStore(host.isSupportFileStore());
           
            device.setSupportMusicPlay(host.isSupportMusicPlay());
            device.setSupportVideoPlay(host.isSupportVideoPlay());
         
            
            
           
            device.setIp(host.getIp());
            device.setPort(host.getPort());
        
        }
        return device;
    }

    /**
     * The SSID text itself becomes the device id. Name and IP are not set here, and the port is
     * fixed at 8181 rather than taken from the SSID.
     */
    public static Device create(final Context context, final CustomSsid ssid)
    {
        Device device = create(context);
        
        if(device != null)
        {
            device.setDeviceId(ssid.getSsid());
            device.setDeviceModel(ssid.getDeviceModel());
            device.setXiaomiAccount(ssid.getAccount());
            device.setVisibleForEveryone(ssid.getCaps().isVisibleForEveryOne());
            device.setSupportWifi5G(ssid.getCaps().isSupportWifi5G());
            device.setSupportPhotoShow(ssid.getCaps().isSupportPhoto());
            device.setSupportMirror(ssid.getCaps().isSupportMirror());
            device.setSupportFileStore(ssid.getCaps().isFileStore());
            device.setSupportMusicPlay(ssid.getCaps().isSupportMusic());
            device.setSupportVideoPlay(ssid.getCaps().isSupportVideo());
            device.setPort(8181);
        }
        return device;
    }
}
