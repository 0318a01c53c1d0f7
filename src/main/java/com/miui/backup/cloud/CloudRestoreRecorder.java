/*
 * Keeps a per-package record of restores that have been requested but not finished, in memory and
 * in an XML file under the backup record temp directory, so pending restores survive a process
 * restart. The single instance is created by init and later fetched with getInstance, which
 * returns null until init has run. On creation it loads the file and keeps only recent entries.
 * Every change to the map is made under the shared static lock and then rewritten to the whole
 * file. When the last entry is removed, a metadata backup is started through the task manager.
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
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The map is keyed by package name, and each value also stores that name, so keys and mPkgName
 * match for every entry added here.
 */
class CloudRestoreRecorder {

    private static CloudRestoreRecorder sSelf;
    /**
     * Guards mUnfinishedRestores and the record file for all instance methods, separately from the
     * class monitor used by init and getInstance.
     */
    private static Object sLock = new Object();
    private Context mContext;
    private File mRecordFile;
    private Map<String, UnfinishedRestore> mUnfinishedRestores
                                 = new HashMap<String, UnfinishedRestore>();

    /**
     * If the directory is missing it is only created, since no record file can exist yet;
     * otherwise an existing file is parsed into the map.
     */
    private CloudRestoreRecorder(Context context) {
        mContext = context;
        mRecordFile = new File(BackupUtils.getRecordTmpDir(mContext),
                "restore_record.xml");

        if (!BackupUtils.getRecordTmpDir(mContext).exists()) {
            BackupUtils.getRecordTmpDir(mContext).mkdirs();
        } else if (mRecordFile.exists()) {
            synchronized (sLock) {
                read();
            }
        }
    }

    static synchronized CloudRestoreRecorder getInstance() {
        return sSelf;
    }

    static synchronized CloudRestoreRecorder init(Context context) {
        if (sSelf == null) {
            sSelf = new CloudRestoreRecorder(context);
        }
        return sSelf;
    }

    UnfinishedRestore[] getUnfinishedRestores() {
        synchronized (sLock) {
            return mUnfinishedRestores.values().toArray(new UnfinishedRestore[0]);
        }
    }

    UnfinishedRestore getUnfinishedRestore(String pkgName) {
        synchronized (sLock) {
            return mUnfinishedRestores.get(pkgName);
        }
    }

    boolean existUnfinishedRestores() {
        synchronized (sLock) {
            return !mUnfinishedRestores.values().isEmpty();
        }
    }

    /**
     * Returns -1 when the package has no entry, which needRestore treats as nothing to restore.
     */
    private long getLastRequireTime(String pkgName) {
        synchronized (sLock) {
            UnfinishedRestore item = mUnfinishedRestores.get(pkgName);
            return item == null ? -1 : item.mRequireTime;
        }
    }

    boolean needRestore(String pkgName) {
        return getLastRequireTime(pkgName) != -1;
    }

    void removeAll() {
        synchronized (sLock) {
            mUnfinishedRestores.clear();
            write();
        }
    }

    /**
     * The metadata backup is started after the lock is released, and only when this call leaves
     * the map empty, including when the package had no entry.
     */
    void remove(String pkgName) {
        boolean empty;
        synchronized (sLock) {
            mUnfinishedRestores.remove(pkgName);
            empty = mUnfinishedRestores.isEmpty();
            write();
        }

        if (empty) {
            backupMetadata();
        }
    }

    private void backupMetadata() {
        CloudTaskManager.getInstance().backupMetadata();
    }

    /**
     * Null data set, null name or a negative time are ignored without writing. An existing entry
     * is replaced only when its data set string or package path differs, which also resets its
     * retry count and require time. Example: an entry made at time 100 with retry count 2, updated
     * with the same data set and path at time 200, keeps time 100 and count 2.
     */
    void updateBaseInfo(String dataSetSS, String pkgPath, String pkgName, long requireTime) {
        if (dataSetSS == null || pkgName == null || requireTime < 0) {
            return;
        }

        synchronized(sLock) {
            UnfinishedRestore ur = mUnfinishedRestores.get(pkgName);
            if (ur == null) {
                mUnfinishedRestores.put(pkgName, new UnfinishedRestore(requireTime, dataSetSS,
                        pkgPath, pkgName));
            } else if (!dataSetSS.equals(ur.mDataSetSerializationStr)
                    || !(pkgPath == null ? ur.mPkgPath == null : pkgPath.equals(ur.mPkgPath))) {
                mUnfinishedRestores.put(pkgName, new UnfinishedRestore(requireTime, dataSetSS,
                        pkgPath, pkgName));
            }
            write();
        }
    }

    /**
     * Unknown packages are ignored and the file is not rewritten for them.
     */
    public void incRetryCnt(String pkgName) {
        synchronized(sLock) {
            UnfinishedRestore ur = mUnfinishedRestores.get(pkgName);
            if (ur != null) {
                ur.mRetryCnt++;
                write();
            }
        }
    }

    int getRetryCnt(String pkgName) {
        synchronized(sLock) {
            UnfinishedRestore ur = mUnfinishedRestores.get(pkgName);
            return ur == null ? 0 : ur.mRetryCnt;
        }
    }

    /**
     * Parses the file written by write. nodeName holds the name of the last non-package tag seen,
     * so each text event is assigned to the field named by the enclosing child element. The
     * newline text nodes that write puts after each tag start with a newline and are skipped, so
     * they never overwrite a value. Parse and I/O errors are only printed, leaving whatever
     * entries were already added.
     */
    private void read() {
        InputStream in = null;
        try {
            in = new FileInputStream(mRecordFile);
            XmlPullParserFactory pullParserFactory;
            XmlPullParser parser;
            pullParserFactory = XmlPullParserFactory.newInstance();
            parser = pullParserFactory.newPullParser();
            parser.setInput(in, "UTF-8");

            String packageName = null;
            String nodeName = null;
            String dataSetStr = null;
            long requireTime = -1;
            String pkg = null;
            int retryCnt = 0;

            while (true) {
                int type = parser.next();
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                } else if (type == XmlPullParser.END_TAG
                        && "package".equals(parser.getName())) {
                    // Only records requested within the last 12 hours are kept
                    if (requireTime > 0
                            && (System.currentTimeMillis() - requireTime) < 1000 * 3600 * 12
                            && dataSetStr != null && pkg != null) {
                        UnfinishedRestore ut = new UnfinishedRestore(requireTime, dataSetStr,
                                pkg, packageName);
                        ut.mRetryCnt = retryCnt;
                        mUnfinishedRestores.put(packageName, ut);
                    }
                    // Time, data set, path, name and retry count are cleared before the next
                    // package element.
                    dataSetStr = null;
                    pkg = null;
                    requireTime = -1;
                    packageName = null;
                    retryCnt = 0;
                    continue;
                } else if (type == XmlPullParser.START_TAG
                        && "package".equals(parser.getName())) {
                    // Takes the first attribute, which writeContent always writes as name.
                    packageName = parser.getAttributeValue(0);
                    continue;
                } else if (type == XmlPullParser.TEXT) {
                    String nodeValue = parser.getText();
                    if (nodeValue.startsWith("\n")) {
                        continue;
                    }

                    if ("restoreRequireTime".equals(nodeName)) {
                        requireTime = Long.valueOf(nodeValue);
                    } else if ("dataSet".equals(nodeName)) {
                        dataSetStr = nodeValue;
                    } else if ("pkg".equals(nodeName)) {
                        pkg = nodeValue;
                    } else if ("retryCnt".equals(nodeName)) {
                        retryCnt = Integer.valueOf(nodeValue);
                    }
                    continue;
                }
                nodeName = parser.getName();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The whole document is built in a StringWriter before the file is opened, so a serialization
     * failure leaves the old file untouched; once FileWriter opens the file it is truncated and
     * replaced. All errors are silently dropped. Callers hold sLock.
     */
    private void write() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        FileWriter fileWriter = null;
        String xmlInfo = null;
        try {
            serializer.setOutput(writer);

            // Each tag is followed by a newline text node; read relies on these starting with a
            // newline to skip them.
            serializer.startDocument("UTF-8", true);
            serializer.text("\n");
            serializer.startTag("", "restoreRecord");
            serializer.text("\n");

            writeContent(serializer);

            serializer.endTag("", "restoreRecord");
            serializer.endDocument();
            xmlInfo = writer.toString();

            fileWriter = new FileWriter(mRecordFile);
            fileWriter.write(xmlInfo);
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * A null value is written as an empty element so the serializer is never given null text.
     */
    private void addNode(XmlSerializer s, String nodeName, String nodeValue)
            throws IllegalArgumentException, IllegalStateException, IOException {
        if (nodeValue == null) {
            nodeValue = "";
        }

        s.startTag("", nodeName);
        s.text(nodeValue);
        s.endTag("", nodeName);
        s.text("\n");
    }

    private void writeContent(XmlSerializer serializer) throws IllegalArgumentException,
            IllegalStateException, IOException {
        for (Map.Entry<String, UnfinishedRestore> e : mUnfinishedRestores.entrySet()) {
            String packageName = e.getKey();
            serializer.startTag("", "package");
            serializer.attribute("", "name", packageName);
            serializer.text("\n");

            UnfinishedRestore item = e.getValue();
            addNode(serializer, "restoreRequireTime", String.valueOf(item.mRequireTime));
            addNode(serializer, "dataSet", item.mDataSetSerializationStr);
            addNode(serializer, "pkg", item.mPkgPath);
            addNode(serializer, "retryCnt", String.valueOf(item.mRetryCnt));

            serializer.endTag("", "package");
            serializer.text("\n");
        }
    }

    /**
     * Inner class, so each instance is tied to a recorder; mRetryCnt starts at 0 and is only
     * raised by incRetryCnt or restored from the file.
     */
    class UnfinishedRestore {
        long mRequireTime;
        String mDataSetSerializationStr;
        String mPkgPath;
        String mPkgName;
        int mRetryCnt;

        UnfinishedRestore(long requireTime, String dataSetStr, String pkg, String pkgName) {
            mRequireTime = requireTime;
            mDataSetSerializationStr = dataSetStr;
            mPkgPath = pkg;
            mPkgName = pkgName;
            mRetryCnt = 0;
        }
    }

    public void dump(PrintWriter pw) {
        synchronized (sLock) {
            pw.println();
            pw.println("================================================");
            pw.println("CloudRestoreRecorder state:");
            pw.println("================================================");
            pw.println("size: " + mUnfinishedRestores.size());
            for (UnfinishedRestore ur : mUnfinishedRestores.values()) {
                pw.println("    ------------");
                pw.println("    UnfinishedRestoreTask @ " + ur.mPkgName);
                pw.println("        dataSetSS: " + ur.mDataSetSerializationStr);
                pw.println("        pkgPath:" + ur.mPkgPath);
                pw.println("        requireTime: " + ur.mRequireTime);
                pw.println("        retryCount: " + ur.mRetryCnt);
            }
        }
    }
}
