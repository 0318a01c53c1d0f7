/*
 * Checks whether an APK, identified by package name and file MD5, is available from a market
 * server, and downloads files with resume support. apkInMarket first looks in a static set of MD5s
 * already found there. On a miss it calls queryUrlFromMarket, and on a hit it adds the MD5 and
 * rewrites the whole set to the apks_record file, which the constructor reads back. downloadFile
 * appends to its output file and asks the server only for the bytes after the file's current
 * length, reporting progress to a callback that can cancel. init() must run before getInstance()
 * returns non-null.
 */
package com.miui.backup.cloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.miui.backup.BackupUtils;
import com.miui.backup.IBackupRestoreTransport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class CloudMarketHelper {
    private static final String TAG = CloudMarketHelper.class.getSimpleName();
    private static CloudMarketHelper sSelf;

    private Context mContext = null;
    /**
     * The set is static, so it is shared across instances, and it also serves as the lock for
     * reading and writing the record file.
     */
    private static final Set<String> sMarketApksSet = new HashSet<String>();
    private File mRecFile;

    /**
     * The record format is an int version 1, followed by MD5 strings in writeUTF form until end of
     * file. Any other version is ignored, and an error mid-read keeps the entries read before it.
     */
    private void read() {
        synchronized (sMarketApksSet) {
            if (!mRecFile.exists() || mRecFile.isDirectory()) {
                return;
            }

            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(mRecFile, "r");
                int ver = raf.readInt();
                if (ver == 1) {
                    while (raf.getFilePointer() < mRecFile.length()) {
                        String md5 = raf.readUTF();
                        sMarketApksSet.add(md5);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {}
                }
            }
        }
    }

    /**
     * Writes the version and then every MD5 from the start of the file, creating the parent
     * directory first if needed.
     */
    private void write() {
        synchronized (sMarketApksSet) {
            if (!mRecFile.getParentFile().exists()){
                mRecFile.getParentFile().mkdirs();
            }

            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(mRecFile, "rw");
                raf.writeInt(1);
                for (String md5 : sMarketApksSet) {
                    raf.writeUTF(md5);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {}
                }
            }
        }
    }

    private CloudMarketHelper(Context context) {
        mContext = context;
        mRecFile = new File(BackupUtils.getRecordTmpDir(mContext), "apks_record");
        read();
    }

    static CloudMarketHelper getInstance() {
        return sSelf;
    }

    static synchronized CloudMarketHelper init(Context context) {
        if (sSelf == null) {
            sSelf = new CloudMarketHelper(context);
        }
        return sSelf;
    }

    /**
     * Sends the package name and MD5 to /urlandsize using the options from configConnection. It
     * returns host + url from the JSON reply, or null on a network error or a missing field.
     */
    String queryUrlFromMarket(String pkgName, String fileMd5) {
        // The system property "com.miui.backup.market.host" replaces the market's host.
        Connection conn = new Connection(System.getProperty("com.miui.backup.market.host", "http://a0.market.example")
                + "/urlandsize");
        configConnection(conn);
        Connection.Parameter param = conn.new Parameter();
        param.add("packageName", pkgName);
        param.add("md5", fileMd5);

        String url = null;
        if (conn.requestJSON() != Connection.NetworkError.OK) {
            Log.e(TAG, "[queryUrlFromMarket] query packages and sizes failed");
        } else {
            JSONObject data = conn.getResponse();
            url = parseResponse(data);
        }
        
        return url;
    }

    /**
     * Only positive answers are cached, so a miss queries the server on every call. The network
     * query runs outside the lock, and write() can re-enter the lock held here.
     */
    boolean apkInMarket(String pkgName, String fileMd5) {
        synchronized(sMarketApksSet) {
            if (sMarketApksSet.contains(fileMd5)) {
                return true;
            }
        }
        
        String url = queryUrlFromMarket(pkgName, fileMd5);
        boolean found = !TextUtils.isEmpty(url);
        if (found) {
            synchronized (sMarketApksSet) {
                sMarketApksSet.add(fileMd5);
                write();
            }
        }
        return found;
    }

    private void configConnection(Connection conn) {
        conn.setUseGet(true);
        conn.setNeedBaseParameter(true);
        conn.setNeedId(true);
    }

    /**
     * Both "host" and "url" are required; if either is missing, the JSONException yields null.
     */
    private String parseResponse(JSONObject response) {
        String result = null;

        if (response != null) {
            try {
                String host = response.getString("host");
                String url = response.getString("url");
                result = host + url;
            } catch (JSONException e) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Makes up to three attempts, and only IOException (NetTimeout) is retried. The Range header
     * asks for bytes from the current file length; for example, with 1048576 bytes on disk it
     * sends "bytes=1048576-". total starts at that size, so the callback sees absolute progress.
     */
    Result downloadFile(String urlString, File outPutFile, 
            IBackupRestoreTransport.IBackupRestoreCallback progressCallBack) {
        InputStream input = null;
        OutputStream output;
        Result result = Result.Error;
        try {
            // The output is opened once in append mode and shared by all attempts, so each retry
            // resumes after the bytes already written.
            output = new FileOutputStream(outPutFile, true);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return result;
        }

        int retryCnt = 0;
        while (retryCnt++ < 3) {
            try {
                URL url = new URL(urlString);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("RANGE", "bytes=" 
                        + Long.toString(outPutFile.length())
                        + "-");
                connection.connect();

                connection.getContentLength();

                input = new BufferedInputStream(connection.getInputStream());

                byte data[] = new byte[8192];
                long total = outPutFile.length();
                int count;
                // Set before reading, so a stream that ends normally returns OK.
                result = Result.OK;
                while ((count = input.read(data)) >= 0) {
                    total += count;
                    try {
                        output.write(data, 0, count);
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = Result.Error;
                    }

                    // A false return from the callback ends the download as Cancel, without
                    // retrying.
                    if (!progressCallBack.OnTransData(total)) {
                        result = Result.Cancel;
                        break;
                    }
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                result = Result.NetTimeout;
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = Result.Error;
            } catch (Exception e2) {
                e2.printStackTrace();
                result = Result.Error;
            } finally {
                if(input != null) {
                    try {
                        input.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            // After three NetTimeout results in a row, NetTimeout is returned.
            if (result == Result.NetTimeout) {
                continue;
            } else {
                break;
            }
        }

        // The output is flushed and closed only once, after the last attempt.
        if (output != null) {
            try {
                output.flush();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                output.close();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }

        return result;
    }

    public enum Result {
        OK, Error, Cancel, NetTimeout;
    }
}
