/*
 * Holds the app-specific fields of one cloud backup record on top of the shared CloudDataInfo
 * fields, and moves them between XML nodes and the object. readNode hands every node to the
 * superclass first and then keeps the five names it knows. writeContent emits those same five
 * names, so a written record reads back into the same fields. dump prints them under the
 * superclass output.
 */
package com.miui.backup.cloud;

import java.io.PrintWriter;

import org.xmlpull.v1.XmlSerializer;

class CloudAppDataInfo extends CloudDataInfo {

    // the following fields will be saved in cloud
    String mSignMD5;
    int mVersionCode;
    String mVersionName;
    String mPkgFileMD5;
    long mPkgFileSize;


    CloudAppDataInfo() {
        super("CloudAppDataInfo");
    }

    @Override
    protected void readNode(String nodeName, String nodeValue) {
        super.readNode(nodeName, nodeValue);

        if ("signMD5".equals(nodeName)) {
            mSignMD5 = nodeValue;
        } else if ("versionCode".equals(nodeName)) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException out of this
            // method; if the node is absent the field stays 0.
            mVersionCode = Integer.valueOf(nodeValue).intValue();
        } else if ("versionName".equals(nodeName)) {
            mVersionName = nodeValue;
        } else if ("pkgFileMD5".equals(nodeName)) {
            mPkgFileMD5 = nodeValue;
        } else if ("pkgFileSize".equals(nodeName)) {
            mPkgFileSize = Long.valueOf(nodeValue).longValue();
        }
    }

    @Override
    protected void writeContent(XmlSerializer serializer) throws Exception {
        addNode(serializer, "signMD5", mSignMD5);
        // Numbers are written as decimal strings, which is the form Integer.valueOf and
        // Long.valueOf parse back in readNode.
        addNode(serializer, "versionCode", String.valueOf(mVersionCode));
        addNode(serializer, "versionName", mVersionName);
        addNode(serializer, "pkgFileMD5", mPkgFileMD5);
        addNode(serializer, "pkgFileSize", String.valueOf(mPkgFileSize));
    }

    @Override
    public void dump(PrintWriter pw, String prefix) {
        super.dump(pw, prefix);

        pw.println(prefix + "    "  + "signMD5: " + mSignMD5);
        pw.println(prefix + "    "  + "versionCode: " + mVersionCode);
        pw.println(prefix + "    "  + "versionName: " + mVersionName);
        pw.println(prefix + "    "  + "pkgFileMD5: " + mPkgFileMD5);
        pw.println(prefix + "    "  + "pkgFileSize: " + mPkgFileSize);
    }
}
