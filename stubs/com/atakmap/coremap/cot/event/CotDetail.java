// Stand-in for the host: an element of a CoT event's detail.
package com.atakmap.coremap.cot.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One XML element: a name, attributes, inner text and ordered children. Children are held by
 * reference, so a child changed after addChild (or found with getFirstChildByName) changes the
 * event it belongs to.
 */
public class CotDetail {

    final String elementName;
    final Map<String, String> attributes = new LinkedHashMap<>();
    final List<CotDetail> children = new ArrayList<>();
    String innerText;

    /** The event's detail block, named "detail". */
    public CotDetail() {
        this("detail");
    }

    public CotDetail(String elementName) {
        this.elementName = elementName;
    }

    /** Adds or replaces an attribute. A null value is kept as absent. */
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** The attribute's value, or null when it is absent. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** Appends a child after those already added. */
    public void addChild(CotDetail child) {
        children.add(child);
    }

    /** The first direct child at index startIndex or later with the given name, or null. */
    public CotDetail getFirstChildByName(int startIndex, String name) {
        for (int i = startIndex; i < children.size(); i++) {
            CotDetail child = children.get(i);
            if (child.elementName.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public void setInnerText(String text) {
        innerText = text;
    }

    /** The element's text, or null when it has none. */
    public String getInnerText() {
        return innerText;
    }

    /** Writes this element and its children as XML. */
    void writeXml(StringBuilder xml) {
        xml.append('<').append(elementName);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (attribute.getValue() != null) {
                xml.append(' ').append(attribute.getKey()).append("=\"")
                        .append(CotEvent.escape(attribute.getValue())).append('"');
            }
        }
        if (innerText == null && children.isEmpty()) {
            xml.append("/>");
            return;
        }
        xml.append('>');
        if (innerText != null) {
            xml.append(CotEvent.escape(innerText));
        }
        for (CotDetail child : children) {
            child.writeXml(xml);
        }
        xml.append("</").append(elementName).append('>');
    }
}
