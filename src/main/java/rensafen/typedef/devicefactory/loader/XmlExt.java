/*
 * DOM helpers that look only at the direct children of an element. getChild returns the first
 * child element whose node name equals tagName, and getValue returns that child's text content.
 * Either one yields null for a null element or when no child matches.
 */
package rensafen.typedef.devicefactory.loader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlExt {
	public static String getValue(Element node, String tagName) {
		String value = null;

		if (null != node) {
			Element e = getChild(node, tagName);
			if (null != e)
				value = e.getTextContent();
		}

		return value;
	}

	public static Element getChild(Element node, String tagName) {
		Element element = null;

		if (null != node) {
			NodeList childNodes = node.getChildNodes();

			for (int i = 0; i < childNodes.getLength(); i++) {
				Node child = childNodes.item(i);

				// Text, comment and other non-element children are skipped, and grandchildren are
				// never searched.
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					if (child.getNodeName().equals(tagName)) {
						element = (Element) child;
						break;
					}
				}
			}
		}

		return element;
	}
}
