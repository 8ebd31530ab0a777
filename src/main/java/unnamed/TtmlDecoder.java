/*
 * Parses a TTML document from bytes into a tree of TtmlNodeBuilder and TextNodeBuilder nodes that
 * keeps names, namespace declarations and attributes, and gives each element begin and end times
 * in microseconds. decode scans the top level: the tt element becomes the root and supplies the
 * frame-rate parameters, and each head or body element is built recursively by parseNode.
 * parseNodeAttributes resolves begin, end and dur through parseTimeExpression, offsetting them by
 * the parent's begin time. The finished tree is returned wrapped in a TtmlSubtitle.
 */
package unnamed;

import com.google.android.exoplayer2.text.SubtitleDecoderException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TtmlDecoder extends SimpleSubtitleDecoder {

	/**
	 * Sentinel meaning that a begin, end or dur was not given.
	 */
	private static final long TIME_UNSET = -9223372036854775807L;

	/**
	 * Effective rate 30, sub-frame rate 1 and tick rate 1, used until a tt element supplies its
	 * own parameters.
	 */
	public static final FrameRate DEFAULT_FRAME_RATE = new FrameRate(30, 1, 1);

	/**
	 * Hours take at least two digits, minutes and seconds exactly two, then either a decimal
	 * fraction of seconds or a frame count with optional sub-frames, e.g. 01:02:03.5 or
	 * 01:02:03:12.1.
	 */
	public static final Pattern clockTimePattern = Pattern
			.compile("^([0-9][0-9]+):([0-9][0-9]):([0-9][0-9])(?:(\\.[0-9]+)|:([0-9][0-9])(?:\\.([0-9]+))?)?$");

	/**
	 * A number with optional decimals followed by one unit, e.g. 1.5s or 90t.
	 */
	public static final Pattern offsetTimePattern = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)(h|m|s|ms|f|t)$");

	public final XmlPullParserFactory parserFactory;

	public TtmlDecoder()
	{
		super("TtmlTimeOnlyDecoder");
		try {
			parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
		} catch (XmlPullParserException e) {
			throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
		}
	}

	@Override
	public SegmentIndex decode(byte[] data, int length, final boolean reset) throws SubtitleDecoderException {
		try {
			XmlPullParser xmlParser = parserFactory.newPullParser();
			TtmlNodeBuilder root = null;

			xmlParser.setInput(new ByteArrayInputStream(data, 0, length), null);
			int eventType = xmlParser.getEventType();
			FrameRate frameRate = DEFAULT_FRAME_RATE;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String name = xmlParser.getName();
						// Each tt start tag replaces root and frameRate, so with several tt
						// elements only the last one survives.
						if ("tt".equals(name)) {
							root = new TtmlNodeBuilder(name, xmlParser.getPrefix());
							frameRate = parseFrameRate(xmlParser);
							parseNodeAttributes(xmlParser, root, null, frameRate);
						}
						else if ("head".equals(name) || "body".equals(name)) {
							if (root == null) {
								throw new SubtitleDecoderException("no root TT");
							}
							// head and body get no parent, so their times are not offset by the tt
							// element's begin. parseNode leaves the parser on their end tag, which
							// the next() below steps past.
							root.addChild(parseNode(xmlParser, null, frameRate));
						}
						break;
					case XmlPullParser.TEXT:
						// Text outside head and body, such as whitespace between them, is kept as
						// children of root, while text before tt is dropped.
						if (root != null) {
							root.addChild(new TextNodeBuilder(xmlParser.getText()));
						}
						break;
					default:
						break;
				}
				eventType = xmlParser.next();
			}

			if (root == null) {
				throw new SubtitleDecoderException("no root TT");
			}

			return new TtmlSubtitle(root);
		}
		catch (XmlPullParserException e) {
			throw new SubtitleDecoderException("Unable to decode source", e);
		}
		catch (IOException e) {
			throw new IllegalStateException("Unexpected error when reading input.", e);
		}
	}
	
	/**
	 * Requires the parser to be on the element's start tag. Each recursive call consumes a nested
	 * element up to its own end tag, so the END_TAG seen here closes this node, and the parser is
	 * left on it.
	 */
	public final TtmlNodeBuilder parseNode(XmlPullParser parser, TtmlNodeBuilder parent, FrameRate frameRate)
			throws SubtitleDecoderException, IOException, XmlPullParserException {
		String name = parser.getName();
		String prefix = parser.getPrefix();
		final TtmlNodeBuilder node = new TtmlNodeBuilder(name, prefix);
		parseNodeAttributes(parser, node, parent, frameRate);
		// Steps past the start tag before the loop, which handles the current event and advances
		// only at its bottom.
		parser.next();

		OUTER: while (true) {
			switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					node.addChild(parseNode(parser, node, frameRate));
					break;
				case XmlPullParser.TEXT:
					node.addChild(new TextNodeBuilder(parser.getText()));
					break;
				case XmlPullParser.END_TAG:
					break OUTER;
			}
			parser.next();
		}

		return node;
	}

	/**
	 * Reads the frame rate, frame rate multiplier, sub-frame rate and tick rate parameters of the
	 * current element, using the defaults where they are absent.
	 */
	public final FrameRate parseFrameRate(XmlPullParser xmlParser) throws SubtitleDecoderException {
		int frameRate = 30;
		String frameRateString = xmlParser.getAttributeValue("http://www.w3.org/ns/ttml#parameter", "frameRate");
		if (frameRateString != null) {
			frameRate = parseInt(frameRateString);
		}
		float frameRateMultiplier = 1;
		String frameRateMultiplierString = xmlParser.getAttributeValue("http://www.w3.org/ns/ttml#parameter", "frameRateMultiplier");
		if (frameRateMultiplierString != null) {
			// Exactly one space must separate the two integers: "1000 1001" gives about 0.999,
			// making 30 frames about 29.97, while a doubled space yields three parts and fails.
			String[] parts = frameRateMultiplierString.split(" ");
			if (parts.length != 2) {
				throw new SubtitleDecoderException("frameRateMultiplier doesn't have 2 parts");
			}
			float numerator = parseInt(parts[0]);
			float denominator = parseInt(parts[1]);
			frameRateMultiplier = numerator / denominator;
		}
		int subFrameRate = DEFAULT_FRAME_RATE.subFrameRate;
		String subFrameRateString = xmlParser.getAttributeValue("http://www.w3.org/ns/ttml#parameter", "subFrameRate");
		if (subFrameRateString != null) {
			subFrameRate = parseInt(subFrameRateString);
		}
		int tickRate = DEFAULT_FRAME_RATE.tickRate;
		String tickRateString = xmlParser.getAttributeValue("http://www.w3.org/ns/ttml#parameter", "tickRate");
		if (tickRateString != null) {
			tickRate = parseInt(tickRateString);
		}
		return new FrameRate(frameRate * frameRateMultiplier, subFrameRate, tickRate);
	}

	/**
	 * Copies the namespace declarations and attributes of the current element to {@code node} and
	 * sets its begin and end times, offset by the begin time of {@code parent} and falling back to
	 * its end time.
	 *
	 * @param xmlParser The parser positioned on the element.
	 * @param node The node receiving the attributes.
	 * @param parent Parent node, or null.
	 * @param frameRate Frame rate of the content.
	 */
	public static void parseNodeAttributes(XmlPullParser xmlParser, TtmlNodeBuilder node, TtmlNodeBuilder parent, FrameRate frameRate)
			throws SubtitleDecoderException, XmlPullParserException {
		// The counts at depth - 1 and at depth bound the declarations made on this element itself,
		// so inherited declarations are not copied again.
		for (int i = xmlParser.getNamespaceCount(xmlParser.getDepth() - 1); i < xmlParser.getNamespaceCount(xmlParser
				.getDepth()); i++) {
			String prefix = xmlParser.getNamespacePrefix(i);
			String nameSpace = xmlParser.getNamespaceUri(i);
			if (prefix == null) {
				// A default namespace is stored under the name xmlns, and a prefixed one under its
				// prefix with xmlns as the namespace.
				node.addAttribute("xmlns", null, nameSpace);
			} else {
				node.addAttribute(prefix, "xmlns", nameSpace);
			}
		}

		int attributeCount = xmlParser.getAttributeCount();

		long begin = TIME_UNSET;
		long end = TIME_UNSET;
		long duration = TIME_UNSET;

		for (int i = 0; i < attributeCount; i++) {
			String attributeName = xmlParser.getAttributeName(i);
			String attributeNamespace = xmlParser.getAttributePrefix(i);
			String attributeValue = xmlParser.getAttributeValue(i);
			node.addAttribute(attributeName, attributeNamespace, attributeValue);

			// Matches on the local name whatever the prefix; every attribute, timing ones
			// included, is also kept on the node.
			switch (attributeName) {
				case "begin":
					begin = parseTimeExpression(attributeValue, frameRate);
					break;
				case "end":
					end = parseTimeExpression(attributeValue, frameRate);
					break;
				case "dur":
					duration = parseTimeExpression(attributeValue, frameRate);
					break;
			}
		}

		// Example: parent begin 10 s with begin="2s" dur="3s" gives begin 12 s and, since end is
		// absent, end 15 s; dur is added after the offset, so it is not offset twice.
		if (parent != null && parent.beginTimeUs != TIME_UNSET) {
			if (begin != TIME_UNSET) {
				begin += parent.beginTimeUs;
			}
			if (end != TIME_UNSET) {
				end += parent.beginTimeUs;
			}
		}

		// An explicit end wins over dur, and dur counts only when begin is also set.
		if (end == TIME_UNSET) {
			if (duration != TIME_UNSET && begin != TIME_UNSET) {
				end = begin + duration;
			}
			else if (parent != null && parent.endTimeUs != TIME_UNSET) {
				// If the end isn't set we inherit the end of the parent.
				end = parent.endTimeUs;
			}
		}

		node.setTimes(begin, end);
	}

	/**
	 * Parses a clock time or offset time expression.
	 *
	 * @param time           A string that includes the time expression.
	 * @param frameRate      Frame rate of the content.
	 * @return The parsed timestamp in microseconds.
	 */
	public static long parseTimeExpression(String time, FrameRate frameRate) throws SubtitleDecoderException {
		Matcher matcher = clockTimePattern.matcher(time);
		if (matcher.matches()) {
			// Example: 00:01:02.5 gives 62 + 0.5 s, returned as 62500000; 00:00:01:15 at 30 frames
			// per second adds 15 / 30 and gives 1500000.
			double value = (Long.parseLong(matcher.group(1)) * 3600L)
					+ (Long.parseLong(matcher.group(2)) * 60L) + Long.parseLong(matcher.group(3));
			String fraction = matcher.group(4);
			value += fraction != null ? Double.parseDouble(fraction) : 0;
			String frames = matcher.group(5);
			// A long divided by a float is float division, so a frame count keeps its fraction of
			// a second.
			value += frames != null ? Long.parseLong(frames) / frameRate.effectiveFrameRate : 0;
			String subframes = matcher.group(6);
			value += subframes != null ? ((double) Long.parseLong(subframes)) / frameRate.subFrameRate /
					frameRate.effectiveFrameRate : 0;
			return (long) (value * 1000000L);
		}
		matcher = offsetTimePattern.matcher(time);
		if (matcher.matches()) {
			double value = Double.parseDouble(matcher.group(1));
			switch (matcher.group(2)) {
				case "h":
					value *= 3600L * 1000000L;
					break;
				case "m":
					value *= 60 * 1000000;
					break;
				case "s":
					value *= 1000000;
					break;
				case "ms":
					value *= 1000;
					break;
				case "f":
					// Frame counts divide by the effective rate and tick counts by the tick rate,
					// e.g. 90t at tick rate 1 gives 90000000.
					value = (value / frameRate.effectiveFrameRate) * 1000000;
					break;
				case "t":
					value = (value / frameRate.tickRate) * 1000000;
					break;
				default:
					break;
			}
			return (long) value;
		}
		throw new SubtitleDecoderException("Malformed time expression: " + time);
	}

	public static int parseInt(String s) throws SubtitleDecoderException {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new SubtitleDecoderException("number format error: " + s, e);
		}
	}

	/**
	 * Immutable timing parameters in which effectiveFrameRate already includes the multiplier.
	 */
	public static final class FrameRate {

		public final float effectiveFrameRate;
		public final int subFrameRate;
		public final int tickRate;

		public FrameRate(float effectiveFrameRate, int subFrameRate, int tickRate) {
			this.effectiveFrameRate = effectiveFrameRate;
			this.subFrameRate = subFrameRate;
			this.tickRate = tickRate;
		}

	}
}
