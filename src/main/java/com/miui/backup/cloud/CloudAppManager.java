/*
 * Process-wide registry of cloud backup groups, one CloudAppGroup per package name, for the
 * current account. init creates the single instance and getInstance returns it, so getInstance
 * yields null until init has run with a non-null Context. updateDataInfo filters incoming records
 * by account and type, then routes each to the group for its package, creating the group on first
 * use. Removals and lookups are routed the same way. Every access to the group list holds the
 * static sDataLock. Groups are dropped with a ListenHandler notice, one at a time or all at once
 * when the account changes.
 */
package com.miui.backup.cloud;

import android.accounts.Account;
import android.content.Context;

import com.miui.backup.BackupUtils;
import com.miui.backup.IBackupRestoreTransport;

import java.io.PrintWriter;
import java.util.ArrayList;

public class CloudAppManager {
    private static final String TAG = CloudAppManager.class.getSimpleName();

    private static CloudAppManager sSelf;

    /**
     * Guards mCloudAppGroups; methods whose names end in LI expect it to be held.
     */
    private static Object sDataLock = new Object();

    private Context mContext;

    private ArrayList<CloudAppGroup> mCloudAppGroups;

    private Account mAccount;

    private CloudAppManager(Context conetxt) {
        mCloudAppGroups = new ArrayList<CloudAppGroup>();

        mContext = conetxt;

        mAccount = BackupUtils.getXiaomiAccount(mContext);
    }

    static CloudAppManager getInstance() {
        return sSelf;
    }

    /**
     * A null context never creates the instance and only returns what exists, possibly null. Once
     * an instance exists, later calls return it and ignore their context.
     */
    static synchronized CloudAppManager init(Context context) {
        if (context == null) {
            return sSelf;
        }

        if (sSelf == null) {
            sSelf = new CloudAppManager(context);
        }

        return sSelf;
    }

    private void notifyListenersAppGroupRemove(String pkgName) {
        ListenHandler.getInstance().onCloudAppGroupRemove(pkgName);
    }

    /**
     * Linear search by package name that returns -1 when the name is absent. Names stay unique
     * because updateDataInfo adds a group only when this search returns -1.
     */
    private int getCloudAppGroupIndexLI(String pkgName) {
        for (int i = 0; i < mCloudAppGroups.size(); i++) {
            if (mCloudAppGroups.get(i).getPkgName().equals(pkgName)) {
                return i;
            }
        }

        return -1;
    }

    void updateAccount(Account account) {
        // A different account clears every group, each with its own removal notice, before the new
        // account is stored; the same account keeps all groups.
        if (!BackupUtils.isSameAccout(account, mAccount)) {
            removeAllCloudAppGroup();
        }
        mAccount = account;
    }

    boolean exist(IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg, String pkgName) {
        if (pkgName == null || dataSet == null || pkg == null) {
            return false;
        }

        synchronized (sDataLock) {

            int index = getCloudAppGroupIndexLI(pkgName);
            if (index == -1) {
                return false;
            }

            CloudAppGroup cag = mCloudAppGroups.get(index);
            return cag.exist(dataSet, pkg);
        }
    }

    void updateDataInfo(IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg,
            String pkgName, CloudDataInfo dataInfo) {
        if (pkgName == null || dataSet == null || dataInfo == null) {
            return;
        }

        // Without an account that has a name, no record is stored.
        if (mAccount == null || mAccount.name == null) {
            return;
        }

        // account is only checked when a client version is set
        if (dataInfo.mClientVersion != 0 && !mAccount.name.equals(dataInfo.mAccount)) {
            return;
        }

        // Only app records are kept; other CloudDataInfo types are dropped without notice.
        if (!(dataInfo instanceof CloudAppDataInfo)) {
            return;
        }

        // Lookup, creation and the group update all happen under one hold of sDataLock, so two
        // records for a new package cannot create two groups.
        synchronized (sDataLock) {
            CloudAppGroup cag = null;
            int index = getCloudAppGroupIndexLI(pkgName);
            if (index == -1) {
                cag = new CloudAppGroup(pkgName, mContext);

                mCloudAppGroups.add(cag);
            } else {
                cag = mCloudAppGroups.get(index);
            }

            cag.update(dataSet, pkg, (CloudAppDataInfo) dataInfo);
        }
    }

    void removeCloudApp(IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg,
            String pkgName) {
        if (pkgName == null || dataSet == null) {
            return;
        }

        // Nothing happens for an unknown package. If the group loses its last entry it calls back
        // into removeCloudAppGroup on this thread, which already holds sDataLock.
        synchronized (sDataLock) {
            CloudAppGroup cag = null;
            int index = getCloudAppGroupIndexLI(pkgName);
            if (index != -1) {
                cag = mCloudAppGroups.get(index);

                cag.remove(dataSet, pkg);
            }
        }
    }

    void removeAllCloudAppGroup() {
        synchronized (sDataLock) {
            // Always removing index 0 until the list is empty gives every group its notice without
            // skipping any as indices shift.
            while (mCloudAppGroups.size() != 0) {
                removeCloudAppGroupLI(0);
            }
        }
    }

    void removeCloudAppGroup(String pkgName) {
        synchronized (sDataLock) {
            int index = getCloudAppGroupIndexLI(pkgName);
            if (index != -1) {
                removeCloudAppGroupLI(index);
            }
        }
    }

    private void removeCloudAppGroupLI(int index) {
        // The notice is sent before the group leaves the list, while its name can still be read.
        notifyListenersAppGroupRemove(mCloudAppGroups.get(index).getPkgName());
        mCloudAppGroups.remove(index);
    }

    CloudAppGroupInfo[] getCloudAppGroupInfos() {
        synchronized (sDataLock) {
            CloudAppGroupInfo[] infos = new CloudAppGroupInfo[mCloudAppGroups.size()];
            for (int i = 0; i < mCloudAppGroups.size(); i++) {
                // Each element is a clone, so callers cannot change group state through it.
                infos[i] = mCloudAppGroups.get(i).getCloudAppGroupInfo().clone();
            }
            return infos;
        }
    }

    String[] getCloudAppGroupPkgNames() {
        synchronized (sDataLock) {
            String[] pkgNames = new String[mCloudAppGroups.size()];
            for (int i = 0; i < mCloudAppGroups.size(); i++) {
                pkgNames[i] = mCloudAppGroups.get(i).getPkgName();
            }
            return pkgNames;
        }
    }

    String getCloudAppGroupLabel(String pkgName) {
        synchronized (sDataLock) {
            int index = getCloudAppGroupIndexLI(pkgName);
            if (index != -1) {
                return mCloudAppGroups.get(index).getLabel();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns null for an unknown package; otherwise returns the new CloudAppInfo objects the
     * group builds.
     */
    CloudAppInfo[] getCloudAppInfos(String pkgName) {
        synchronized (sDataLock) {
            int index = getCloudAppGroupIndexLI(pkgName);
            if (index != -1) {
                return mCloudAppGroups.get(index).getAppInfos();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the group's stored record, not a copy. Returns null for null input, an unknown
     * package or an unknown data set.
     */
    CloudAppDataInfo getCloudAppDataInfo(String pkgName, IBackupRestoreTransport.DataSet dataSet) {
        if (pkgName == null || dataSet == null) {
            return null;
        }

        synchronized (sDataLock) {
            int index = getCloudAppGroupIndexLI(pkgName);
            if (index != -1) {
               return mCloudAppGroups.get(index).getAppDataInfo(dataSet);
            } else {
                return null;
            }
        }
    }

    CloudAppInfo getCloudAppInfoByDataSetSerializationStr(String pkgName, String dataSetSerializationStr) {
        if (pkgName == null || dataSetSerializationStr == null) {
            return null;
        }

        synchronized (sDataLock) {
            int index = getCloudAppGroupIndexLI(pkgName);
            if (index != -1) {
               return mCloudAppGroups.get(index).getCloudAppInfoByDataSetSerializationStr(
                       dataSetSerializationStr);
            } else {
                return null;
            }
        }
    }

    /**
     * Prints a header, the group count, and then each group's dump indented by four spaces.
     */
    public void dump(PrintWriter pw) {
        synchronized (sDataLock) {
            pw.println();
            pw.println("================================================");
            pw.println("CloudAppManager state:");
            pw.println("================================================");

            pw.println("AppGroup size: " + mCloudAppGroups.size());
            for(CloudAppGroup appGroup : mCloudAppGroups) {
                pw.println("    "  + "------------");
                appGroup.dump(pw, "    ");
            }
        }
    }
}
