/*
 * Keeps the five ringtone file names of a settings backup and maps them to XML nodes through
 * BaseDescript. readBackup reads FILE_NAME from a directory, readNode fills a field for each
 * matching node, and writeContent writes the nodes and returns the file name. The node names in
 * readNode and writeContent must stay the same, or a written description reads back with empty
 * fields.
 */
package com.miui.backup;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Description of the settings item's ringtones: the file names (inside the backup) of the phone
 * ringtone, notification, alarm, SMS delivered and SMS received sounds. An empty name means that
 * sound was not backed up.
 */
public class RingtoneDescript extends BaseDescript {
    public static final String FILE_NAME = "settings_descript.xml";

    public String mRingtone;
    public String mNotification;
    public String mAlarm;
    public String mSmsDelivered;
    public String mSmsReceived;

    public RingtoneDescript() {
    }

    public RingtoneDescript(String ringtone, String notification, String alarm,
            String smsDelivered, String smsReceived) {
        mRingtone = ringtone;
        mNotification = notification;
        mAlarm = alarm;
        mSmsDelivered = smsDelivered;
        mSmsReceived = smsReceived;
    }

    /**
     * Reads the description from the backup directory that holds it.
     */
    public boolean readBackup(File backupDir) {
        return read(backupDir, FILE_NAME);
    }

    @Override
    protected void readNode(String name, String value) {
        // The base class sees every node first; names not listed below are left to it and change
        // no field here.
        super.readNode(name, value);

        if ("ringtone".equals(name)) {
            mRingtone = value;
        } else if ("notification".equals(name)) {
            mNotification = value;
        } else if ("alarm".equals(name)) {
            mAlarm = value;
        } else if ("smsDelivered".equals(name)) {
            mSmsDelivered = value;
        } else if ("smsReceived".equals(name)) {
            mSmsReceived = value;
        }
    }

    @Override
    protected String writeContent(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        addNode(serializer, "ringtone", mRingtone);
        addNode(serializer, "notification", mNotification);
        addNode(serializer, "alarm", mAlarm);
        addNode(serializer, "smsDelivered", mSmsDelivered);
        addNode(serializer, "smsReceived", mSmsReceived);
        // This is the same name readBackup reads, so a written description is found again in that
        // directory.
        return FILE_NAME;
    }
}
