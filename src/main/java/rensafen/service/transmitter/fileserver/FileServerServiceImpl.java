/*
 * Exposes the file server to binder clients by forwarding each remote call unchanged to a shared
 * HttpFileServerProxy. The caller name given at construction is passed along on listener calls.
 * Results from start, stop and the file operations come straight from the proxy, so their codes
 * match it.
 */
package rensafen.service.transmitter.fileserver;

import android.os.RemoteException;

import rensafen.api.transmitter.IFileListener;
import rensafen.api.transmitter.IFileServerService;

public class FileServerServiceImpl extends IFileServerService.Stub {

    private static final String TAG = FileServerServiceImpl.class.getSimpleName();

    private HttpFileServerProxy proxy;
    private String callerName;

    public FileServerServiceImpl (String callerName, HttpFileServerProxy proxy) {

        this.callerName = callerName;
        this.proxy = proxy;
    }

    /**
     * Always returns 0, even when the proxy ignores a null listener.
     */
    @Override
    public int registerListener(IFileListener listener) throws RemoteException {

        proxy.registerListener (callerName, listener);
        return 0;
    }

    @Override
    public int unregisterListener(IFileListener listener) throws RemoteException {

        proxy.unregisterListener (callerName, listener);
        return 0;
    }

    @Override
    public int start() throws RemoteException {

        return proxy.start ();
    }

    @Override
    public int stop() throws RemoteException {

        return proxy.stop ();
    }

    /**
     * Returns null while the proxy has no server, that is before start has ever created one.
     */
    @Override
    public String addFile(String name ,String fileUri) throws RemoteException {

        return proxy.addFile (name, fileUri);
    }

    @Override
    public int removeFile(String fileUri) throws RemoteException {

        return proxy.removeFile (fileUri);
    }

    @Override
    public int removeAll() throws RemoteException {

        return proxy.removeAll ();
    }
}
