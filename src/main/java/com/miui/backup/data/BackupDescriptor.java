/*
 * Describes one backup on disk and carries it between components as a Parcelable.
 * resolvBackupDescriptorInDir finds the descriptor file in a backup directory. buildFromFile reads
 * its bakVersion and dispatches to buildVersion1 or buildVersion2, which fill the header fields
 * and the list of nested PkgInfo entries. Version 2 keeps everything in one XML file with package
 * elements; version 1 keeps header fields in that XML and one small XML file per package in a
 * descript subdirectory. The Parcel constructors must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.miui.backup.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.backup.Customization;
import com.miui.backup.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BackupDescriptor implements Parcelable {
    public String path;// The path of the directory including this backup
    public int bakVersion;//The version of descriptor include in the backup
    public boolean autoBackup;// If is backuped by auto
    public String device; // Device name when this package be backup
    public String miuiVersion;// Miui version when this package be backup
    public long date;// The backup time
    public long size;// The size of the backup
    public String encryptedPwd;// The encrypted of the password when encrypt enable, default null
    public ArrayList<PkgInfo> packages;
    /**
     * zipPath and nasBackupTime are read only from version 2 descriptors; version 1 leaves them
     * null and 0.
     */
    public String zipPath;// The zip archive of this backup, if it was packed into one
    public long nasBackupTime;// The time of the NAS task that made this backup
    /**
     * brState is read from neither descriptor format; it only travels through the Parcel.
     */
    public int brState;// The BRService state (3 backup, 4 restore) of the task this backup belongs to

    public BackupDescriptor() {}

    /**
     * Reads in the same order writeToParcel writes. A count of 0 leaves packages null, so an empty
     * list comes back from a round trip as null.
     */
    public BackupDescriptor(Parcel in) {
        path = in.readString();
        bakVersion = in.readInt();
        autoBackup = 0 != in.readInt();
        device = in.readString();
        miuiVersion = in.readString();
        date = in.readLong();
        size = in.readLong();
        encryptedPwd = in.readString();
        int len = in.readInt();
        if (len > 0) {
            packages = new ArrayList<BackupDescriptor.PkgInfo>();
            for (int i = 0; i < len; i++) {
                packages.add(new PkgInfo(in));
            }
        }
        zipPath = in.readString();
        nasBackupTime = in.readLong();
        brState = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(bakVersion);
        dest.writeInt(autoBackup ? 1 : 0);
        dest.writeString(device);
        dest.writeString(miuiVersion);
        dest.writeLong(date);
        dest.writeLong(size);
        // A null password is written as an empty string, so after unparceling encryptedPwd is ""
        // rather than null.
        dest.writeString(encryptedPwd == null ? "" : encryptedPwd);
        // The count precedes the entries so the constructor knows how many PkgInfo records to
        // read; each PkgInfo is written inline with no marker of its own.
        dest.writeInt(packages != null ? packages.size() : 0);
        if (packages != null) {
            for (PkgInfo pi : packages) {
                pi.writeToParcel(dest, flags);
            }
        }
        dest.writeString(zipPath);
        dest.writeLong(nasBackupTime);
        dest.writeInt(brState);
    }

    public static final Parcelable.Creator<BackupDescriptor> CREATOR = new Parcelable.Creator<BackupDescriptor>() {
        @Override
        public BackupDescriptor createFromParcel(Parcel source) {
            return new BackupDescriptor(source);
        }

        @Override
        public BackupDescriptor[] newArray(int size) {
            return new BackupDescriptor[size];
        }
    };

    /**
     * Returns descript.xml in dir, first renaming a leftover .descript_tmp.xml into its place when
     * descript.xml is absent. The File is returned even if neither file exists or the rename
     * fails, so callers must check exists(). The result is null only when dir is null, missing or
     * not a directory.
     */
    private static File getDescriptorFileInDir(File dir) {
        File ret = null;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            ret = new File(dir, "descript.xml");
            if (!ret.exists()) {
                File tmpReal = new File(dir, ".descript_tmp.xml");
                tmpReal.renameTo(ret);
            }
        }
        return ret;
    }

    /**
     * Scans the whole document and keeps the text of the last bakVersion element. A file with no
     * such element counts as version 1, and a null or missing file gives -1. Non-numeric text
     * throws NumberFormatException.
     */
    private static int getDescriptorFileVersion(File descript) throws IOException, XmlPullParserException {
        int ret = 1;
        int type;
        if (descript != null && descript.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(descript);
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(fis, "UTF-8");
                // Skips the prolog up to the first start tag so the loop below begins on an
                // element.
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {
                }
                String v = null;
                String node = null;
                // node changes only on start tags, so each text event is attributed to the most
                // recently opened element.
                while (type != XmlPullParser.END_DOCUMENT) {
                    switch (type) {
                        case XmlPullParser.START_TAG:
                            node = parser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            v = parser.getText();
                            if ("bakVersion".equals(node))
                                ret = Integer.parseInt(v);
                            break;
                    }
                    type = parser.next();
                }
            } finally {
                if (fis != null)
                    fis.close();
            }
        } else
            ret = -1;
        return ret;
    }

    /**
     * Reads a single-file descriptor: header elements by name, and each package element through
     * PkgInfo.buildFromXmlVersion2. path is the descriptor's parent directory. Returns null only
     * when the file is null or missing; parse errors propagate to the caller.
     */
    private static BackupDescriptor buildVersion2(File descript) throws Exception {
        BackupDescriptor ret = null;
        int type;
        if (descript != null && descript.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(descript);
                BackupDescriptor bd = new BackupDescriptor();
                bd.path = descript.getParent();
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(fis, "UTF-8");
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {
                }
                String v = null;
                String node = null;
                while (type != XmlPullParser.END_DOCUMENT) {
                    switch (type) {
                        case XmlPullParser.START_TAG:
                            node = parser.getName();
                            if ("package".equals(node)) {
                                // buildFromXmlVersion2 consumes events up to the matching package
                                // end tag, so the package's children are never seen here as header
                                // fields. packages is created at the first package element, so a
                                // descriptor without any leaves it null.
                                PkgInfo pi = PkgInfo.buildFromXmlVersion2(parser);
                                // Make sure the new added pi is not null
                                if (bd.packages == null)
                                    bd.packages = new ArrayList<PkgInfo>();
                                if (pi != null)
                                    bd.packages.add(pi);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            v = parser.getText();
                            // Numeric fields use parse calls that throw on bad text.
                            // Boolean.parseBoolean makes autoBackup true only for "true" in any
                            // case. The key element's text goes into encryptedPwd.
                            if ("bakVersion".equals(node))
                                bd.bakVersion = Integer.parseInt(v);
                            else if ("autoBackup".equals(node))
                                bd.autoBackup = Boolean.parseBoolean(v);
                            else if ("device".equals(node))
                                bd.device = v;
                            else if ("miuiVersion".equals(node))
                                bd.miuiVersion = v;
                            else if ("date".equals(node))
                                bd.date = Long.parseLong(v);
                            else if ("size".equals(node))
                                bd.size = Long.parseLong(v);
                            else if ("key".equals(node))// parse extra key
                                bd.encryptedPwd = v;
                            else if ("zipPath".equals(node))
                                bd.zipPath = v;
                            else if ("nasBackupTime".equals(node))
                                bd.nasBackupTime = Long.parseLong(v);
                            break;
                    }
                    type = parser.next();
                }
                // A backup without its own NAS task time was made at its backup date.
                if (bd.nasBackupTime == 0) bd.nasBackupTime = bd.date;
                ret = bd;
            } finally {
                if (fis != null)
                    fis.close();
            }
        }
        return ret;
    }

    /**
     * Reads the older layout. bakVersion is fixed at 1, date is converted from the old text format
     * by Utils.oldFomartedTimeToTimeMilli, and the password comes from a separate file. Unlike
     * version 2, packages is always a list here, empty when the descript subdirectory is missing
     * or holds no usable entries.
     */
    public static BackupDescriptor buildVersion1(File descript) throws Exception {
        BackupDescriptor ret = null;
        if (descript != null && descript.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(descript);
                BackupDescriptor bd = new BackupDescriptor();
                bd.path = descript.getParent();
                bd.bakVersion = 1;
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(fis, "UTF-8");
                int type = -1;
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) ;
                String v = null;
                String node = null;
                while (type != XmlPullParser.END_DOCUMENT) {
                    switch (type) {
                        case XmlPullParser.START_TAG:
                            node = parser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            v = parser.getText();
                            if ("device".equals(node))
                                bd.device = v;
                            else if ("miuiVersion".equals(node))
                                bd.miuiVersion = v;
                            else if ("date".equals(node))
                                bd.date = Utils.oldFomartedTimeToTimeMilli(v);
                            else if ("size".equals(node))
                                bd.size = Long.parseLong(v);
                            else if ("autoBackup".equals(node))
                                bd.autoBackup = Boolean.parseBoolean(v);
                            else if ("xiaomiAccount".equals(node)) {
                                // Read encrypted password from extra file
                                File pswFile = new File(descript.getParent(), v);
                                // The element text is a file name relative to the backup
                                // directory. Only its first line becomes encryptedPwd, and a read
                                // failure leaves the password null without failing the whole
                                // descriptor.
                                if (pswFile.exists()) {
                                    InputStream in = null;
                                    try {
                                        in = new FileInputStream(pswFile);
                                        bd.encryptedPwd = Utils.readLine(in);
                                    } catch (IOException e) {
                                        // Ignore read errors
                                    } finally {
                                        if (in != null) {
                                            try {
                                                in.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    type = parser.next();
                }
                // Walk the all files in the folder of descript
                bd.packages = new ArrayList<BackupDescriptor.PkgInfo>();
                // Each file in path/descript is parsed as one package descriptor, and files that
                // yield no package are dropped. listFiles returns null when that directory does
                // not exist, which the check below handles.
                File[] descrptors = (new File(bd.path, "descript")).listFiles();
                if (descrptors != null) {
                    for (File pkg : descrptors) {
                        PkgInfo pi = PkgInfo.buildFromFileVesrion1(pkg);
                        if (pi != null)
                            bd.packages.add(pi);
                    }
                }
                ret = bd;
            } finally {
                if (fis != null)
                    fis.close();
            }
        }
        return ret;
    }

    /**
     * Entry point for a backup directory. Returns null when the directory is unusable, no
     * descriptor file exists, or the version is neither 1 nor 2.
     */
    public static BackupDescriptor resolvBackupDescriptorInDir(File dir) throws Exception {
        File descriptor = BackupDescriptor.getDescriptorFileInDir(dir);
        BackupDescriptor item = null;
        if (descriptor != null && descriptor.exists())
            item = buildFromFile(descriptor);
        return item;
    }

    public static BackupDescriptor buildFromFile(File file) throws Exception {
        // Version -1 (missing file) and any version other than 1 or 2 fall through the switch,
        // giving null.
        int version = getDescriptorFileVersion(file);
        BackupDescriptor item = null;
        switch (version) {
            case 1:
                item = buildVersion1(file);
                break;
            case 2:
                item = buildVersion2(file);
                break;
        }
        return item;
    }

    /**
     * One package's entry in a backup: feature, backup type, sizes and the names of its backup
     * files. The no-arg constructor creates bakFiles so the parsers can append to it.
     */
    public static class PkgInfo implements Parcelable {
        public int feature;
        public int bakType;
        public String packageName;
        public long size;
        public long sdSize;
        public ArrayList<String> bakFiles;
        public long bakFileSize;
        public String splitApkFile;
        public long splitApkSize;
        public long transingTotalSize;

        public PkgInfo() {
            bakFiles = new ArrayList<String>();
        }

        /**
         * Field order must mirror writeToParcel below; bakFiles is written with writeList and read
         * back with readArrayList.
         */
        public PkgInfo(Parcel in) {
            packageName = in.readString();
            feature = in.readInt();
            size = in.readLong();
            sdSize = in.readLong();
            bakType = in.readInt();
            bakFiles = in.readArrayList(String.class.getClassLoader());
            bakFileSize = in.readLong();
            splitApkFile = in.readString();
            splitApkSize = in.readLong();
            transingTotalSize = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(packageName);
            dest.writeInt(feature);
            dest.writeLong(size);
            dest.writeLong(sdSize);
            dest.writeInt(bakType);
            dest.writeList(bakFiles);
            dest.writeLong(bakFileSize);
            dest.writeString(splitApkFile);
            dest.writeLong(splitApkSize);
            dest.writeLong(transingTotalSize);
        }

        /**
         * Expects the parser positioned on a package start tag. It advances until the package end
         * tag or the end of the document, updating node on both start and end tags so the stop
         * test can see the closing package tag. Text events fill fields by the current node name,
         * and each bakFile element appends one name. Always returns a PkgInfo, possibly with
         * fields left unset.
         */
        public static PkgInfo buildFromXmlVersion2(XmlPullParser parser) throws IOException, XmlPullParserException {
            String v = null;
            String node = null;
            int type = parser.getEventType();
            node = parser.getName();
            PkgInfo pi = new PkgInfo();
            while (type != XmlPullParser.END_DOCUMENT && !(type == XmlPullParser.END_TAG && "package".equals(node))) {
                type = parser.next();
                switch (type) {
                    case XmlPullParser.START_TAG:
                    case XmlPullParser.END_TAG:
                        node = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        v = parser.getText();
                        if ("packageName".equals(node))
                            pi.packageName = v;
                        else if ("feature".equals(node))
                            pi.feature = Integer.valueOf(v);
                        else if ("bakFile".equals(node))
                            pi.bakFiles.add(v);
                        else if ("pkgSize".equals(node))
                            pi.size = Long.valueOf(v);
                        else if ("sdSize".equals(node))
                            pi.sdSize = Long.valueOf(v);
                        else if ("bakType".equals(node)) {
                            pi.bakType = Integer.valueOf(v);
                        } else if ("bakFileSize".equals(node))
                            pi.bakFileSize = Long.valueOf(v);
                        else if ("splitApkFile".equals(node))
                            pi.splitApkFile = v;
                        else if ("splitApkSize".equals(node))
                            pi.splitApkSize = Long.valueOf(v);
                        else if ("transingTotalSize".equals(node))
                            pi.transingTotalSize = Long.valueOf(v);
                        break;
                }
            }
            return pi;
        }

        /**
         * Reads one version-1 package file. Returns a PkgInfo only when appName and appPackage are
         * both non-empty and the matching .bak file exists; otherwise it returns null.
         */
        public static PkgInfo buildFromFileVesrion1(File descriptor) throws IOException, XmlPullParserException {
            PkgInfo pi = null;
            if (descriptor != null && descriptor.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(descriptor);
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(fis, "UTF-8");
                    int type = -1;
                    while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) ;
                    String v = null;
                    String name = null, rpackage = null;
                    String node = null;
                    while (type != XmlPullParser.END_DOCUMENT) {
                        switch (type) {
                            case XmlPullParser.START_TAG:
                                node = parser.getName();
                                break;
                            case XmlPullParser.TEXT:
                                v = parser.getText();
                                if ("appName".equals(node))
                                    name = v;
                                else if ("appPackage".equals(node))
                                    rpackage = v;
                                break;
                        }
                        type = parser.next();
                    }
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(rpackage)) {
                        // The .bak file sits two levels up from the descriptor. For example, for
                        // /b/descript/x.xml with appName Notes, it is /b/Notes.bak. Only the file
                        // name goes into bakFiles.
                        File bkFile = new File(descriptor.getParentFile().getParent(), name + ".bak");
                        if (bkFile.exists()) {
                            pi = new PkgInfo();
                            pi.bakFiles.add(bkFile.getName());
                            // The stored appPackage text is mapped to both the package name and
                            // the feature through Customization.
                            pi.packageName = Customization.getV1RealPackageName(rpackage);
                            pi.feature = Customization.getV1RealFeature(rpackage);
                        }
                    }
                } finally {
                    if (fis != null)
                        fis.close();
                }
            }
            return pi;
        }

        public static final Parcelable.Creator<PkgInfo> CREATOR = new Parcelable.Creator<BackupDescriptor.PkgInfo>() {
            @Override
            public PkgInfo createFromParcel(Parcel source) {
                return new PkgInfo(source);
            }

            @Override
            public PkgInfo[] newArray(int size) {
                return new PkgInfo[size];
            }
        };
    }

}
