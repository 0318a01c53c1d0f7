/*
 * Client for a bound file-serving service: it starts and stops serving, registers transfer
 * listeners, and manages the set of files offered. Each call checks the Binding base's bound state
 * first and returns 2001 when not bound, except addFile, which returns null. A RemoteException is
 * rethrown as an unchecked RuntimeException.
 */
package rensafen.api.transmitter;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.UUID;

import rensafen.api.common.Binding;

public class FileServer extends Binding {

  private static final String TAG = "FileServer";

  private static String SVC_NAME = IFileServerService.class.getName();

  private IFileServerService serviceInstance;

  /**
   * Gives a plain Java shape for send progress. registerListener, however, takes an
   * IFileListener.Stub, so callers pass a binder stub directly.
   */
  public interface FileListener {

    void onSent(
        String uri,
        long sentSize,
        long totalSize,
        String receiverId,
        int errCode
    );
  }

  public FileServer(Context context) {
    super(context);
  }

  public synchronized boolean bind() {
    return super.bind(this.getContext().getPackageName(), SVC_NAME);
  }

  protected void onServiceConnected(ComponentName name, IBinder service) {
    serviceInstance = IFileServerService.Stub.asInterface(service);
  }

  protected void onServiceDisconnected(ComponentName name) {
    serviceInstance = null;
  }

  public int registerListener(IFileListener.Stub listener){
    int ret;
    if(!super.isBound()){
      ret = 2001;
    } else {
      try {
        ret = serviceInstance.registerListener(listener);
      } catch (RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return ret;
  }

  public int unregisterListener(IFileListener.Stub listener){
    int ret;
    if(!super.isBound()){
      ret = 2001;
    } else {
      try {
        ret = serviceInstance.unregisterListener(listener);
      } catch (RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return ret;
  }

  public int start(){
    int ret;
    if(!super.isBound()){
      ret = 2001;
    } else {
      try {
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

  /**
   * Generates a new random UUID on every call and sends it with the uri, so the same uri gets a
   * different id each time. The value handed back is whatever the service returns, not necessarily
   * that UUID.
   */
  public String addFile(String uri){
    Log.d(TAG, "addFile: " + uri);
    String fileId;
    if(!super.isBound()){
      fileId = null;
    } else {
      try {
        fileId = serviceInstance.addFile(UUID.randomUUID().toString(), uri);
      } catch (RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return fileId;
  }

  /**
   * Removes by uri, not by the id that addFile returned.
   */
  public int removeFile(String uri){
    int ret;
    if(!super.isBound()){
      ret = 2001;
    } else {
      try {
        ret = serviceInstance.removeFile(uri);
      } catch (RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return ret;
  }

  public int removeAll(){
    int ret;
    if(!super.isBound()){
      ret = 2001;
    } else {
      try {
        ret = serviceInstance.removeAll();
      } catch (RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    return ret;
  }


}
