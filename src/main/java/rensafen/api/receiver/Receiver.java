/*
 * Binds to a receiver service inside this app's own package through the Binding base, then
 * forwards start and stop to it. onServiceConnected and onServiceDisconnected keep the service
 * proxy matched to the connection state. Both calls return 2001 while the base reports the service
 * as not bound.
 */
package rensafen.api.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import rensafen.api.common.Binding;

public class Receiver extends Binding {

  private static final String TAG = "FileServer";

  private static String SVC_NAME = IReceiverService.class.getName();

  private IReceiverService serviceInstance;

  public Receiver(Context context) {
    super(context);
  }

  public synchronized boolean bind() {
    return super.bind(this.getContext().getPackageName(), SVC_NAME);
  }

  protected void onServiceConnected(ComponentName name, IBinder service) {
    serviceInstance = IReceiverService.Stub.asInterface(service);
  }

  protected void onServiceDisconnected(ComponentName name) {
    serviceInstance = null;
  }

  public int start(){
    int ret;
    if(!super.isBound()){
      ret = 2001;
    } else {
      try {
        // Remote failures come back as an unchecked RuntimeException, not as an error code.
        ret = serviceInstance.start();
      } catch (RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return ret;
  }

  public int stop(){
    int ret;
    if(!super.isBound()){
      ret = 2001;
    } else {
      try {
        ret = serviceInstance.stop();
      } catch (RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return ret;
  }
}
