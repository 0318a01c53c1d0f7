/*
 * Plain holder filled by TarBackupReader for one backup entry; all fields are public and set
 * directly, with no checks.
 */
package com.miui.backup.restore;

/**
 * What the tar header of one entry of an Android backup stream says about the file: the owning
 * package, the domain token and path inside the app's data, entry type, mode, time and size.
 */
public class FileMetadata {
    /**
     * TarBackupReader maps tar type '0' or NUL to TYPE_FILE and '5' to TYPE_DIRECTORY.
     */
    public static final int TYPE_FILE = 1;
    public static final int TYPE_DIRECTORY = 2;

    public String packageName;
    public String domain;
    public String path;
    public int type;
    public long mode;
    public long mtime;
    public long size;

    @Override
    public String toString() {
        // Mode is printed in octal as it appears in a tar header, so 420 shows as 644.
        return "FileMetadata{" + packageName + ',' + domain + ',' + path + ',' + type + ','
                + Long.toOctalString(mode) + ',' + mtime + ',' + size + '}';
    }
}
