package com.miui.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miui.backup.data.BackupDescriptor;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs at most one local and one router load at a time, and hands results to the listener on the
 * main thread through AsyncTask.onPostExecute.
 */
public class BackupLoader {

    private static final String TAG = "Backup:BackupLoader";
    private Context mContext;
    private SmbMountManager mSmbMountManager;

    /**
     * common local backup descriptor load task
     */
    private LocalBackupsLoader mLocalBackupsLoader;
    /**
     * common router backup descriptor load task
     */
    private RouterBackupsLoader mRouterBackupsLoader;

    private OnBackupsLoadListener mOnBackupsLoadListener;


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
        if(mLocalBackupsLoader == null){
            mLocalBackupsLoader = new LocalBackupsLoader();
            mLocalBackupsLoader.execute();
        }else if(forceReload){
            //if loaded class already instance, execute reload
            mLocalBackupsLoader.mIsCanceled = true;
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

    /**
     * Runs on the main thread. Clearing or replacing the task field here is what lets the next
     * loadLocalBackups call start a new task.
     */
    private void onLocalBackupsLoaded(ArrayList<BackupDescriptor> descriptors){
        // A canceled task's partial list is never delivered, so the listener only sees complete
        // scans.
        if(!mLocalBackupsLoader.mIsCanceled && mOnBackupsLoadListener != null){
            mOnBackupsLoadListener.onLocalBackupsLoaded(descriptors);
        }
        if(mLocalBackupsLoader.mNeedReload){
            mLocalBackupsLoader = new LocalBackupsLoader();
            mLocalBackupsLoader.execute();
        }else{
            mLocalBackupsLoader = null;
        }
    }

    private void onRouterBackupsLoaded(ArrayList<BackupDescriptor> descriptors){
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
     * Scans each backup root in the order Customization.getBackupPathList gives, secondary storage
     * first when it is mounted.
     */
    private class LocalBackupsLoader extends AsyncTask<Void,Void,ArrayList<BackupDescriptor>>{
        private boolean mIsCanceled = false;
        private boolean mNeedReload = false;

        @Override
        protected ArrayList<BackupDescriptor> doInBackground(Void... voids) {
            ArrayList<BackupDescriptor> descriptors = new ArrayList<BackupDescriptor>();
            ArrayList<String> backupRoots = Customization.getBackupPathList(mContext);
            for(String rootpath: backupRoots){
                if(mIsCanceled)break;
                File root = new File(rootpath);

                if(root.isDirectory()){
                    File[] files = root.listFiles();
                    // An unlistable root is skipped so the other storage is still scanned.
                    if(files == null){
                        //just continue the load a sd card
                        continue;
                    }

                    for(File file: files){
                        if(mIsCanceled)break;
                        BackupDescriptor descriptor = null;
                        // A bad entry is logged and left out, so one broken backup does not hide
                        // the rest.
                        try{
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
            // If the share is not mounted and mounting fails, the empty list is still delivered
            // unless the task was canceled.
            if(!mSmbMountManager.isSmbMounted()){
                if(!mSmbMountManager.mountSmb()){
                    return descriptors;
                }
            }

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


}
