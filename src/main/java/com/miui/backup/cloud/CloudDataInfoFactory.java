/*
 * Builds the matching CloudDataInfo subclass from a saved XML record, taken either from a file or
 * from a parser already in use. The file variant opens the stream, steps the parser past the
 * document start and delegates to the parser variant. The parser variant searches for a DataInfo
 * element and lets the new object read the rest of it.
 */
package com.miui.backup.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CloudDataInfoFactory {
    public static CloudDataInfo createDataInfo(File inputFile) {
        // A missing file yields null without opening anything.
        if (!inputFile.exists()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(inputFile);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");
            parser.next();
            // On IO or XML errors the stack trace is printed and null is returned. The stream is
            // closed in every case by the finally block.
            return createDataInfo(parser);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static CloudDataInfo createDataInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            return null;
        }
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
            case XmlPullParser.START_TAG:
                if ("DataInfo".equals(parser.getName())) {
                    // Takes the first attribute by index, relying on write putting type first.
                    String type = parser.getAttributeValue(0);
                    // Only CloudAppDataInfo is recognised. Any other type keeps scanning until the
                    // DataInfo end tag, which returns null.
                    if ("CloudAppDataInfo".equals(type)) {
                        CloudDataInfo dataInfo = new CloudAppDataInfo();
                        return dataInfo.read(parser) ? dataInfo : null;
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                if ("DataInfo".equals(parser.getName())) {
                    return null;
                }
                break;
            default:
                break;
            }
            event = parser.next();
        }
        return null;
    }
}
