/*
 * Checks how Paragraph reads a TTML p element, with Robolectric providing Android's Xml pull
 * parser: parse moves the parser onto the element's start tag and hands it to the constructor,
 * then each test reads back the text or the duration.
 */
package ini.dcm.mediaplayer.common.ttml;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/** A TTML subtitle paragraph: its joined text and its end point. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParagraphTest {

    private static Paragraph parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag skips the document start, so Paragraph is given a parser that is already on the
        // p start tag.
        parser.nextTag();
        return new Paragraph(parser);
    }

    @Test
    public void keepsSpacesAroundSpans() throws Exception {
        // The newlines and indentation at the edges are dropped, but the single space on each side
        // of the span is kept, so the three words come out separated by one space each.
        assertEquals("Hello big world", parse("<p>\n Hello <span>big</span> world\n</p>").getText());
    }

    @Test
    public void endsAfterDurationFromZero() throws Exception {
        // begin 0s plus dur 2s gives 2000, so the duration is reported in milliseconds.
        assertEquals(2000, parse("<p begin=\"0s\" dur=\"2s\">Hi</p>").getDuration());
    }
}
