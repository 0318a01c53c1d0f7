package com.miui.backup.service;

import com.miui.backup.service.BRItem;
import com.miui.backup.service.IBRServiceListener;

interface IBRService {
    int getState();
    int getWorkingStage();
    int getLastErrCode();
    BRItem[] getBRItems();
    String getZipPath();
    void abortBackupAndRestore();
    void registerBRListener(IBRServiceListener listener);
    void unregisterBRListener(IBRServiceListener listener);
    long getTransinRemainingTime();
    long getTransingUsedTime();
    long getTransingTotalSize();
    void forceClose();
    void startNASBackup();
    void startNASRestore();
    void startSingleTaskRestore();
    void setSuspendState(boolean suspend);
    String getCurrentBackupRootPath();
    void reWriteDescriptorFile();
    void cancelNotification();
}
