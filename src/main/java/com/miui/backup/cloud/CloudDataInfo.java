/*
 * Holds the descriptive fields shared by cloud data records and converts them to and from a small
 * XML document. write(File) builds a DataInfo element whose type attribute comes from the
 * constructor. It writes one child element per field, followed by subclass content from
 * writeContent. read walks a parser positioned inside that element and hands each tag name and its
 * text to readNode, which subclasses can extend for their own tags. The layout written here,
 * including the newline text between elements, is the one read expects.
 */
package com.miui.backup.cloud;

import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

abstract class CloudDataInfo {

    /**
     * Written as the type attribute, which CloudDataInfoFactory reads to choose the subclass to
     * build.
     */
    private String mType;

    CloudDataInfo(String type) {
        mType = type;
    }

    String mPkgName;
    String mLabel;
    String mDate;
    String mDeviceID;
    long mSize;
    String mMiuiVersion;
    String mAccount;
    String mDevice;
    int mClientVersion;

    /**
     * Unknown tag names are ignored, so extra elements from writeContent pass through unless a
     * subclass override handles them. size and clientVersion are parsed as numbers: for example,
     * text 2048 under size sets mSize to 2048. Non-numeric text throws, which makes read return
     * false.
     */
    protected void readNode(String nodeName, String value) {
        if ("pkgName".equals(nodeName)) {
            mPkgName = value;
        } else if ("date".equals(nodeName)) {
            mDate = value;
        } else if ("label".equals(nodeName)) {
            mLabel = value;
        } else if ("deviceID".equals(nodeName)) {
            mDeviceID = value;
        } else if ("size".equals(nodeName)) {
            mSize = Long.valueOf(value);
        } else if ("miuiVersion".equals(nodeName)) {
            mMiuiVersion = value;
        } else if ("clientVersion".equals(nodeName)) {
            mClientVersion = Integer.valueOf(value);
        } else if ("account".equals(nodeName)) {
            mAccount = value;
        } else if ("device".equals(nodeName)) {
            mDevice = value;
        }
    }

    boolean read(XmlPullParser parser) {
        if (parser == null) {
            return false;
        }
        try {
            boolean done = false;
            // Holds the most recent start tag name so that the following text event can be paired
            // with it.
            String key = null;
            while (!done) {
                switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    key = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // Skips the newline separators that addNode and write emit between elements,
                    // so they are not stored as values.
                    if (!text.startsWith("\n")) {
                        readNode(key, text);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Stops at the closing DataInfo tag, leaving the parser just after this
                    // record.
                    if ("DataInfo".equals(parser.getName())) {
                        done = true;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    break;
                default:
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void addNode(XmlSerializer serializer, String nodeName, String value)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // A null field is written as an empty element rather than left out, so every tag is
        // present.
        if (null == value) {
            value = "";
        }
        serializer.startTag("", nodeName);
        serializer.text(value);
        serializer.endTag("", nodeName);
        // The newline after each element matches the text that read deliberately skips.
        serializer.text("\n");
    }

    boolean write(File xmlFile) {
        FileWriter writer = null;
        XmlSerializer serializer = Xml.newSerializer();
        // Serializes into memory first, so the target file is opened only after the whole document
        // has been built. An exception before that point leaves an existing file untouched.
        StringWriter sw = new StringWriter();
        try {
            serializer.setOutput(sw);
            serializer.startDocument("UTF-8", true);
            serializer.text("\n");
            write(serializer);
            serializer.endDocument();
            String s = sw.toString();
            writer = new FileWriter(xmlFile);
            writer.write(s);
            writer.close();
            return true;
        } catch (Exception ex) {
            // Any failure, during serialization or during file writing, is reported only as false.
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void write(XmlSerializer serializer) throws Exception {
        serializer.startTag("", "DataInfo");
        // The type attribute is written first and is the only attribute, which is why the factory
        // can read it at index 0.
        serializer.attribute("", "type", mType);
        serializer.text("\n");
        addNode(serializer, "pkgName", mPkgName);
        addNode(serializer, "date", mDate);
        addNode(serializer, "label", mLabel);
        addNode(serializer, "deviceID", mDeviceID);
        addNode(serializer, "size", String.valueOf(mSize));
        addNode(serializer, "account", mAccount);
        addNode(serializer, "miuiVersion", mMiuiVersion);
        addNode(serializer, "clientVersion", String.valueOf(mClientVersion));
        addNode(serializer, "device", mDevice);

        // Subclass content goes after the common fields and inside the DataInfo element.
        writeContent(serializer);
        serializer.endTag("", "DataInfo");
        serializer.text("\n");
    }

    protected abstract void writeContent(XmlSerializer xmlSerializer) throws Exception;

    //*************************************************************************
    // for debug
    //*************************************************************************

    public void dump(PrintWriter pw, String prefix) {
        // A null prefix prints as nothing in front of each line.
        if (prefix == null) {
            prefix = "";
        }
        pw.println(prefix + "DataInfo: " + this.toString());
        pw.println(prefix + "    type: " + mType);
        pw.println(prefix + "    pkgName: " + mPkgName);
        pw.println(prefix + "    date: " + mDate);
        pw.println(prefix + "    label: " + mLabel);
        pw.println(prefix + "    deviceID: " + mDeviceID);
        pw.println(prefix + "    size: " + mSize);
        pw.println(prefix + "    account: " + mAccount);
        pw.println(prefix + "    miuiVersion: " + mMiuiVersion);
        pw.println(prefix + "    clientVersion: " + mClientVersion);
        pw.println(prefix + "    device: " + mDevice);
    }
}
