/*
 * Keeps a set of Listener objects and fans each cloud-app, icon, metadata, state and sync event
 * out to every one of them, calling them synchronously on the caller's thread. Registration,
 * removal, each dispatch and dump all hold the same static sLock, so dispatches from different
 * threads do not interleave with each other or with set changes. Because the set is a HashSet,
 * adding an equal listener twice keeps one entry and callback order is unspecified. init must run
 * once before getInstance returns non-null.
 */
package com.miui.backup.cloud;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

class ListenHandler {
    private static final String TAG = ListenHandler.class.getSimpleName();
    
    private static ListenHandler sSelf;
    
    /**
     * Held for a dispatch's whole loop, so a slow listener delays every other event, registration
     * and dump.
     */
    private static Object sLock = new Object();
    
    public Set<Listener> mListerners = new HashSet<Listener>();
    
    static synchronized ListenHandler getInstance(){
        return sSelf;
    }
    
    static synchronized ListenHandler init(){
        if (sSelf == null) {
            // Only the first call creates the instance; later calls return the same one.
            sSelf = new ListenHandler();
        }
        return sSelf;
    }

    private ListenHandler(){}
    
    void addListener(Listener listener){
        synchronized(sLock) {
            // Returns without change when an equal listener is already present.
            mListerners.add(listener);
        }
    }
    
    void removeListener(Listener listener){
        synchronized(sLock) {
            mListerners.remove(listener);
        }
    }
    
    void onCloudAppUpdate(CloudAppInfo cloudAppInfo){
        synchronized(sLock) {
            for(Listener listener : mListerners){
                listener.onCloudAppUpdate(cloudAppInfo);
            }
        }
    }
    
    void onCloudAppRemove(CloudAppInfo cloudAppInfo){
        synchronized(sLock) {
            for(Listener listener : mListerners){
                listener.onCloudAppRemove(cloudAppInfo);
            }
        }
    }
    
    void onCloudAppGroupUpdate(CloudAppGroupInfo cloudAppGroupInfo){
        synchronized(sLock) {
            for(Listener listener : mListerners){
                listener.onCloudAppGroupUpdate(cloudAppGroupInfo);
            }
        }
    }
    
    void onCloudAppGroupRemove(String pkgName){
        synchronized(sLock) {
            for(Listener listener : mListerners){
                listener.onCloudAppGroupRemove(pkgName);
            }
        }
    }
    
    void onStateChange(StateInfo stateInfo){
        synchronized(sLock) {
            for(Listener listener : mListerners){
                listener.onStateChange(stateInfo);
            }
        }
    }

    void onIconUpdate(IconInfo iconInfo){
        synchronized(sLock) {
            for(Listener listener : mListerners){
                listener.onIconUpdate(iconInfo);
            }
        }
    }
    
    void onMetadateUpdate(Metadata metadata){
        synchronized(sLock) {
            for(Listener listener : mListerners){
                // The event is delivered through each listener's onMetadataUpdate.
                listener.onMetadataUpdate(metadata);
            }
        }
    }
    
    void onSyncing(){
        synchronized(sLock) {
            for(Listener listener : mListerners){
                listener.onSyncing();
            }
        }
    }
    
    void onSyncDone(){
        synchronized(sLock) {
            for(Listener listener : mListerners){
                listener.onSyncDone();
            }
        }
    }
    
    public void dump(PrintWriter pw) {
        // Writes a header, the listener count and one line per listener using its toString, all
        // under the lock so the set cannot change mid-dump.
        synchronized(sLock) {
            pw.println();
            pw.println("================================================");
            pw.println("ListenHandler state:");
            pw.println("================================================");
            pw.println("size: " + mListerners.size());
            for(Listener listen : mListerners) {
                pw.println("    " + listen.toString());
            }
        }
    }
    
}
