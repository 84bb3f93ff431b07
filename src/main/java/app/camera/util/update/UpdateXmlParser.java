/*
 * Walks the XML stream event by event and keeps the text of every version, name and url element in
 * a map keyed by tag name. Parse and I/O errors propagate to the caller.
 */
package app.camera.util.update;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the update XML: the text of its version, name and url elements.
 */
public class UpdateXmlParser {
    public HashMap<String, String> parse(InputStream inputStream) throws Exception {
        HashMap<String, String> info = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, "UTF-8");
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // Tags are matched at any depth. If a tag repeats, the last value wins; a missing
                // tag is simply absent from the map.
                if ("version".equals(tag) || "name".equals(tag) || "url".equals(tag)) {
                    info.put(tag, parser.nextText());
                }
            }
        }
        return info;
    }
}
