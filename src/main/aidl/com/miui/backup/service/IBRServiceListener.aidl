package com.miui.backup.service;

interface IBRServiceListener {
    void onServiceStateChange(int state, int workingStage, int userInterruptAction, int err);
    void onItemTaskPreload(String pkg, int feature);
    void onItemTaskStart(String pkg, int feature);
    void onProgressChange(String pkg, int feature, long size);
    void onTransSdDataChange(String pkg, int feature, long size);
    void onItemCustomProgressChange(String pkg, int feature, int progType, long prog, long total);
    void onItemTaskEnd(String pkg, int feature);
    void onItemTaskError(String pkg, int feature, int err);
    int getCategoryImageOrVideoSelectedStatus(int categoryType);
    void onTransItemChange(String pkg, int feature, int state, int err, long size, long totalSize);
    boolean canHandcanHandleleRemoteDisconnected();
    void onTransItemsPrepared();
}
