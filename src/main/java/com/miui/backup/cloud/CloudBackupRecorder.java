/*
 * Keeps per-package backup bookkeeping (backup, stop and try times, retry count, signature,
 * version and package-file hashes, a skip flag and a data hash) in a map that is mirrored to an
 * XML file in the record temp directory. init creates the one shared instance, and its constructor
 * loads any existing file. Every setter runs under the static lock, fetches or creates the
 * package's Item, stores it back, and then rewrites the whole file through write. Getters return
 * 0, false or null for a package with no entry.
 */
package com.miui.backup.cloud;

import android.content.Context;
import android.util.Xml;

import com.miui.backup.BackupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CloudBackupRecorder {
    private static CloudBackupRecorder sSelf;
    /**
     * Static lock held around every map access and every read or write of the file, so readers
     * never see a half-updated Item.
     */
    private static Object sLock;
    private Context mContext;
    private Map<String, Item> mBackupInfoMap;
    private File mRecordFile;

    /**
     * One record per package name; the no-argument constructor supplies the values a getter would
     * report for an unknown package.
     */
    private class Item {
        long mLastBackupTime;
        long mLastStopTime;
        long mLastTryTime;
        int mRetryCnt;
        String mSignMD5;
        int mVersionCode;
        String mPkgFileMD5;
        boolean mNoNeedBackup;
        String mDataSHA1;

        Item() {
            mLastBackupTime = 0L;
            mLastStopTime = 0L;
            mLastTryTime = 0L;
            mRetryCnt = 0;
            mSignMD5 = null;
            // -1 marks a version that was never saved, so getMD5 matches it only if the caller
            // also passes -1.
            mVersionCode = -1;
            mPkgFileMD5 = null;
            mNoNeedBackup = false;
            mDataSHA1 = null;
        }

        /**
         * mLastTryTime and mRetryCnt are not parameters and stay at 0, because the file holds
         * neither value.
         */
        Item(long lastBackupTime, long lastStopTime, String signMD5, int versionCode, String pkgFileMD5,
                boolean noNeedBackup, String dataSHA1) {
            mLastBackupTime = lastBackupTime;
            mLastStopTime = lastStopTime;
            mSignMD5 = signMD5;
            mVersionCode = versionCode;
            mPkgFileMD5 = pkgFileMD5;
            mNoNeedBackup = noNeedBackup;
            mDataSHA1 = dataSHA1;
        }
    }

    static {
        sLock = new Object();
    }

    private CloudBackupRecorder(Context context) {
        this.mBackupInfoMap = new HashMap<>();
        this.mContext = context;
        this.mRecordFile = new File(BackupUtils.getRecordTmpDir(this.mContext), "backup_record.xml");
        // A missing directory is created and the map starts empty; an existing directory loads the
        // record file only when that file is present.
        if (!BackupUtils.getRecordTmpDir(this.mContext).exists()) {
            BackupUtils.getRecordTmpDir(this.mContext).mkdirs();
        } else if (this.mRecordFile.exists()) {
            synchronized (sLock) {
                read();
            }
        }
    }

    /**
     * Returns null until init has run once.
     */
    static CloudBackupRecorder getInstance() {
        return sSelf;
    }

    /**
     * Synchronized on the class, so concurrent first calls build a single instance; the context
     * from the first call is kept and later contexts are ignored.
     */
    static synchronized CloudBackupRecorder init(Context context) {
        if (sSelf == null) {
            sSelf = new CloudBackupRecorder(context);
        }
        return sSelf;
    }

    boolean noNeedBackup(String pkgName) {
        boolean mNoNeedBackup;
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            // An unknown package reports false.
            mNoNeedBackup = item == null ? false : item.mNoNeedBackup;
        }
        return mNoNeedBackup;
    }

    /**
     * All setters follow the same pattern: create the entry on first use, put it back, then
     * persist, so every single change costs a full rewrite of the file.
     */
    void setNoNeedBackup(String pkgName, boolean noNeedBackup) {
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            if (item == null) {
                item = new Item();
            }
            item.mNoNeedBackup = noNeedBackup;
            this.mBackupInfoMap.put(pkgName, item);
            write();
        }
    }

    long getLastBackupTime(String pkgName) {
        long mLastBackupTime;
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            mLastBackupTime = item == null ? 0 : item.mLastBackupTime;
        }
        return mLastBackupTime;
    }

    void setLastBackupTime(String pkgName, long lastTime) {
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            if (item == null) {
                item = new Item();
            }
            item.mLastBackupTime = lastTime;
            this.mBackupInfoMap.put(pkgName, item);
            write();
        }
    }

    long getLastStopTime(String pkgName) {
        long mLastStopTime;
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            mLastStopTime = item == null ? 0 : item.mLastStopTime;
        }
        return mLastStopTime;
    }

    void setLastStopTime(String pkgName, long lastTime) {
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            if (item == null) {
                item = new Item();
            }
            item.mLastStopTime = lastTime;
            this.mBackupInfoMap.put(pkgName, item);
            write();
        }
    }

    void setLastTryTime(String pkgName, long lastTime) {
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            if (item == null) {
                item = new Item();
            }
            item.mLastTryTime = lastTime;
            this.mBackupInfoMap.put(pkgName, item);
            write();
        }
    }

    long getLastTryTime(String pkgName) {
        long mLastTryTime;
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            mLastTryTime = item == null ? 0 : item.mLastTryTime;
        }
        return mLastTryTime;
    }

    void resetRetryCnt(String pkgName) {
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            if (item == null) {
                item = new Item();
            }
            item.mRetryCnt = 0;
            this.mBackupInfoMap.put(pkgName, item);
            write();
        }
    }

    /**
     * On a new entry the count goes from 0 to 1; the new count lives only in memory because
     * writeContent does not store it.
     */
    void incRetryCnt(String pkgName) {
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            if (item == null) {
                item = new Item();
            }
            item.mRetryCnt++;
            this.mBackupInfoMap.put(pkgName, item);
            write();
        }
    }

    int getRetryCnt(String pkgName) {
        int mRetryCnt;
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            mRetryCnt = item == null ? 0 : item.mRetryCnt;
        }
        return mRetryCnt;
    }

    String getDataSHA1(String pkgName) {
        String mDataSHA1;
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            mDataSHA1 = item == null ? null : item.mDataSHA1;
        }
        return mDataSHA1;
    }

    void setDataSHA1(String pkgName, String sha1) {
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            if (item == null) {
                item = new Item();
            }
            item.mDataSHA1 = sha1;
            this.mBackupInfoMap.put(pkgName, item);
            write();
        }
    }

    /**
     * Returns the cached package-file MD5 only when both signature and version match the saved
     * ones. With a saved pair of "a" and 5, the call ("a", 5) returns the hash, ("a", 6) returns
     * null, and a null signMD5 returns null even when the saved signature is also null.
     */
    String getMD5(String pkgName, String signMD5, int versionCode) {
        String pkgFileMD5 = null;
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            if (!(item == null || signMD5 == null || !signMD5.equals(item.mSignMD5) || versionCode != item.mVersionCode)) {
                pkgFileMD5 = item.mPkgFileMD5;
            }
        }
        return pkgFileMD5;
    }

    /**
     * The signature, version and hash are stored together so getMD5 always compares against the
     * triple that produced the hash.
     */
    void saveBaseInfo(String pkgName, String signMD5, int versionCode, String md5) {
        synchronized (sLock) {
            Item item = this.mBackupInfoMap.get(pkgName);
            if (item == null) {
                item = new Item();
            }
            item.mSignMD5 = signMD5;
            item.mVersionCode = versionCode;
            item.mPkgFileMD5 = md5;
            this.mBackupInfoMap.put(pkgName, item);
            write();
        }
    }

    /**
     * The file is rewritten even when the package had no entry.
     */
    void remove(String pkgName) {
        synchronized (sLock) {
            this.mBackupInfoMap.remove(pkgName);
            write();
        }
    }

    /**
     * Field values collect in locals until </package> turns them into an Item.
     */
    private void read() {
        // Values collected for one package are reset after each </package>; keys are package
        // names, so a repeated name in the file keeps the last block.
        InputStream inputStream = null;
        long lastBackupTime = 0;
        long lastStopTime = 0;
        int versionCode = -1;
        String currentNode = null;
        String pkgName = null;
        String signMD5 = null;
        String pkgFileMD5 = null;
        boolean noNeedBackup = false;
        String dataSHA1 = null;
        try {
            inputStream = new FileInputStream(this.mRecordFile);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, "UTF-8");
            while (true) {
                int next = parser.next();
                if (next == XmlPullParser.END_DOCUMENT) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                } else if (next == XmlPullParser.END_TAG && "package".equals(parser.getName())) {
                    // The closing tag is the only point where an entry is created, so a package
                    // block cut off before </package> adds nothing.
                    Item item = new Item(lastBackupTime, lastStopTime, signMD5, versionCode, pkgFileMD5, noNeedBackup, dataSHA1);
                    this.mBackupInfoMap.put(pkgName, item);
                    lastBackupTime = 0;
                    lastStopTime = 0;
                    versionCode = 0;
                    signMD5 = null;
                    pkgFileMD5 = null;
                    noNeedBackup = false;
                    dataSHA1 = null;
                    pkgName = null;
                } else if (next == XmlPullParser.START_TAG && "package".equals(parser.getName())) {
                    // The name is read as the first attribute, which is the only attribute
                    // writeContent emits.
                    pkgName = parser.getAttributeValue(0);
                } else if (next == XmlPullParser.TEXT) {
                    String value = parser.getText();
                    // whitespace between tags starts with a line break and is skipped
                    if (!value.startsWith("\n")) {
                        if ("lastBackupTime".equals(currentNode)) {
                            // Non-numeric text throws NumberFormatException, which is not caught
                            // by the specific handlers; it reaches the Throwable branch, which
                            // closes the stream and rethrows, so it escapes the constructor.
                            lastBackupTime = Long.valueOf(value).longValue();
                        } else if ("lastStopTime".equals(currentNode)) {
                            lastStopTime = Long.valueOf(value).longValue();
                        } else if ("signMD5".equals(currentNode)) {
                            // writeContent stores a null hash as the text "null", and this check
                            // turns that text back into null; the same applies to pkgFileMD5 and
                            // dataSHA1.
                            if (!"null".equals(value)) {
                                signMD5 = value;
                            }
                        } else if ("versionCode".equals(currentNode)) {
                            versionCode = Integer.valueOf(value).intValue();
                        } else if ("pkgFileMD5".equals(currentNode)) {
                            if (!"null".equals(value)) {
                                pkgFileMD5 = value;
                            }
                        } else if ("noNeedBackup".equals(currentNode)) {
                            // parseBoolean gives false for any text other than a case-insensitive
                            // "true", so a malformed flag never fails the read.
                            noNeedBackup = Boolean.parseBoolean(value);
                        } else if ("dataSHA1".equals(currentNode) && !"null".equals(value)) {
                            dataSHA1 = value;
                        }
                    }
                } else {
                    // Any other start or end tag lands here, so currentNode names the element
                    // whose text comes next; after an end tag, the following text is a line break
                    // and is skipped.
                    currentNode = parser.getName();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (Throwable t) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            throw t;
        }
    }

    private void write() {
        // The whole document is built in a StringWriter first, so a serializer exception leaves
        // the existing file as it was; FileWriter truncates the file only after the XML is
        // complete.
        XmlSerializer serializer = Xml.newSerializer();
        FileWriter fileWriter = null;
        StringWriter stringWriter = new StringWriter();
        try {
            serializer.setOutput(stringWriter);
            // The true argument adds standalone="yes" to the XML declaration.
            serializer.startDocument("UTF-8", Boolean.valueOf(true));
            // These line breaks are the whitespace that read skips because it starts with "\n".
            serializer.text("\n");
            serializer.startTag("", "backupRecord");
            serializer.text("\n");
            writeContent(serializer);
            serializer.endTag("", "backupRecord");
            serializer.endDocument();
            String xml = stringWriter.toString();
            fileWriter = new FileWriter(this.mRecordFile);
            fileWriter.write(xml);
        } catch (IllegalArgumentException e) {
            // a record that cannot be written is skipped
        } catch (IllegalStateException e) {
            // a record that cannot be written is skipped
        } catch (IOException e) {
            // a record that cannot be written is skipped
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    // nothing left to do when closing fails
                }
            }
        }
    }

    /**
     * Writes one child element followed by a line break; a null value becomes empty text, but
     * writeContent passes the string "null" instead, so read can restore null.
     */
    private void addNode(XmlSerializer serializer, String node, String value) throws IllegalArgumentException, IllegalStateException, IOException {
        if (value == null) {
            value = "";
        }
        serializer.startTag("", node);
        serializer.text(value);
        serializer.endTag("", node);
        serializer.text("\n");
    }

    private void writeContent(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        // HashMap iteration order is unspecified, so the order of package blocks in the file can
        // vary between writes.
        for (Map.Entry<String, Item> record : this.mBackupInfoMap.entrySet()) {
            serializer.startTag("", "package");
            serializer.attribute("", "name", record.getKey());
            serializer.text("\n");
            Item item = record.getValue();
            // Only seven fields are written; the try time and retry count are not, so they read
            // back as 0 after a reload.
            addNode(serializer, "lastBackupTime", String.valueOf(item.mLastBackupTime));
            addNode(serializer, "lastStopTime", String.valueOf(item.mLastStopTime));
            addNode(serializer, "signMD5", item.mSignMD5 == null ? "null" : item.mSignMD5);
            addNode(serializer, "versionCode", String.valueOf(item.mVersionCode));
            addNode(serializer, "pkgFileMD5", item.mPkgFileMD5 == null ? "null" : item.mPkgFileMD5);
            addNode(serializer, "noNeedBackup", String.valueOf(item.mNoNeedBackup));
            addNode(serializer, "dataSHA1", item.mDataSHA1 == null ? "null" : item.mDataSHA1);
            serializer.endTag("", "package");
            serializer.text("\n");
        }
    }
}
