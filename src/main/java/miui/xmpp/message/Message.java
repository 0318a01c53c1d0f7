/*
 * Carries a message id and body and converts them to and from JSON shaped as
 * {"message":{"id","body"}}. create(byte[]) fills a new instance through load and returns null for
 * null data or rejected input; toString serializes back and yields an empty string while the id is
 * null.
 */
package miui.xmpp.message;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Message {

    private String id = null;
    private String body = null;

    public Message() {
    }

    /**
     * The id is the decimal text of the number, so 7 becomes "7".
     */
    public Message(int intId, String body) {
        String id = String.format("%d", intId);
        this.id = id;
        this.body = body;
    }

    public Message(String id, String body) {
        this.id = id;
        this.body = body;
    }

    public static Message create(byte[] data) {
        if (null == data) {
            return null;
        }

        Message message = new Message();
        if (!message.load(data)) {
            return null;
        }

        return message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setId(int intId) {
        String id = String.format("%d", intId);
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Succeeds whenever the text is JSON with a "message" object; id and body are not required,
     * and optString turns missing ones into empty strings. Malformed JSON is logged and returns
     * false.
     */
    public boolean load(byte[] data) {
        boolean exc = false;
        if (data != null) {
            InputStream stream = new ByteArrayInputStream(data);
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();

            try {
                JSONObject jObjt = new JSONObject(new String(data));
                if (jObjt != null) {
                    JSONObject jMsg = jObjt.optJSONObject("message");
                    if (jMsg != null) {
                        id = jMsg.optString("id");
                        body = jMsg.optString("body");
                        exc = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exc;
    }

    /**
     * Walks every descendant element in document order through the "*" wildcard and returns the
     * first whose tag name matches ignoring case, or null when none match or the node is null.
     */
    private Element getTag(Element node, String tag) {
        if (node != null) {
            NodeList nodes = node.getElementsByTagName("*");
            for (int c = 0; c < nodes.getLength(); c++) {
                Element elem = (Element) nodes.item(c);
                if (elem.getTagName().equalsIgnoreCase(tag)) {
                    return elem;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    public String toString() {
        String str = "";
        // A null body is dropped from the output because org.json removes keys put with a null
        // value.
        if (id != null) {
            JSONObject obj = new JSONObject();
            JSONObject jMsg = new JSONObject();
            try {
                jMsg.put("id", id);
                jMsg.put("body", body);
                obj.put("message", jMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            str = obj.toString();
        }
        return str;
    }
}
