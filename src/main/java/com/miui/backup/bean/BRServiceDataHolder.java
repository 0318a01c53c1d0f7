/*
 * Process-wide cache for the state of a backup or restore run, so that screens can read it after
 * it has been stored. Callers push a status triple, progress, item lists and the backup descriptor
 * through setters and read them back through getters. setBRServiceFileList pulls the file-list
 * package out of a descriptor into two maps keyed by zip suffix type. clearState resets only the
 * status fields, progress and BR items; the file-list map and the size map each have their own
 * clear method.
 */
package com.miui.backup.bean;

import com.miui.backup.Utils;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.service.BRItem;
import com.miui.backup.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BRServiceDataHolder {
    private static final String TAG = "BRServiceDataHolder";
    /**
     * Public and filled by setBRServiceFileList, so it shares its keys with mBRServiceFileList and
     * holds one byte total per suffix type.
     */
    public final HashMap<String, Long> mTransingTotalSizeMap = new HashMap();
    private final HashMap<String, ArrayList<String>> mBRServiceFileList = new HashMap();
    private ArrayList<BRItem> mBrItems;
    private BackupDescriptor mDescriptor;
    private int mErrorCode;
    private int mProgress;
    private int mState;

    private int mWorkingStage;

    private boolean mViewResult;

    private ArrayList<TaskItem> mTaskItems;

    public int getmProgress() {
        return mProgress;
    }

    public void setmProgress(int progress){
        mProgress = progress;
    }

    /**
     * Holder-class singleton: the JVM creates INSTANCE only when getInstance first touches this
     * class, and class initialization makes that creation happen once even under concurrent calls.
     */
    private static class BRServiceDataHolderWrapper {
        private static final BRServiceDataHolder INSTANCE = new BRServiceDataHolder();

        private BRServiceDataHolderWrapper() {
        }
    }

    public static BRServiceDataHolder getInstance() {
        return BRServiceDataHolderWrapper.INSTANCE;
    }

    public void setViewResult(boolean viewResult){
        this.mViewResult = viewResult;
    }

    public boolean isViewResult(){
        return this.mViewResult;
    }

    /**
     * Sets all three fields in one call; after clearState the getters return -1 for each until
     * this is called again.
     */
    public void setWorkingStatus(int state, int workingStage, int errorCode) {
        mState = state;
        mWorkingStage = workingStage;
        mErrorCode = errorCode;
    }

    public int getState() {
        return mState;
    }

    public int getWorkingStage() {
        return mWorkingStage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setBrItems(ArrayList<BRItem> brItems) {
        LogUtils.d(TAG, "store the BrItems" + brItems);
        mBrItems = brItems;
    }

    public ArrayList<BRItem> getBrItems() {
        LogUtils.d(TAG, "get the BrItems" + mBrItems);
        return mBrItems;
    }

    public void setTaskItems(ArrayList<TaskItem> taskItems){
        LogUtils.d(TAG, "store the TaskItems");
        mTaskItems = taskItems;
    }

    public ArrayList<TaskItem> getTaskItems(){
        LogUtils.d(TAG, "get the TaskItems");
        return mTaskItems;
    }

    /**
     * The -1 values mark "no state". Task items, descriptor, view-result flag and both maps are
     * left as they are by this call.
     */
    public void clearState() {
        LogUtils.d(TAG, "clear state cache");
        mState = -1;
        mWorkingStage = -1;
        mErrorCode = -1;
        mProgress = 0;
        mBrItems = null;
    }

    public void setDescriptor(BackupDescriptor descriptor) {
        LogUtils.d(TAG, "store the descriptor");
        mDescriptor = descriptor;
    }

    public BackupDescriptor getDescriptor() {
        LogUtils.d(TAG, "get the descriptor");
        return mDescriptor;
    }
    
    /**
     * Only packages named files_for_backup are stored; a null descriptor or package list leaves
     * both maps unchanged. Entries are keyed by Utils.getZipSuffixType, so a later matching
     * package with the same key replaces the earlier one.
     */
    public void setBRServiceFileList(BackupDescriptor descriptor, ArrayList<BRItem> list) {
        LogUtils.d(TAG, "store the brServiceFileList");
        if (descriptor != null && descriptor.packages != null) {
	        for (BackupDescriptor.PkgInfo pkgInfo : descriptor.packages) {
				String zipSuffixType = Utils.getZipSuffixType(pkgInfo.packageName, pkgInfo.bakType);
				if("files_for_backup".equals(pkgInfo.packageName)){
					ArrayList<String> paths = new ArrayList<String>(pkgInfo.bakFiles);
					mBRServiceFileList.put(zipSuffixType, paths);
					// Falls back to the plain size when transingTotalSize is 0, e.g.
					// transingTotalSize 0 and size 5000 stores 5000.
					mTransingTotalSizeMap.put(zipSuffixType, pkgInfo.transingTotalSize != 0 ? pkgInfo.transingTotalSize : pkgInfo.size);
				}
			}
        }
    }

    /**
     * Returns null when no list was stored under that key.
     */
    public ArrayList<String> getTypeBRServiceFileList(String typePath) {
        return mBRServiceFileList.get(typePath);
    }
	
    public void clearBRServiceFileList() {
        LogUtils.d(TAG, "clear brServiceFileList");
        mBRServiceFileList.clear();
    }
	
	public void clearTransingTotalSizeMap() {
        LogUtils.d(TAG, "clear transingTotalSizeMap");
        mTransingTotalSizeMap.clear();
    }
}
