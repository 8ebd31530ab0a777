/*
 * Base for TTML elements with timing. parseAttributes reads common XML attributes and the styling
 * element, then scans every attribute. begin, dur and end become TimeExpression objects, region is
 * kept as text, style goes through Style.parse, and timeContainer maps par or seq to
 * Body.TimeContainer. The getters turn absent times into 0, and getDuration combines them into an
 * end point.
 */
package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

abstract class TimedElement extends XML {
    public static int DEFAULT_DURATION = 7000;

    protected TtmlStylingElement styling;
    protected TimeExpression begin;
    protected TimeExpression dur;
    protected TimeExpression end;
    protected String region;
    protected Style style;
    protected Body.TimeContainer timeContainer;

    public void parseAttributes(XmlPullParser parser) {

        parseCommonAttributes(parser);

        this.styling = (TtmlStylingElement) TtmlParserUtil.parseElement(parser, "http://www.w3.org/ns/ttml#styling");

        // Names are matched exactly against the names the parser reports; any attribute not listed
        // here is ignored.
        for (int i = 0, attrNum = parser.getAttributeCount(); i < attrNum; ++i) {

            String attrName = parser.getAttributeName(i);

            if (attrName != null) {

                if (attrName.equals("begin")) {
                    begin = TimeExpression.parse(parser.getAttributeValue(i));
                } else if (attrName.equals("dur")) {
                    dur = TimeExpression.parse(parser.getAttributeValue(i));
                } else if (attrName.equals("end")) {
                    end = TimeExpression.parse(parser.getAttributeValue(i));
                } else if (attrName.equals("region")) {
                    region = parser.getAttributeValue(i);
                } else if (attrName.equals("style")) {
                    // Style.parse is given the whole parser, not this attribute's value.
                    style = Style.parse(parser);
                } else if (attrName.equals("timeContainer")) {
                    String timeContainerValue = parser.getAttributeValue(i);

                    // Values other than par or seq leave timeContainer as it was.
                    if (timeContainerValue != null) {
                        if (timeContainerValue.equals("par")) {
                            this.timeContainer = Body.TimeContainer.PAR;
                        } else if (timeContainerValue.equals("seq")) {
                            this.timeContainer = Body.TimeContainer.SEQ;
                        }
                    }
                }
            }
        }
    }

    public long getBegin() {
        // Absent times read as 0, so an explicit zero and a missing attribute look the same to
        // callers.
        if (begin == null) {
            return  0;
        }
        return begin.getTime();
    }

    public long getDur(){
        if (dur == null) {
            return  0;
        }
        return dur.getTime();
    }

    public long getEnd(){
        if (end == null) {
            return  0;
        }
        return end.getTime();
    }

    /**
     * This is an end point, not a length. With an end set, it returns that end: end 5000 and begin
     * 1000 give 5000. Otherwise it returns begin plus dur when dur is nonzero: begin 1000 and dur
     * 2000 give 3000, and begin 0 (or absent) with dur 2000 gives 2000.
     */
    public long getDuration() {
        long begin = getBegin();
        long dur = getDur();
        long end = getEnd();

        if (end != 0) {
            return end;
        }
        if (dur != 0) {
            return begin + dur;
        }
        // Begin alone gives 0: begin 1000 with neither end nor dur returns 0.
        return 0;
    }

    public TimedElement() {
        super();
    }

}
