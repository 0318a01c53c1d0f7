/*
 * Builds a ServiceInfo from the caller's device details and copies its capability flags out of
 * DeviceCapabilities.
 */
package rensafen.typedef.serviceinfo;

import android.content.Context;

import miui.common.DeviceCapabilities;

public class ServiceInfoFactory {
	public static ServiceInfo create(Context ctx, String deviceName, String deviceId,byte deviceModel, DeviceCapabilities capabilities,String account) {
		ServiceInfo host = new ServiceInfo();
		// A null name or account is skipped, so those entries keep the null default from
		// initialize(). The deviceId is set even when it is null.
		if(deviceName!=null){
			host.setDeviceName(deviceName);
		}
		host.setDeviceId(deviceId);
		host.setDeviceModel(deviceModel);

		// Without capabilities all seven flags stay null, and their boolean getters cannot be read
		// until the flags are set.
		if(capabilities!=null){
			host.setVisibleForEveryone(capabilities.isVisibleForEveryOne());
			host.setSupportFileStore(capabilities.isFileStore());
			host.setSupportWifi5G(capabilities.isSupportWifi5G());
			host.setSupportMirror(capabilities.isSupportMirror());
			host.setSupportMusicPlay(capabilities.isSupportMusic());
			host.setSupportVideoPlay(capabilities.isSupportVideo());
			host.setSupportPhotoShow(capabilities.isSupportPhoto());

		}
		if(account!=null){
			host.setUserAccount(account);
		}
		return host;
	}
}
