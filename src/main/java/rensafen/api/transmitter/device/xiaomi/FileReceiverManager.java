/*
 * Keeps one process-wide registry of FileReceiver objects keyed by device id, created on first use
 * through getInstance. Receivers are put in under the id their own getDeviceId reports and removed
 * by that id. Lookup methods scan the same map for a receiver whose inner connection status is
 * connected or waiting. The map is the only shared state, and the add, get and remove methods lock
 * on the manager instance.
 */
package rensafen.api.transmitter.device.xiaomi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FileReceiverManager{
    /**
     * Holds at most one receiver per device id, because adding a receiver with an id already
     * present replaces the earlier one.
     */
    private Map< String, FileReceiver> mDeviceId2FileReceiver = new HashMap< String, FileReceiver> ();
    private static FileReceiverManager sInstance = null;
    private FileReceiverManager(){

    }
    /**
     * The class lock makes sure concurrent first calls construct only a single manager.
     */
    public static FileReceiverManager getInstance(){
        synchronized (FileReceiverManager.class) {
            if(sInstance == null){
                sInstance = new FileReceiverManager();
            }
            return sInstance;
        }
    }
    public synchronized FileReceiver getFileReceiver(String deviceId){
        return mDeviceId2FileReceiver.get(deviceId) ;
    }
    public synchronized void addFileReceiver(FileReceiver fileReceiver){
        mDeviceId2FileReceiver.put( fileReceiver.getDeviceId(), fileReceiver);
    }
    public synchronized void removeFileReceiver(final String deviceId){
        mDeviceId2FileReceiver.remove(deviceId);
    }
    
    /**
     * Returns the first connected receiver the map's iteration order yields, or null if none is
     * connected. With several connected receivers, which one comes back is not fixed.
     */
    public FileReceiver getConnectedDevice() {
        Collection<FileReceiver> values = mDeviceId2FileReceiver.values();
        for (FileReceiver fileReceiver : values) {
            if (fileReceiver.myReceiver.isConnected())
                return fileReceiver;
        }
        return null;
    }
    
    /**
     * Counts only V_WaitConnect as waiting; a receiver in V_InWaitQueue is not returned here.
     */
    public FileReceiver getWaitConnectedDevice() {
        Collection<FileReceiver> values = mDeviceId2FileReceiver.values();
        for (FileReceiver fileReceiver : values) {
            if (fileReceiver.myReceiver.getConnectionStatus() == FileReceiver.Receiver.ConnectionStatus.V_WaitConnect)
                return fileReceiver;
        }
        return null;
    }

    /**
     * Counts both V_WaitConnect and V_InWaitQueue, so the result can exceed what
     * getWaitConnectedDevice implies. For example, one receiver waiting to connect plus two queued
     * gives 3.
     */
    public int getWaitConnectedDeviceCount(){
        int waitDeviceCount = 0;
        Collection<FileReceiver> values = mDeviceId2FileReceiver.values();
        for (FileReceiver fileReceiver : values) {
            if ((fileReceiver.myReceiver.getConnectionStatus() == FileReceiver.Receiver.ConnectionStatus.V_WaitConnect)
                    || (fileReceiver.myReceiver.getConnectionStatus() == FileReceiver.Receiver.ConnectionStatus.V_InWaitQueue)) {
                waitDeviceCount++;
            }
        }
        return waitDeviceCount;
    }
    
    /**
     * Unknown ids are reported as not connected rather than raising an error.
     */
    public boolean isConnectedDevice(String deviceId) {
        FileReceiver fileReceiver = getFileReceiver(deviceId);
        if(fileReceiver != null && fileReceiver.myReceiver.isConnected())
            return true;
        else 
            return false;
    }
    
    /**
     * Copies the receivers into a new list, so adding to or removing from the returned list leaves
     * the registry unchanged.
     */
    public ArrayList<FileReceiver> getFileReceiveList() {
        ArrayList<FileReceiver> fileReceiverList = new ArrayList<FileReceiver>();
        Collection<FileReceiver> values = mDeviceId2FileReceiver.values();
        for (FileReceiver fileReceiver : values) {
            fileReceiverList.add(fileReceiver);
        }
        return fileReceiverList;
    }
    
    public void removeAll(){
        mDeviceId2FileReceiver.clear();
    }
}
