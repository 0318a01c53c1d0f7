/*
 * Client for a bound service that discovers devices, invokes actions, reads and writes properties,
 * and subscribes to property changes. Each public call first checks the Binding base's bound
 * state. It then wraps the caller's plain Java handlers in binder stubs so the service can call
 * back across processes. A method's return value is the service's immediate result code; the
 * operation's outcome arrives later through the handler. Devices found during discovery become
 * FileReceiver objects cached in the shared FileReceiverManager.
 */
package rensafen.api.transmitter;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import rensafen.api.common.Binding;
import rensafen.api.transmitter.device.xiaomi.FileReceiver;
import rensafen.api.transmitter.device.xiaomi.FileReceiverManager;
import rensafen.typedef.device.Device;
import rensafen.typedef.device.invocation.ActionInfo;
import rensafen.typedef.device.invocation.PropertyInfo;
import rensafen.typedef.property.Property;
import rensafen.typedef.property.PropertyList;
import rensafen.typedef.receiver.HostInfo;

public class DeviceManipulator extends Binding {


  public interface CompletionHandler{
    void onSucceed();
    void onFailed(int errCode, String description);
  }

  public interface InvokeCompletionHandler{
    void onSucceed(PropertyList properties);
    void onFailed(int errCode, String description);
  }

  public interface ReadPropertyCompletionHandler{
    void onSucceed(Property property);
    void onFailed(int errCode, String description);
  }

  public interface WritePropertyCompletionHandler{
    void onSucceed();
    void onFailed(int errCode, String description);
  }

  public interface PropertyChangedListener{
    void onPropertyChanged(Property property);
  }

  /**
   * Receives FileReceiver wrappers instead of raw Device objects. startDiscovery never calls
   * onDeviceUpdate, because its update callback does nothing.
   */
  public interface DeviceListener{

    void onDeviceFound(FileReceiver fileReceiver);
    void onDeviceLost(FileReceiver fileReceiver);
    void onDeviceUpdate(FileReceiver fileReceiver);
  }


  private static final String TAG = "DeviceManipulator";

  private static String SVC_NAME = IDeviceManipulatorService.class.getName();

  private Map<String, FileReceiver> devices = new HashMap<>();

  private IDeviceManipulatorService serviceInstance;

  public DeviceManipulator(Context context) {
    super(context);
  }

  public synchronized boolean bind() {
    return super.bind(this.getContext().getPackageName(), SVC_NAME);
  }

  protected void onServiceConnected(ComponentName name, IBinder service) {
    serviceInstance = IDeviceManipulatorService.Stub.asInterface(service);
  }

  protected void onServiceDisconnected(ComponentName name) {
    serviceInstance = null;
  }

  /**
   * Discovers RENSAFEN hosts only.
   */
  public int startDiscovery(CompletionHandler handler, DeviceManipulator.DeviceListener listener){
    return startDiscovery(HostInfo.Type.RENSAFEN, handler, listener);
  }

  /**
   * Returns 2001 when not bound; otherwise returns the service's code for starting discovery.
   * handler and listener are used without null checks, so both must be non-null once the service
   * calls back.
   */
  public int startDiscovery(HostInfo.Type type, CompletionHandler handler, DeviceManipulator.DeviceListener listener){
    int ret;
    if(!super.isBound()){
      ret = 2001;
    } else {
      try {
        ret = serviceInstance.startDiscovery(
            new IGenericCompletionHandler.Stub() {
              @Override
              public void onSucceed() throws RemoteException {
                handler.onSucceed();
              }

              @Override
              public void onFailed(int errCode, String description) throws RemoteException {
                handler.onFailed(errCode, description);
              }
            },
            new IDiscoveryListener.Stub() {

              @Override
              public void onDeviceFound(Device device) throws RemoteException {
                // Compares host types by their byte form, and devices of any other type are
                // dropped without notice. Example: discovery started for RENSAFEN ignores a found
                // device of another type, and the listener hears nothing.
                if (device.getDeviceHostType().toByte() == type.toByte()) {
                  // refresh fileReceiver
                  FileReceiverManager frManager = FileReceiverManager.getInstance();
                  // Reuses the cached receiver for this device id, so repeated finds give the
                  // listener the same object. A new one is built from the device only on a cache
                  // miss.
                  FileReceiver fileReceiver = frManager.getFileReceiver(device.getDeviceId());
                  if (fileReceiver == null) {
                      fileReceiver = FileReceiver.create(device);
                  }
                  // If FileReceiver.create returns null, the device is neither cached nor
                  // reported.
                  if (fileReceiver != null) {
                      frManager.addFileReceiver(fileReceiver);
                      listener.onDeviceFound(fileReceiver);
                  }
                }
              }

              @Override
              public void onDeviceLost(Device device) throws RemoteException {
                if (device.getDeviceHostType().toByte() == type.toByte()) {
                  FileReceiverManager frManager = FileReceiverManager.getInstance();
                  // Looks up or builds a receiver the same way onDeviceFound does, but does not
                  // add it to the manager. A lost device that was never found is therefore
                  // reported without being cached.
                  FileReceiver fileReceiver = frManager.getFileReceiver(device.getDeviceId());
                  if (fileReceiver == null) {
                      fileReceiver = FileReceiver.create(device);
                  }
                  if (fileReceiver != null) {
                      listener.onDeviceLost(fileReceiver);
                  }
                }
              }

              @Override
              public void onDeviceUpdate(Device device) throws RemoteException {
                // nothing to do
              }
            }
        );
      } catch (RemoteException e) {
        // startDiscovery, stopDiscovery and invoke rethrow a RemoteException unchecked. The
        // property methods below return 2 instead.
        throw new RuntimeException(e);
      }
    }
    return ret;
  }

  /**
   * Accepts a null handler: both callbacks check for it, so a caller can stop discovery without
   * waiting for the outcome.
   */
  public int stopDiscovery(CompletionHandler handler){
    int ret;

    if(!super.isBound()){
      ret = 2001;
    } else {
      try {
        ret = serviceInstance.stopDiscovery(
            new IGenericCompletionHandler.Stub() {
              @Override
              public void onSucceed() throws RemoteException {
                if(handler != null) {
                  handler.onSucceed();
                }
              }

              @Override
              public void onFailed(int errCode, String description) throws RemoteException {
                if(handler != null) {
                  handler.onFailed(errCode, description);
                }
              }
            }
        );
      } catch (RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return ret;
  }

  /**
   * Result codes are 2001 when not bound, 1 for a null actionInfo, and otherwise the service's
   * code. The bound check comes first, so an unbound call with a null actionInfo returns 2001, not
   * 1.
   */
  public int invoke(ActionInfo actionInfo, InvokeCompletionHandler handler){
    int ret;
    if(!super.isBound()){
      ret = 2001;
    } else {
      if(actionInfo == null){
        ret = 1;
      } else {
        try {
          ret = serviceInstance.invoke(
              actionInfo,
              new IInvokeCompletionHandler.Stub() {
                @Override
                public void onSucceed(PropertyList properties) throws RemoteException {
                  // properties may be null: the stub unmarshals null when the sender wrote a 0
                  // flag instead of a list.
                  handler.onSucceed(properties);
                }

                @Override
                public void onFailed(int errCode, String description) throws RemoteException {
                  handler.onFailed(errCode, description);
                }
              }
          );
        } catch (RemoteException e) {
          throw new RuntimeException(e);
        }
      }
    }
    return ret;
  }

  /**
   * Uses the same checks as invoke, but catches a RemoteException and returns 2 instead of
   * throwing it. Callers therefore see three local codes: 2001, 1 and 2.
   */
  public int readProperty(PropertyInfo propertyInfo, ReadPropertyCompletionHandler handler){

    int ret;

    if(!super.isBound()){
      ret = 2001;
    } else {

      if(propertyInfo == null){
        ret = 1;
      } else {
        try {
          ret = serviceInstance.readProperty(
              propertyInfo,
              new IReadPropertyCompletionHandler.Stub() {
                @Override
                public void onSucceed(Property property) throws RemoteException {
                  handler.onSucceed(property);
                }

                @Override
                public void onFailed(int errCode, String description) throws RemoteException {
                  handler.onFailed(errCode, description);
                }
              }
          );
        } catch (RemoteException e) {
          e.printStackTrace();
          ret = 2;
        }
      }
    }
    return ret;
  }

  /**
   * Works like readProperty, except that the success callback carries no value.
   */
  public int writeProperty(PropertyInfo propertyInfo, WritePropertyCompletionHandler handler){

    int ret;

    if(!super.isBound()){
      ret = 2001;
    } else {

      if(propertyInfo == null){
        ret = 1;
      } else {
        try {
          ret = serviceInstance.writeProperty(
              propertyInfo,
              new IGenericCompletionHandler.Stub() {
                @Override
                public void onSucceed() throws RemoteException {
                  handler.onSucceed();
                }

                @Override
                public void onFailed(int errCode, String description) throws RemoteException {
                  handler.onFailed(errCode, description);
                }
              }
          );
        } catch (RemoteException e) {
          e.printStackTrace();
          ret = 2;
        }
      }
    }
    return ret;
  }

  /**
   * Subscribes to changes of one property. handler reports whether the subscription succeeded, and
   * listener then receives each changed Property. A null listener still subscribes but drops the
   * updates; handler must be non-null.
   */
  public int addPropertyChangedListener(PropertyInfo info, final CompletionHandler handler, final PropertyChangedListener listener){

    int ret;

    if(!super.isBound()){
      ret = 2001;
    } else {

      if(info == null){
        ret = 1;
      } else {
        try {
          ret = serviceInstance.addPropertyChangedListener(
              info,
              new IGenericCompletionHandler.Stub() {

                @Override
                public void onSucceed() throws RemoteException {
                  handler.onSucceed();
                }

                @Override
                public void onFailed(int errCode, String description) throws RemoteException {
                  handler.onFailed(errCode, description);
                }
              },
              new IPropertyChangedListener.Stub() {

                @Override
                public void onPropertyChanged(Property property) throws RemoteException {
                  if(listener != null) {
                    listener.onPropertyChanged(property);
                  }
                }
              });
        } catch (RemoteException e) {
          e.printStackTrace();
          ret = 2;
        }
      }
    }
    return ret;
  }

  /**
   * No listener is passed here, so the subscription to remove is identified by info alone.
   */
  public int removePropertyChangedListener(PropertyInfo info, final CompletionHandler handler){

    int ret;

    if(!super.isBound()){
      ret = 2001;
    } else {

      if(info == null){
        ret = 1;
      } else {
        try {
          ret = serviceInstance.removePropertyChangedListener(
              info,
              new IGenericCompletionHandler.Stub() {

                @Override
                public void onSucceed() throws RemoteException {
                  handler.onSucceed();
                }

                @Override
                public void onFailed(int errCode, String description) throws RemoteException {
                  handler.onFailed(errCode, description);
                }
              }
          );
        } catch (RemoteException e) {
          e.printStackTrace();
          ret = 2;
        }
      }
    }
    return ret;
  }
}
