/*
 * Process-wide singleton that holds one static Receiver. initialize must run before open or close,
 * because both dereference the receiver directly. open and close turn the bind and unbind results
 * into 0 on success or 2001 on failure.
 */
package rensafen.api.receiver;

import android.content.Context;
import android.util.Log;

public class ReceiverManager {

  private static String TAG = "ReceiverManager";

  private static Receiver receiver;

  private static ReceiverManager instance = null;

  private static Object classLock = ReceiverManager.class;

  public static ReceiverManager getInstance() {
    synchronized (classLock) {
      if (instance == null) {
        instance = new ReceiverManager();
      }
      return instance;
    }
  }

  private ReceiverManager(){

  }


  /**
   * Replaces the static receiver, so every later getReceiver call returns the newest one.
   */
  public void initialize(Context context) {
    receiver = new Receiver(context);
  }

  public int open() {
    int ret = 2001;
    if (!receiver.bind()) {
      Log.w(TAG, "receiver bind failed");
    } else {
      ret = 0;
    }
    return ret;
  }

  public int close() {
    int ret = 2001;
    if (!receiver.unbind()) {
      Log.w(TAG, "fileServer unbind failed");
    } else {
      ret = 0;
    }
    return ret;
  }

  public static Receiver getReceiver() {
    synchronized (classLock) {
      return receiver;
    }
  }

}
