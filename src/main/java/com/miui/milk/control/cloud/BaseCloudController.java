/*
 * Base for controllers that read and save data against the cloud sync service over HttpTransport.
 * The constructor prepares the content resolver, transport, device ID and subscriber ID, which
 * prepareTransportParams later puts into a parameter map with the account token. tryPing checks
 * reachability at most once per five-minute window shared by all instances. Ping failures are
 * reported to the caller's AsyncTaskCallback and then rethrown. Subclasses supply size
 * calculation, reading, batched saving and clearing of prepared data.
 */
package com.miui.milk.control.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.miui.milk.control.callback.AsyncTaskCallback;
import com.miui.milk.transport.HttpTransport;
import com.miui.milk.util.AccountUtil;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public abstract class BaseCloudController
{
  /**
   * Because this is static, the ping window is shared across all controllers in the process;
   * 300000 ms is five minutes.
   */
  public static long sLastPingTime = 0L;
  static long PING_RESULT_EXPIRE_TIMEOUT = 300000L;

  private SharedPreferences mSharedPref = null;
  protected Context mContext;
  protected ContentResolver mResolver;
  protected String mDeviceId = null;

  protected String mIMSI = null;

  protected HttpTransport mTransport = null;

  protected boolean mCanceled = false;
  protected final int mBatchSize = 250;

  public BaseCloudController(Context context)
  {
    this.mContext = context;
    this.mResolver = this.mContext.getContentResolver();
    this.mTransport = new HttpTransport(this.mContext);
    initDeviceId();
    this.mSharedPref = this.mContext.getSharedPreferences("SyncPref", 0);
  }

  public HttpTransport getHttpTransport()
  {
    return this.mTransport;
  }

  protected void initDeviceId()
  {
    // "phone" is Context.TELEPHONY_SERVICE. Both IDs are read once here and reused for every
    // parameter map.
    TelephonyManager localTelephonyManager = (TelephonyManager)this.mContext.getSystemService("phone");
    this.mDeviceId = localTelephonyManager.getDeviceId();
    this.mIMSI = localTelephonyManager.getSubscriberId();
  }

  protected void tryPing(AsyncTaskCallback callback)
    throws Exception
  {
    // The window is checked and stamped before the request. A ping at 1,000,000 ms makes a call at
    // 1,200,000 return at once, since 1,000,000 > 900,000. A failed ping also stamps the time, so
    // no retry happens inside the window.
    long curTime = System.currentTimeMillis();
    // a recent ping result is still valid
    if (sLastPingTime > curTime - PING_RESULT_EXPIRE_TIMEOUT)
      return;
    sLastPingTime = curTime;
    HttpResponse localHttpResponse = null;
    try
    {
      localHttpResponse = this.mTransport.sendRequest(getSyncPingUrl(), null, null);
      // A null response passes without error. Any non-2xx status has its body consumed and is
      // turned into an exception.
      if (localHttpResponse != null)
      {
        int statusCode = localHttpResponse.getStatusLine().getStatusCode();
        EntityUtils.consumeQuietly(localHttpResponse.getEntity());
        if ((statusCode < 200) || (statusCode >= 300))
          throw new Exception("Http Error: " + statusCode);
      }
    }
    catch (Exception localException)
    {
      Log.e("BaseCloudController", "ping failed ", localException);
      // The caller is told of the failure through the callback before the same exception is
      // rethrown.
      makeExceptionCallback(callback, localHttpResponse);
      throw localException;
    }
  }

  protected void makeExceptionCallback(AsyncTaskCallback callback, HttpResponse response)
  {
    // Without a response the code sent is "2101"; otherwise it is the HTTP status, so a 404
    // becomes {"EXCEPTION", "404"}.
    if (response == null)
    {
      callback.run(new String[] { "EXCEPTION", "2101" });
    }
    else
    {
      int statusCode = response.getStatusLine().getStatusCode();
      callback.run(new String[] { "EXCEPTION", String.valueOf(statusCode) });
    }
  }

  protected HashMap<String, String> prepareTransportParams()
  {
    // The token is read from the current account on each call, while the device and subscriber IDs
    // come from construction.
    AccountUtil.AccountInfo localAccountInfo = AccountUtil.getAccountInfo(this.mContext);
    HashMap<String, String> localHashMap = new HashMap<String, String>();
    localHashMap.put("M_IMEIMEID", this.mDeviceId);
    localHashMap.put("M_IMSI", this.mIMSI);
    localHashMap.put("M_SECRETKIND", "AuthedId");
    localHashMap.put("M_SECRET", localAccountInfo.token);
    return localHashMap;
  }

  public abstract int calculateSyncSize();

  /**
   * This is protected so subclasses can report a different version; the base version is "1".
   */
  protected String getSyncVersion()
  {
    return "1";
  }

  public abstract void read(AsyncTaskCallback callback, SharedPreferences prefs);

  public abstract void saveInBatchMode(AsyncTaskCallback callback, SharedPreferences prefs);

  protected void checkResponseStatus(HttpResponse response)
    throws Exception
  {
    // A null response and any status outside 200–299 both throw. Only a 2xx response returns, with
    // its body left for the caller to read.
    if (response == null)
      throw new Exception("Http response is null ");
    int statusCode = response.getStatusLine().getStatusCode();
    if ((statusCode >= 200) && (statusCode < 300))
      return;
    // Reading the refused answer hands its connection back to the shared client's pool.
    EntityUtils.consumeQuietly(response.getEntity());
    throw new Exception("Http Error: " + statusCode);
  }

  protected String getSyncSaveUrl()
  {
    return HttpTransport.getSyncSaveUrl();
  }

  protected String getSyncReadUrl()
  {
    return HttpTransport.getSyncReadUrl();
  }

  protected String getSyncFindlostUrl()
  {
    return HttpTransport.getSyncFindlostUrl();
  }

  protected String getSyncPingUrl()
  {
    return HttpTransport.getSyncPingUrl();
  }

  public abstract void clearPrepared();
}
