/*
 * Keeps the two sender-side service clients in static fields behind a lazily created singleton.
 * initialize builds fresh clients from a Context. open binds the manipulator and then the file
 * server, and close unbinds both. The static getters return null until initialize has run.
 */
package rensafen.api.transmitter;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide holder of the two sender-side clients, the device manipulator and the file server.
 * initialize() must run before open() or close().
 */
public class TransmitterManager {
  private static String TAG = "TransmitterManager";
  private static DeviceManipulator manipulator;
  private static FileServer fileServer;
  private static TransmitterManager instance = null;
  private static Object classLock = TransmitterManager.class;

  public static TransmitterManager getInstance() {
    synchronized (classLock) {
      if (instance == null) {
        instance = new TransmitterManager();
      }
      return instance;
    }
  }

  private TransmitterManager(){
  }

  public void initialize(Context context) {
    manipulator = new DeviceManipulator(context);
    fileServer = new FileServer(context);
  }

  /**
   * Returns 0 when both binds are accepted and 2001 otherwise.
   */
  public int open() {
    int ret = 2001;
    if (!manipulator.bind()) {
      Log.w(TAG, "manipulator bind failed");
    } else if (!fileServer.bind()) {
      Log.w(TAG, "fileServer bind failed");
    } else {
      ret = 0;
    }
    return ret;
  }

  public int close() {
    int ret = 0;
    // Both unbinds are always attempted, and either failure makes the result 2001.
    if (!manipulator.unbind()) {
      Log.w(TAG, "manipulator unbind failed");
      ret = 2001;
    }
    if (!fileServer.unbind()) {
      Log.w(TAG, "fileServer unbind failed");
      ret = 2001;
    }
    return ret;
  }

  public static DeviceManipulator getManipulator() {
    synchronized (classLock) {
      return manipulator;
    }
  }

  public static FileServer getFileServer() {
    synchronized (classLock) {
      return fileServer;
    }
  }
}
