/*
 * Defines a transport that lists, backs up, restores and clears remote data sets, with small value
 * types for packages, data sets and remote file entries. Packages match on path, and data sets
 * match on name and device ID, with the token ignored.
 */
package com.miui.backup;

import java.util.List;

public interface IBackupRestoreTransport {
    public static class Package {
        public String path;

        public Package(String path) {
            this.path = path;
        }

        @Override
        public Package clone() {
            return new Package(path);
        }

        @Override
        public String toString() {
            return path;
        }

        /**
         * Two packages match only when both have equal non-null paths; any null gives false.
         */
        public static boolean isSame(Package p1, Package p2) {
            if (p1 == null || p2 == null
                    || p1.path == null || p2.path == null || !p1.path.equals(p2.path)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static class DataSet {
        public String name;
        public String deviceID;
        public long token;

        public DataSet(String name, String deviceID, long token) {
            this.name = name;
            this.deviceID = deviceID;
            this.token = token;
        }

        public static boolean isSame(DataSet ds1, DataSet ds2) {
            // A null device ID on either side means no match, while two null names do match.
            if (ds1 == null || ds2 == null || ds1.deviceID == null || ds2.deviceID == null) {
                return false;
            }

            if (ds1.name == null ? ds2.name != null : !ds1.name.equals(ds2.name)) {
                return false;
            }

            if (!ds1.deviceID.equals(ds2.deviceID)) {
                return false;
            }

            return true;
        }

        @Override
        public DataSet clone() {
            return new DataSet(name, deviceID, token);
        }

        /**
         * Returns null only when both fields are null; a single null field is written as "null",
         * for example "null@dev1".
         */
        public String getSerializationStr() {
            if (name == null && deviceID == null) {
                return null;
            }
            return name + "@" + deviceID;
        }

        public static String getDeviceIDBySerializationStr(String str) {
            String deviceID = null;
            if (str != null) {
                // For example, "phone@abc" yields "abc"; "a@b@c" splits into three parts and
                // yields null, and so does "phone@", because split drops the trailing empty part.
                String strs[] = str.split("@");
                if (strs.length == 2) {
                    deviceID = strs[1];
                }
            }

            return deviceID;
        }

        @Override
        public int hashCode() {
            // Using one constant for every instance keeps hashCode consistent with equals, which
            // ignores the token and can treat null names as equal.
            return 123456;
        }

        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof DataSet && isSame((DataSet) o, this));
        }
    }

    public static class CloudFileInfo {
        public String sha1;
        public String name;
        public long size;
        public boolean isDir;
    }

    public interface IBackupRestoreCallback {
        public boolean OnTransData(long ratio);
    }

    public int getDataSets(String deviceID, List<DataSet> dataSetRes);
    public int getDataSetPacakges(DataSet ds, List<Package> pgkList);
    public int clearData(DataSet ds, Package pkg);

    public int listFilesInfo(DataSet ds, Package pkg, List<CloudFileInfo> resArray);
    public int backupData(String sha1, Package pkg, String file, String devicePath,
            IBackupRestoreCallback callback);
    public int restoreData(DataSet ds, Package pkg, String sha1,
            String devicePath, IBackupRestoreCallback callback);
}
