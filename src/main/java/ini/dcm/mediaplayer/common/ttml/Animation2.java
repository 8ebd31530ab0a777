/*
 * Base for animation elements: only the tag set counts as an animation, and parse always builds a
 * SetAnimation from the parser, whatever tag it is on.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class Animation2 extends TimedElement {

    public static boolean isAnimationTag(String tag) {
        return (tag.equals("set"));
    }

    public Animation2() {

    }

    public static Animation2 parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        return new SetAnimation(parser);
    }

}
