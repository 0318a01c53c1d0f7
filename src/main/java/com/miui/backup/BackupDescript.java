/*
 * Summary of a whole backup, with its date and counts, read from and written to descript.xml as
 * name-value nodes. readNode first gives each node to the base class, then fills the matching
 * field. writeContent emits the three nodes and returns the file name to write.
 */
package com.miui.backup;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The summary of backup.
 * 
 */
public class BackupDescript extends BaseDescript {

    public BackupDescript() {
    }

    public BackupDescript(String date, String sysAppCount, 
            String apkCount, String xiaomiAccount, boolean hasEncrypt) {
        super(xiaomiAccount, hasEncrypt);
        mDate = date;
        mSysAppCount = sysAppCount;
        mApkCount = apkCount;
    }

    public String mDate;
    public String mSysAppCount;
    public String mApkCount;

    /**
     * Reads descript.xml in the given directory and returns the base reader's result.
     */
    public boolean readBackup(File path) {
        return read(path, "descript.xml");
    }

    @Override
    protected void readNode(String name, String value) {
        // The base class sees each node first, for the account and encryption fields it keeps.
        super.readNode(name, value);
        if ("date".equals(name)) {
            mDate = value;
        } else if ("sysAppCount".equals(name)) {
            mSysAppCount = value;
        } else if ("apkCount".equals(name)) {
            mApkCount = value;
        }
    }
    
    @Override
    protected String writeContent(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {

        // ---start write---
        addNode(serializer ,"date", mDate);
        // Node names must match those in readNode for a written file to read back.
        addNode(serializer ,"sysAppCount", mSysAppCount);
        addNode(serializer ,"apkCount", mApkCount);
        

        return "descript.xml";
    }

}
