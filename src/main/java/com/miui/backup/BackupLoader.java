/*
 * Finds the backup sets that can be restored and hands their descriptors to listeners on the main
 * thread. There are two kinds of load. The older loads (local and router) report through the
 * single listener set with setBackupsLoadListener. The newer loads (local, USB and NAS) take a
 * listener on each call and run a shared DescriptorListLoader scan. Each kind of load keeps its
 * running task in a field. That field is set when the load starts and cleared in the task's
 * onPostExecute, so a second request can tell that a load is already running. A NAS load first
 * downloads the descriptors from the NAS into a local folder, and the same folder scan then reads
 * them.
 */
package com.miui.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.NASVFileOperationUtils;
import com.miui.backup.nas.NASBackupUtils;
import com.miui.backup.storage.StorageHelper;
import com.xiaomi.dist.file.client.common.IFileOperationProgressListener;
import com.xiaomi.dist.file.client.kit.manager.VFile;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BackupLoader {

    private static final String TAG = "Backup:BackupLoader";
    /**
     * Kept as given; getInstance passes the application context.
     */
    private Context mContext;
    /**
     * Used by the router load to mount the SMB share before its folder is read.
     */
    private SmbMountManager mSmbMountManager;

    /**
     * common local backup descriptor load task
     */
    private LocalBackupsLoader mLocalBackupsLoader;
    /**
     * common router backup descriptor load task
     */
    private RouterBackupsLoader mRouterBackupsLoader;

    /**
     * Only one listener is held; a later call replaces the earlier one, and null turns reporting
     * off.
     */
    private OnBackupsLoadListener mOnBackupsLoadListener;

    /**
     * getInstance keeps one shared loader. The public constructor can still make separate
     * instances, and each of those has its own running-load fields.
     */
    private static BackupLoader sInstance;
    /**
     * Loads started through the listener forms of loadLocalBackups, loadUsbBackups and
     * loadNasBackups; at most one of each kind runs at a time.
     */
    private DescriptorListLoader mLocalListLoader;
    private DescriptorListLoader mUsbListLoader;
    private DescriptorListLoader mNasListLoader;

    /**
     * The loader shared by the screens, bound to the application context.
     */
    public static synchronized BackupLoader getInstance(Context context) {
        // The method is synchronized, so two threads calling it at the same time cannot both see
        // null and build two loaders.
        if (sInstance == null) {
            // The singleton keeps the application context rather than the caller's context.
            sInstance = new BackupLoader(context.getApplicationContext());
        }
        return sInstance;
    }


    public BackupLoader(Context context){
        mContext = context;
        mSmbMountManager = SmbMountManager.getInstance(mContext.getApplicationContext());
    }

    public void setBackupsLoadListener(OnBackupsLoadListener loadListener){
        mOnBackupsLoadListener = loadListener;
    }


    /**
     * @param forceReload cancel a running load and start a new one when it finishes
     */
    public void loadLocalBackups(boolean forceReload){
        // A null field means no local load is running. Without forceReload, a request made while a
        // load runs is dropped, and the listener gets that load's result.
        if(mLocalBackupsLoader == null){
            mLocalBackupsLoader = new LocalBackupsLoader();
            mLocalBackupsLoader.execute();
        }else if(forceReload){
            //if loaded class already instance, execute reload
            mLocalBackupsLoader.mIsCanceled = true;
            // The running task stops its scan at the next folder check. onLocalBackupsLoaded then
            // drops its result and starts a new task because of mNeedReload.
            mLocalBackupsLoader.mNeedReload = true;
        }
    }

    public void loadRouterBackups(boolean forceReload){
        if(mRouterBackupsLoader == null){
            mRouterBackupsLoader = new RouterBackupsLoader();
            mRouterBackupsLoader.execute();
        }else if(forceReload){
            //a load is already running, cancel it and reload afterwards
            mRouterBackupsLoader.mIsCanceled = true;
            mRouterBackupsLoader.mNeedReload = true;
        }
    }

    private void onLocalBackupsLoaded(ArrayList<BackupDescriptor> descriptors){
        // mLocalBackupsLoader still points at the task that just finished, because it is only
        // replaced here. Its flags therefore decide both whether the result is delivered and what
        // happens next.
        if(!mLocalBackupsLoader.mIsCanceled && mOnBackupsLoadListener != null){
            mOnBackupsLoadListener.onLocalBackupsLoaded(descriptors);
        }
        // A reload starts the new task before this method returns. mLocalBackupsLoader stays
        // non-null, so requests made meanwhile are still seen as a running load.
        if(mLocalBackupsLoader.mNeedReload){
            mLocalBackupsLoader = new LocalBackupsLoader();
            mLocalBackupsLoader.execute();
        }else{
            mLocalBackupsLoader = null;
        }
    }

    private void onRouterBackupsLoaded(ArrayList<BackupDescriptor> descriptors){
        // The same hand-over as onLocalBackupsLoaded: a canceled result is dropped, and a pending
        // reload starts a new task.
        if(!mRouterBackupsLoader.mIsCanceled && mOnBackupsLoadListener != null){
            mOnBackupsLoadListener.onRouterBackupsLoaded(descriptors);
        }
        if(mRouterBackupsLoader.mNeedReload){
            mRouterBackupsLoader = new RouterBackupsLoader();
            mRouterBackupsLoader.execute();
        }else{
            mRouterBackupsLoader = null;
        }
    }

    public interface OnBackupsLoadListener{
        /**
         * local backups are loaded in background, execute in main thread
         * @param backupsInSd
         */
        public void onLocalBackupsLoaded(ArrayList<BackupDescriptor> backupsInSd);

        public void onRouterBackupsLoaded(ArrayList<BackupDescriptor> backupsInSd);
    }

    /**
     * The flags are written on the main thread by loadLocalBackups and read by doInBackground
     * between folders.
     */
    private class LocalBackupsLoader extends AsyncTask<Void,Void,ArrayList<BackupDescriptor>>{
        private boolean mIsCanceled = false;
        private boolean mNeedReload = false;

        @Override
        protected ArrayList<BackupDescriptor> doInBackground(Void... voids) {
            ArrayList<BackupDescriptor> descriptors = new ArrayList<BackupDescriptor>();
            // Roots come in the order of getBackupPathList, so backups on the secondary storage
            // come before those on the primary storage.
            ArrayList<String> backupRoots = Customization.getBackupPathList(mContext);
            for(String rootpath: backupRoots){
                if(mIsCanceled)break;
                File root = new File(rootpath);

                if(root.isDirectory()){
                    // listFiles gives null when a root cannot be read; that root is skipped and
                    // the next one is scanned.
                    File[] files = root.listFiles();
                    if(files == null){
                        //just continue the load a sd card
                        continue;
                    }

                    for(File file: files){
                        if(mIsCanceled)break;
                        BackupDescriptor descriptor = null;
                        try{
                            // Each entry is resolved on its own. An entry that throws is logged
                            // and skipped, so one broken backup folder does not stop the rest of
                            // the list.
                            descriptor = BackupDescriptor.resolvBackupDescriptorInDir(file);
                        }catch (Exception e){
                            Log.e(TAG,"descriptor resolve error",e);
                        }
                        if(descriptor != null){
                            descriptors.add(descriptor);
                        }
                    }
                }
            }

            return descriptors;
        }

        @Override
        protected void onPostExecute(ArrayList<BackupDescriptor> descriptors) {
            onLocalBackupsLoaded(descriptors);
        }
    }

    private class RouterBackupsLoader extends AsyncTask<Void,Void,ArrayList<BackupDescriptor>>{
        private boolean mIsCanceled = false;
        private boolean mNeedReload = false;
        @Override
        protected ArrayList<BackupDescriptor> doInBackground(Void... voids) {
            ArrayList<BackupDescriptor> descriptors = new ArrayList<BackupDescriptor>();
            // The share is mounted only when it is not mounted already. If the mount fails, an
            // empty list is returned and still reaches onRouterBackupsLoaded.
            if(!mSmbMountManager.isSmbMounted()){
                if(!mSmbMountManager.mountSmb()){
                    return descriptors;
                }
            }

            // The folder read is the SMB root joined with the backup base path
            // (Customization.getSmbBackupRootPath).
            File dir = new File(Customization.getSmbBackupRootPath(mContext));
            if(dir.isDirectory()){
                //show the contain files
                File[] files = dir.listFiles();
                if(files == null){
                    return descriptors;
                }
                for(File file: files){
                    if(mIsCanceled)break;
                    BackupDescriptor descriptor = null;
                    try{
                        descriptor = BackupDescriptor.resolvBackupDescriptorInDir(file);
                    } catch (Exception e) {
                        Log.e(TAG,"descriptor resolve error",e);
                    }
                    if(descriptor != null){
                        descriptors.add(descriptor);
                    }
                }
            }
            return descriptors;
        }

        @Override
        protected void onPostExecute(ArrayList<BackupDescriptor> descriptors) {
            onRouterBackupsLoaded(descriptors);
        }
    }

    /**
     * Each listener type belongs to one loader field, and each receives only the descriptors of
     * its own kind of storage.
     */
    public interface OnLocalBackupLoadedListener {
        void onLocalBackupLoaded(ArrayList<BackupDescriptor> descriptors);
    }

    public interface OnUsbBackupLoadedListener {
        void onUsbBackupLoaded(ArrayList<BackupDescriptor> descriptors);
    }

    public interface onNasBackupLoadedListener {
        void onNasBackupLoaded(ArrayList<BackupDescriptor> descriptors);
    }

    /**
     * Scans the local backup roots and hands the descriptors found to the listener on the main
     * thread. With forceReload a running scan is canceled and started again for this listener.
     */
    public void loadLocalBackups(boolean forceReload, final OnLocalBackupLoadedListener listener) {
        // Without forceReload a running load wins and the method returns. The listener passed in
        // this call is then never called; only the first caller's listener gets the result.
        if (mLocalListLoader != null) {
            if (!forceReload) {
                return;
            }
            // The old task is flagged instead of stopped. Its scan ends at the next check, and its
            // onPostExecute neither clears the field (the field now points at the new task) nor
            // calls its listener.
            mLocalListLoader.mIsCanceled = true;
        }
        // The root list is read when the load starts; storage mounted after this point is not
        // scanned by this task.
        mLocalListLoader = new DescriptorListLoader(Customization.getBackupPathList(mContext)) {
            @Override
            protected void onPostExecute(ArrayList<BackupDescriptor> descriptors) {
                // The field is cleared only if it still points at this task, so a newer task
                // started by forceReload keeps its field.
                if (mLocalListLoader == this) {
                    mLocalListLoader = null;
                }
                if (!mIsCanceled && listener != null) {
                    listener.onLocalBackupLoaded(descriptors);
                }
            }
        };
        mLocalListLoader.execute();
    }

    /**
     * Scans the backup folder on the USB storage, if one is mounted.
     */
    public void loadUsbBackups(boolean forceReload, final OnUsbBackupLoadedListener listener) {
        if (mUsbListLoader != null) {
            if (!forceReload) {
                return;
            }
            mUsbListLoader.mIsCanceled = true;
        }
        ArrayList<String> roots = new ArrayList<String>();
        StorageHelper helper = StorageHelper.getInstance();
        helper.updateCurrentUsbStorage();
        // When no USB volume is mounted, or it has no backup root, the root list stays empty. The
        // task then returns an empty list, and the listener still gets it.
        if (helper.isUsbVolumeMounted() && helper.getUsbBackupRootPath() != null) {
            roots.add(helper.getUsbBackupRootPath());
        }
        mUsbListLoader = new DescriptorListLoader(roots) {
            @Override
            protected void onPostExecute(ArrayList<BackupDescriptor> descriptors) {
                if (mUsbListLoader == this) {
                    mUsbListLoader = null;
                }
                if (!mIsCanceled && listener != null) {
                    listener.onUsbBackupLoaded(descriptors);
                }
            }
        };
        mUsbListLoader.execute();
    }

    /**
     * Scans the local copy of the connected NAS device's backups (the NAS temp folder of that
     * device).
     */
    public void loadNasBackups(boolean forceReload, final onNasBackupLoadedListener listener) {
        if (mNasListLoader != null) {
            if (!forceReload) {
                return;
            }
            mNasListLoader.mIsCanceled = true;
        }
        ArrayList<String> roots = new ArrayList<String>();
        // Without a connected device id there is no root, and the load reports an empty list.
        String deviceId = DistFileClientService.getInstance().mDeviceId;
        if (deviceId != null) {
            // Each NAS device gets its own local folder, NAS_BACKUP_LOCAL_TEMP_PATH/<deviceId>, so
            // backups of different devices are kept apart.
            roots.add(NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator + deviceId);
        }
        mNasListLoader = new DescriptorListLoader(roots) {
            @Override
            protected ArrayList<BackupDescriptor> doInBackground(Void... voids) {
                for (String root : roots) {
                    fetchNasDescriptors(root);
                }
                return super.doInBackground(voids);
            }

            @Override
            protected void onPostExecute(ArrayList<BackupDescriptor> descriptors) {
                if (mNasListLoader == this) {
                    mNasListLoader = null;
                }
                if (!mIsCanceled && listener != null) {
                    listener.onNasBackupLoaded(descriptors);
                }
            }
        };
        mNasListLoader.execute();
    }

    /**
     * Copies the descriptor of each finished backup on the connected NAS (the folders of
     * .AllBackup that hold the end file) into the device's local folder, where the scan reads it.
     */
    private static void fetchNasDescriptors(String localRoot) {
        DistFileClientService service = DistFileClientService.getInstance();
        // Without a file client or device info nothing is downloaded. The scan then reads only the
        // descriptors already stored in the local folder from earlier loads.
        if (service.mDistFileClient == null || service.mDeviceInfo == null) {
            return;
        }
        VFile backups = service.mDistFileClient.getVFile(service.mDeviceInfo.getAbsolutePath()
                + File.separator + NASBackupUtils.NAS_BACKUP_DEST_PATH);
        for (VFile backup : NASVFileOperationUtils.list(backups, 1)) {
            VFile descriptor = null;
            boolean finished = false;
            for (VFile file : NASVFileOperationUtils.list(backup, 1)) {
                // A backup counts as finished if any child is the end file. If several children
                // carry the descriptor name, the last one listed is kept.
                finished |= NASBackupUtils.END_FILE.equals(file.getDisplayName());
                if (NASBackupUtils.DESCRIPTOR_XML.equals(file.getDisplayName())) {
                    descriptor = file;
                }
            }
            // Unfinished backups and backups without a descriptor are left out. Their descriptors
            // are not downloaded, so the scan cannot list them.
            if (!finished || descriptor == null) {
                continue;
            }
            // The file goes to <localRoot>/<backup folder name>/<descriptor name>. Each backup
            // gets its own subfolder, which is the layout the scan expects: it resolves one
            // descriptor per subfolder of the root.
            File local = new File(localRoot, backup.getDisplayName() + File.separator + NASBackupUtils.DESCRIPTOR_XML);
            local.getParentFile().mkdirs();
            // The background thread waits until onFinish counts down, whatever the result code, or
            // until the timeout runs out. A download that times out is not waited for, and the
            // loop moves on to the next backup.
            final CountDownLatch done = new CountDownLatch(1);
            service.mDistFileClient.download(local.getPath(), descriptor, 0, new IFileOperationProgressListener.Stub() {
                public void onStart(String id) {
                }

                public void onProgress(String id, long progress, long total) {
                }

                public void onFinish(String id, int code, String message) {
                    done.countDown();
                }
            });
            try {
                done.await(NASVFileOperationUtils.NAS_FILE_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "descriptor download interrupted", e);
                // An interrupt, for example from cancel(true) in cancelBackupLoaderTask, ends the
                // downloads for all remaining backups. The scan still runs afterwards on whatever
                // was already downloaded.
                return;
            }
        }
    }

    /**
     * Cancels the running NAS load; its result is dropped.
     */
    public void cancelBackupLoaderTask() {
        if (mNasListLoader != null) {
            mNasListLoader.mIsCanceled = true;
            // cancel(true) interrupts a thread that is waiting on a download. An AsyncTask
            // canceled this way calls onCancelled instead of onPostExecute, so the listener is not
            // called.
            mNasListLoader.cancel(true);
            mNasListLoader = null;
        }
    }

    public void clearNasBackupLoader() {
        cancelBackupLoaderTask();
        // cancelBackupLoaderTask has already cleared the field when a load was running, so this
        // line only repeats that.
        mNasListLoader = null;
    }

    /**
     * Reads the backup descriptor of every folder under the given roots.
     */
    private abstract static class DescriptorListLoader extends AsyncTask<Void, Void, ArrayList<BackupDescriptor>> {
        /**
         * volatile because the flag is set on the main thread and read by the scan on the
         * background thread.
         */
        protected volatile boolean mIsCanceled = false;
        private final ArrayList<String> mRoots;

        DescriptorListLoader(ArrayList<String> roots) {
            mRoots = roots;
        }

        @Override
        protected ArrayList<BackupDescriptor> doInBackground(Void... voids) {
            ArrayList<BackupDescriptor> descriptors = new ArrayList<BackupDescriptor>();
            for (String rootPath : mRoots) {
                if (mIsCanceled) break;
                // A root that is missing or is not a folder gives null from listFiles and is
                // skipped.
                File[] files = new File(rootPath).listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (mIsCanceled) break;
                    try {
                        // Each entry is resolved on its own. An entry that throws is logged and
                        // skipped, and a null result (no descriptor) is left out.
                        BackupDescriptor descriptor = BackupDescriptor.resolvBackupDescriptorInDir(file);
                        if (descriptor != null) {
                            descriptors.add(descriptor);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "descriptor resolve error", e);
                    }
                }
            }
            return descriptors;
        }
    }
}
