package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A set element: a styling change over its timed interval. Its timing and styling attributes are
 * read; it has no children of its own, so the parser is walked to its end tag.
 */
class SetAnimation extends Animation2 {

    public SetAnimation(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        parseAttributes(parser);
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.END_TAG && tag != null && tag.equals(parser.getName())) {
                return;
            }
            eventType = parser.next();
        }
    }
}
