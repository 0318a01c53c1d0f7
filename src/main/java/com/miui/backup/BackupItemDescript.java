/*
 * Description of one backup item, stored as XML in a descript subfolder and packed as descript.xml
 * in the item's archive. The data constructor covers data items; the PackageInfo one adds the APK
 * path and version. write creates the subfolder and writes there under mXmlName, which
 * updateAppName can switch to the package name. readNode and writeContent use the same node names.
 */
package com.miui.backup;

import android.content.pm.PackageInfo;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The description for each backup item.
 * 
 */
public class BackupItemDescript extends BaseDescript {
    /**
     * Name of the XML file written; it starts as the app name plus .xml.
     */
    public String mXmlName;
    public String mAppName;
    public String mAppPackage;
    public String mAppPath;
    public String mDataDir;
    public String mImei;
    public int mType;
    public String mAppVersionName;
    public String mAppVersionCode;

    public BackupItemDescript() {
    }

    public BackupItemDescript(String appName, String appPackage,
            String dataDir, int type, String xiaomiAccount, boolean hasEncrypt) {
        super(xiaomiAccount, hasEncrypt);
        mAppName = appName;
        mAppPackage = appPackage;
        mDataDir = dataDir;
        mType = type;
        // Stores the device IMEI taken when the description is created.
        mImei = SysUtils.getIMEI();
        mXmlName = mAppName + ".xml";
    }

    public BackupItemDescript(String appName, PackageInfo pkg, int type, String apkCopy,
            String xiaomiAccount, boolean hasEncrypt) {
        // dataDir comes from the installed package's data directory.
        this(appName, pkg.packageName, pkg.applicationInfo.dataDir, type, xiaomiAccount, hasEncrypt);
        // A null or empty copy name falls back to the installed APK path.
        if (apkCopy!=null && apkCopy.length()>0) {
            mAppPath = apkCopy;
        }else{
            mAppPath = pkg.applicationInfo.sourceDir;
        }
        mAppVersionName = pkg.versionName;
        // versionCode is kept as text, e.g. 42 becomes "42".
        mAppVersionCode = String.valueOf(pkg.versionCode);
    }

    public int getType() {
        return mType;
    }
    
    @Override
    public void write(File path) {
        // Creates descript under the given path and writes there. mkdir makes one level only, so
        // the given path must already exist.
        File xmlPath = new File(path, "descript");
        if (!xmlPath.exists()) {
            xmlPath.mkdir();
        }
        super.write(xmlPath);
    }

    public void updateAppName(File path, String pkgName) {
        File xmlPath = new File(path, "descript");
        if (!xmlPath.exists()) {
            xmlPath.mkdir();
        }
        // The name is switched only when a file for the label exists, e.g. Notes.xml taken gives
        // <package>.xml. The package-based name itself is not checked.
        if (new File(xmlPath, mXmlName).exists()) {
            mXmlName = pkgName + ".xml";
        }
    }

    @Override
    protected void readNode(String name, String value) {
        super.readNode(name, value);

        if ("type".equals(name)) {
            // Integer.valueOf throws NumberFormatException when the type value is not numeric.
            mType = Integer.valueOf(value);
        } else if ("imei".equals(name)) {
            mImei = value;
        } else if ("appName".equals(name)) {
            mAppName = value;
        } else if ("appPackage".equals(name)) {
            mAppPackage = value;
        } else if ("appPath".equals(name)) {
            mAppPath = value;
        } else if ("dataDir".equals(name)) {
            mDataDir = value;
        } else if ("appVersionName".equals(name)) {
            mAppVersionName = value;
        } else if ("appVersionCode".equals(name)) {
            mAppVersionCode = value;
        }
    }

    @Override
    protected String writeContent(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {

        // ---start write---
        addNode(serializer ,"type", String.valueOf(mType));
        addNode(serializer ,"imei", mImei);
        addNode(serializer ,"appName", mAppName);
        addNode(serializer ,"appPackage", mAppPackage);
        addNode(serializer ,"appPath", mAppPath);
        addNode(serializer ,"dataDir", mDataDir);
        addNode(serializer ,"appVersionName", mAppVersionName);
        addNode(serializer ,"appVersionCode", mAppVersionCode);

        // The returned name is the file the base class writes, so it may be the package-based name
        // set by updateAppName.
        return mXmlName;
    }
}
