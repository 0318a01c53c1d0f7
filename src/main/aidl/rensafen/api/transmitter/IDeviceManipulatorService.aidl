package rensafen.api.transmitter;

import rensafen.api.transmitter.IGenericCompletionHandler;
import rensafen.api.transmitter.IDiscoveryListener;
import rensafen.api.transmitter.IReadPropertyCompletionHandler;
import rensafen.api.transmitter.IPropertyChangedListener;
import rensafen.typedef.device.invocation.ActionInfo;
import rensafen.typedef.device.invocation.PropertyInfo;

// The invoke handler is an IInvokeCompletionHandler, written in Java beside the callers, so it
// travels here as its binder.
interface IDeviceManipulatorService {
    int startDiscovery(IGenericCompletionHandler handler, IDiscoveryListener listener);
    int stopDiscovery(IGenericCompletionHandler handler);
    int invoke(in ActionInfo actionInfo, IBinder handler);
    int readProperty(in PropertyInfo propertyInfo, IReadPropertyCompletionHandler handler);
    int writeProperty(in PropertyInfo propertyInfo, IGenericCompletionHandler handler);
    int addPropertyChangedListener(in PropertyInfo propertyInfo, IGenericCompletionHandler handler, IPropertyChangedListener listener);
    int removePropertyChangedListener(in PropertyInfo propertyInfo, IGenericCompletionHandler handler);
}
