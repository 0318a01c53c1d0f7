/*
 * Wraps a lazily created HttpFileServer that serves local files, and relays its sending progress
 * to remote IFileListener clients kept in a RemoteCallbackList. start creates and starts the
 * server and makes this object its listener. addFile, removeFile and removeAll need that server to
 * exist and otherwise return null or 3. The started flag is static, so every proxy instance in the
 * process shares it.
 */
package rensafen.service.transmitter.fileserver;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import rensafen.api.transmitter.IFileListener;

import miui.httpserver.HttpFileServer;
import miui.httpserver.HttpFileServerFactory;

public class HttpFileServerProxy implements HttpFileServer.FileListener {

    private static final String TAG = HttpFileServerProxy.class.getSimpleName();
    private RemoteCallbackList<IFileListener> listeners = new RemoteCallbackList<IFileListener>();
    private HttpFileServer server;
    /**
     * Set only after a successful start and cleared by stop; while true, start returns 0 without
     * touching this instance's server.
     */
    private static boolean sStarted = false;
    private Context context;

    public HttpFileServerProxy (Context context) {

        this.context = context;
    }

    public void registerListener (String callerName, IFileListener listener) {

        if (null != listener) {

            this.listeners.register (listener);
            Log.d(TAG, "registerListener");
        }
    }

    public void unregisterListener (String callerName, IFileListener listener) {

        if (null != listener) {

            this.listeners.unregister (listener);
            Log.d(TAG, "unregisterListener");
        }
    }

    /**
     * Drops every registered listener; the loop walks the broadcast snapshot, so removals during
     * iteration do not shift the indices, and finishBroadcast must always follow beginBroadcast.
     */
    public void unregister () {

        int count = this.listeners.beginBroadcast ();

        for (int i = 0; i < count; i++) {

            try {

                this.listeners.unregister (this.listeners.getBroadcastItem (i));
            } catch (NullPointerException e) {

                e.printStackTrace ();
            }
        }

        this.listeners.finishBroadcast ();
    }

    @Override
    public void onSending(String file, long sendingBytes, long size, String hostIp, int port) {

        // Each listener is called inside its own try, so a dead client's RemoteException skips
        // only that client.
        int count = this.listeners.beginBroadcast ();

        for (int i = 0; i < count; i++) {

            try {

                this.listeners.getBroadcastItem (i).onSent (file, sendingBytes, size, hostIp, port);
            } catch (RemoteException e) {

                e.printStackTrace ();
            } catch (NullPointerException e) {
                e.printStackTrace ();
            }
        }

        this.listeners.finishBroadcast ();
    }

    public int start () {

        int result = 3;

        if (false == sStarted) {

            if (null == this.server) {

                this.server = HttpFileServerFactory.create(this.context);
            }

            // On failure the created server is kept for a later retry, and the result stays 3.
            if (this.server.start()) {

                this.server.setListener(this);

                result = 0;

                sStarted = true;
            }
        } else {

            result = 0;
        }

        return result;
    }

    public int stop () {

        int result = 3;

        // The flag is cleared even when no server exists, in which case 3 is returned; listeners
        // stay registered here, unlike in removeAll.
        sStarted = false;

        if (null != this.server) {

            this.server.removeAll ();

            this.server.setListener(null);
            this.server.stop();

            result = 0;
        }

        return result;
    }

    public String addFile (String name, String fileUri) {

        String url = null;

        if (null != this.server) {

            url =  server.addLocalFile (name, fileUri);
        }

        return url;
    }

    public int removeFile (String fileUri) {

        int result = 3;

        if (null != this.server) {

            result = this.server.removeFile (fileUri);
        }

        return result;
    }

    public int removeAll () throws RemoteException {

        int result = 3;

        if (null != this.server) {

            result = this.server.removeAll();

            this.unregister ();
        }

        return result;
    }
}
