/*
 * Serializes backup metadata to a small XML file and parses it back. write() emits the device,
 * version string, size, encryption flag and account name under one root element. It then lets the
 * subclass's writeContent add its own elements and choose the file name, and finally writes the
 * text to that file under baseDir. read() walks the parser events and hands each element's text to
 * readNode, which fills the matching field. Both methods swallow their I/O and XML errors; only
 * read() reports failure, through its return value.
 */
package com.miui.backup;

import android.os.Build;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public abstract class BaseDescript {
    /**
     * Defaults to the running device's values; read() replaces them only for elements that carry
     * text.
     */
    public String mDevice = Build.DEVICE;

    public String mMiuiVersion = Build.VERSION.INCREMENTAL;

    public String mSize;

    public boolean mHasEncrypt;

    public File mXmlFile;

    public String mXiaomiAccount;

    /**
     * pareName is the most recently opened element name and chiName is its text; names not matched
     * here are ignored. Boolean.valueOf gives true only for "true" in any letter case, so any
     * other text clears mHasEncrypt.
     */
    protected void readNode(String pareName, String chiName) {
        if ("device".equals(pareName)) {
            mDevice = chiName;
        } else if ("miuiVersion".equals(pareName)) {
            mMiuiVersion = chiName;
        } else if ("size".equals(pareName)) {
            mSize = chiName;
        } else if ("hasEncrypt".equals(pareName)) {
            mHasEncrypt = Boolean.valueOf(chiName);
        } else if ("xiaomiAccount".equals(pareName)) {
            mXiaomiAccount = chiName;
        }
    }

    public BaseDescript() {
        this(null, false);
    }

    public BaseDescript(String xiaomiAccount, boolean hasEncrypt) {
        mHasEncrypt = hasEncrypt;
        mXiaomiAccount = xiaomiAccount;
    }

    public void write(File baseDir) {
        XmlSerializer serializer = Xml.newSerializer();
        String descript;
        StringWriter write = new StringWriter();
        FileWriter fileWriter = null;
        try {
            serializer.setOutput(write);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "MIUI-backup");

            addNode(serializer, "device", mDevice);
            addNode(serializer, "miuiVersion", mMiuiVersion);
            addNode(serializer, "size", mSize);
            addNode(serializer, "hasEncrypt", String.valueOf(mHasEncrypt));
            addNode(serializer, "xiaomiAccount", mXiaomiAccount);

            // merge child class for unique description
            String fileName = writeContent(serializer);

            serializer.endTag("", "MIUI-backup");

            serializer.endDocument();
            descript = write.toString();
            // Assigned only after the document is fully serialized, so an exception before this
            // point leaves mXmlFile at its previous value.
            mXmlFile = new File(baseDir, fileName);

            mXmlFile.createNewFile();

            fileWriter = new FileWriter(mXmlFile);
            fileWriter.write(descript);
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                }
            }
        }

    }

    protected void addNode(XmlSerializer serializer, String parent, String value)
            throws IllegalArgumentException, IllegalStateException, IOException{
        // A null value becomes an empty element, so every field is always written; on reading, an
        // empty element produces no TEXT event and the field keeps its current value.
        if (value == null) {
            value = "";
        }

        serializer.startTag("", parent);
        serializer.text(value);
        serializer.endTag("", parent);
    }

    protected abstract String writeContent(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException;

    public boolean read(File descriptionFile) {
        boolean success = false;
        if (descriptionFile.exists()) {
            // Set before parsing, so it points at this file even when read() later returns false.
            mXmlFile = descriptionFile;
            InputStream in = null;
            try {
                in = new FileInputStream(descriptionFile);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                // description files are UTF-8
                parser.setInput(in, "UTF-8");

                // skip to the root tag
                int eventType = parser.getEventType();
                // Stops at the root start tag; the next() call below then moves past it, so the
                // root name never reaches readNode.
                while (eventType != XmlPullParser.END_DOCUMENT &&
                        eventType != XmlPullParser.START_TAG) {
                    eventType = parser.next();
                }

                String nodeName = null;
                String nodeText = null;

                eventType = parser.next();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        nodeText = parser.getText();
                        // Text is paired with the most recent start tag, because end tags do not
                        // reset nodeName.
                        readNode(nodeName, nodeText);
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    }
                    eventType = parser.next();
                }

                // Reached only when the whole document parsed without an IOException or
                // XmlPullParserException.
                success = true;
            } catch (IOException e) {
            } catch (XmlPullParserException e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return success;
    }

    public boolean read(File baseDir, String fileName) {
        File descriptionFile = new File(baseDir, fileName);
        return read(descriptionFile);
    }
}
