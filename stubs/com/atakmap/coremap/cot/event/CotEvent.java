// Stand-in for the host: a Cursor-on-Target event, written and read as CoT XML.
package com.atakmap.coremap.cot.event;

import android.util.Xml;

import com.atakmap.coremap.log.Log;
import com.atakmap.coremap.maps.time.CoordinatedTime;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.time.Instant;

/**
 * A CoT event: uid, type, how, version, access, time/start/stale, an optional point and an
 * optional detail block (held by reference). toString() is the event's CoT XML.
 */
public class CotEvent {

    private static final String TAG = "CotEvent";

    private String uid;
    private String type;
    private String how;
    private String version;
    private String access;
    private CoordinatedTime time;
    private CoordinatedTime start;
    private CoordinatedTime stale;
    private CotPoint point;
    private CotDetail detail;

    /** An empty event; it is not valid until uid, type and the times are set. */
    public CotEvent() {
    }

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHow(String how) {
        this.how = how;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public CoordinatedTime getTime() {
        return time;
    }

    public void setTime(CoordinatedTime time) {
        this.time = time;
    }

    public void setStart(CoordinatedTime start) {
        this.start = start;
    }

    public CoordinatedTime getStale() {
        return stale;
    }

    public void setStale(CoordinatedTime stale) {
        this.stale = stale;
    }

    public CotPoint getCotPoint() {
        return point;
    }

    public void setPoint(CotPoint point) {
        this.point = point;
    }

    public CotDetail getDetail() {
        return detail;
    }

    public void setDetail(CotDetail detail) {
        this.detail = detail;
    }

    /**
     * True when uid and type are non-empty and time, start and stale are set. The order of the
     * times is not checked (an already stale event is valid), nor are point and version.
     */
    public boolean isValid() {
        return uid != null && !uid.isEmpty() && type != null && !type.isEmpty()
                && time != null && start != null && stale != null;
    }

    /** The event as CoT XML; attributes and elements that are not set are left out. */
    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<event");
        appendAttribute(xml, "version", version);
        appendAttribute(xml, "uid", uid);
        appendAttribute(xml, "type", type);
        appendAttribute(xml, "time", time == null ? null : time.toString());
        appendAttribute(xml, "start", start == null ? null : start.toString());
        appendAttribute(xml, "stale", stale == null ? null : stale.toString());
        appendAttribute(xml, "how", how);
        appendAttribute(xml, "access", access);
        xml.append('>');
        if (point != null) {
            xml.append("<point lat=\"").append(point.lat)
                    .append("\" lon=\"").append(point.lon)
                    .append("\" hae=\"").append(point.hae)
                    .append("\" ce=\"").append(point.ce)
                    .append("\" le=\"").append(point.le).append("\"/>");
        }
        if (detail != null) {
            detail.writeXml(xml);
        }
        return xml.append("</event>").toString();
    }

    /**
     * Reads one CoT XML event. Returns null when the text is not an event.
     */
    public static CotEvent parse(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            if (!"event".equals(parser.getName())) {
                return null;
            }
            CotEvent event = new CotEvent();
            event.version = parser.getAttributeValue(null, "version");
            event.uid = parser.getAttributeValue(null, "uid");
            event.type = parser.getAttributeValue(null, "type");
            event.how = parser.getAttributeValue(null, "how");
            event.access = parser.getAttributeValue(null, "access");
            event.time = parseTime(parser.getAttributeValue(null, "time"));
            event.start = parseTime(parser.getAttributeValue(null, "start"));
            event.stale = parseTime(parser.getAttributeValue(null, "stale"));
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("point".equals(parser.getName())) {
                    event.point = new CotPoint(
                            Double.parseDouble(parser.getAttributeValue(null, "lat")),
                            Double.parseDouble(parser.getAttributeValue(null, "lon")),
                            Double.parseDouble(parser.getAttributeValue(null, "hae")),
                            Double.parseDouble(parser.getAttributeValue(null, "ce")),
                            Double.parseDouble(parser.getAttributeValue(null, "le")));
                    readElement(parser);
                } else if ("detail".equals(parser.getName())) {
                    event.detail = readElement(parser);
                } else {
                    readElement(parser);
                }
            }
            return event;
        } catch (Exception e) {
            Log.w(TAG, "Not a CoT event: " + e.getMessage());
            return null;
        }
    }

    /** Reads the element at the parser's start tag, up to and including its end tag. */
    private static CotDetail readElement(XmlPullParser parser) throws Exception {
        CotDetail element = new CotDetail(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.START_TAG) {
                element.addChild(readElement(parser));
            } else if (eventType == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
            eventType = parser.next();
        }
        // Whitespace between child elements is layout, not text.
        if (!text.toString().trim().isEmpty()) {
            element.setInnerText(text.toString());
        }
        return element;
    }

    private static CoordinatedTime parseTime(String text) {
        return text == null ? null : new CoordinatedTime(Instant.parse(text).toEpochMilli());
    }

    private static void appendAttribute(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    /** Escapes text for use in XML attribute values and element text. */
    static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
