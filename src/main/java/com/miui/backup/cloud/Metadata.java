/*
 * Holds one device's backup metadata (device ID, name, MIUI version, account, date, client
 * version, device and a set of default packages) and persists it as flat XML. read assigns each
 * text node to the tag that opened most recently, and readNode dispatches on that tag name;
 * unknown tags are ignored. write builds the whole document in memory, then writes it to the file.
 * dump prints the fields for diagnostics.
 */
package com.miui.backup.cloud;

import android.os.Build;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

class Metadata {

    String mDeviceID;
    String mDeviceName;
    String mMiuiVersion;
    String mAccount;
    String mDate;
    Set<String> mDefaultPkgs = new HashSet<String>();
    int mClientVersion;
    String mDevice;

    /**
     * The package tag may repeat, and each occurrence is added to mDefaultPkgs. A non-numeric
     * clientVersion makes Integer.valueOf throw, which read catches and reports as false.
     */
    private void readNode(String nodeName, String value) {
        if ("deviceID".equals(nodeName)) {
            mDeviceID = value;
        } else if ("deviceName".equals(nodeName)) {
            mDeviceName = value;
        } else if ("miuiVersion".equals(nodeName)) {
            mMiuiVersion = value;
        } else if ("account".equals(nodeName)) {
            mAccount = value;
        } else if ("date".equals(nodeName)) {
            mDate = value;
        } else if ("package".equals(nodeName)) {
            mDefaultPkgs.add(value);
        } else if ("clientVersion".equals(nodeName)) {
            mClientVersion = Integer.valueOf(value);
        } else if ("device".equals(nodeName)) {
            mDevice = value;
        }
    }

    /**
     * Returns true only when the whole document parses. A null or missing file gives false. Fields
     * assigned before a parse error stay assigned, because the object is not reset.
     */
    boolean read(File f) {
        if (f == null || !f.exists()) {
            return false;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            XmlPullParserFactory xpf = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = xpf.newPullParser();
            xpp.setInput(is, "UTF-8");
            String nodeName = null;
            String value = null;
            int type = -1;
            // Only START_TAG and TEXT matter: the last tag name is remembered, and the next text
            // node is attached to it.
            while ((type = xpp.next()) != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        nodeName = xpp.getName();
                        break;
                    case XmlPullParser.TEXT:
                        value = xpp.getText();
                        // Skips the newline-led whitespace that write places between elements, so
                        // it is not stored as a field value.
                        if (value.startsWith("\n")) {
                            break;
                        }
                        readNode(nodeName, value);
                        break;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Serializes into a StringWriter before opening the file, so a serialization error leaves the
     * target file unopened. Returns false on any failure.
     */
    boolean write(File file) {
        FileWriter fw = null;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            // Puts the root element on its own line after the XML declaration.
            serializer.text("\n");
            write(serializer);
            serializer.endDocument();
            String result = writer.toString();
            fw = new FileWriter(file);
            fw.write(result);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * A null value becomes an empty element. The newline after each element gives the one-per-line
     * layout that read skips.
     */
    private void addNode(XmlSerializer serializer, String nodeName, String value)
            throws IllegalArgumentException, IllegalStateException, IOException {
        if (value == null) {
            value = "";
        }
        serializer.startTag("", nodeName);
        serializer.text(value);
        serializer.endTag("", nodeName);
        serializer.text("\n");
    }

    /**
     * miuiVersion, device and clientVersion (constant 2) come from the running build, not from the
     * fields, while deviceName, account and date come from the fields. Writing a Metadata loaded
     * from elsewhere therefore records this device's build values for those three tags.
     */
    private void write(XmlSerializer serializer) throws Exception {
        serializer.startTag("", "metaData");
        serializer.text("\n");

        addNode(serializer, "deviceID", mDeviceID);
        addNode(serializer, "deviceName", mDeviceName);
        addNode(serializer, "miuiVersion", Build.VERSION.INCREMENTAL);
        addNode(serializer, "account", mAccount);
        addNode(serializer, "date", mDate);
        addNode(serializer, "clientVersion", String.valueOf(2));
        addNode(serializer, "device", Build.DEVICE);
        for (String pkg : mDefaultPkgs) {
            addNode(serializer, "package", pkg);
        }

        serializer.endTag("", "metaData");
        serializer.text("\n");
    }

    /**
     * A null prefix is treated as an empty string.
     */
    public void dump(PrintWriter pw, String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        pw.println(prefix + "Metadata @ " + mDeviceID);
        pw.println(prefix + "    deviceName: " + mDeviceName);
        pw.println(prefix + "    miuiVersion: " + mMiuiVersion);
        pw.println(prefix + "    account: " + mAccount);
        pw.println(prefix + "    date:" + mDate);
        if (mDefaultPkgs.size() == 0) {
            pw.println(prefix + "    defaultPkgs: none");
        } else {
            pw.println(prefix + "    defaultPkgs: ");
            for (String pkgName : mDefaultPkgs) {
                pw.println(prefix + "        " + pkgName);
            }
        }
        pw.println(prefix + "    clientVersion: " + mClientVersion);
        pw.println();
    }

}
