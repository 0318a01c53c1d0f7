/*
 * Callback contract for cloud app and app-group updates or removals, metadata and icon updates,
 * sync progress and completion, and state changes.
 */
package com.miui.backup.cloud;

public interface Listener {

    void onCloudAppUpdate(CloudAppInfo info);

    void onCloudAppRemove(CloudAppInfo info);

    void onCloudAppGroupUpdate(CloudAppGroupInfo info);

    void onCloudAppGroupRemove(String pkgName);

    void onMetadataUpdate(Metadata info);

    void onIconUpdate(IconInfo iconInfo);

    void onSyncDone();

    void onSyncing();

    void onStateChange(StateInfo info);
}
