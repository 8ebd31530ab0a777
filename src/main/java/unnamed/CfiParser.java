package unnamed;

import com.talbeza.bookreader.container.cfi.CfiSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EPUB-CFI (Canonical Fragment Identifier) parser.
 * <p>
 * Example Input: "epubcfi(/6/8[id0001]!/4/2,3:2[text0002],/4/2)"
 * </p>
 */
public final class CfiParser {

    public final String input;
    public int position;

    /**
     * Pattern to find square brackets enclosing assertions.
     */
    public static final Pattern bracketPattern = Pattern.compile("\\[(\\^.|[^^])*?]!");

    /**
     * Pattern to find escape char, text assertion, and non-escaped comma.
     */
    public static final Pattern segmentPattern = Pattern.compile(
            "(\\^.|" // escaped char
            + "\\[(?:\\^.|[^\\^])*?\\]" // text assertion
            + ")|"
            + ","); // non-escaped comma

    /**
     * Pattern of spine index part in epub CFI.
     */
    public static final Pattern spinePattern = Pattern.compile("^epubcfi\\(/6/([2468]|[1-9]\\d*[02468])\\D");

    /**
     * Check the CFI is an EPUB CFI.
     *
     * @param cfiString EPUB CFI string which starts with <code>"epubcfi(/6/{spine}!/"</code>
     * @return true if it's an EPUB CFI style.
     */
    public static boolean isEpubCfi(final String cfiString) {
        return cfiString.startsWith("epubcfi(") && cfiString.endsWith(")");
    }

    /**
     * Parse a CFI string into steps.
     *
     * @param cfiString EPUB CFI string which starts with <code>epubcfi(/6/{spine}!/</code>
     * @return list of {@link CfiStep}s
     * @throws CfiSyntaxException cannot parse the CFI
     */
    public static List<CfiStep> parse(final String cfiString) throws CfiSyntaxException {
        final CfiParser parser = new CfiParser(cfiString);
        return parser.parseSteps();
    }

    /**
     * Verify whether the given CFI string is a range CFI.
     *
     * @param cfiString Range CFI string which starts with <code>epubcfi(/6/{spine}!/</code>
     * @return Range CFI or not.
     */
    public static boolean isRangeCfi(final String cfiString) {
        return splitParts(cfiString).size() == 3;
    }

    /**
     * Get an integer spine index from the given CFI string.
     *
     * @param cfiString EPUB CFI string which starts with <code>epubcfi(/6/{spine}!/</code>
     * @return spine index, or -1 when spine index part is invalid
     */
    public static int getSpineIndex(final String cfiString) {
        Matcher matcher = spinePattern.matcher(cfiString);
        if (!matcher.find()) {
            return -1;
        }
        String spineStep = matcher.group(1);
        if (spineStep == null) {
            return -1;
        }
        int i = Integer.parseInt(spineStep);
        return i / 2 - 1;
    }

    /**
     * Convert a range-cfi which does not share all paths into a common range-cfi.
     *
     * @param cfiString Range CFI string which starts with <code>epubcfi(/6/{spine}!/</code>
     * @return Shared path range CFI
     */
    public static String getCommonRangeCfi(final String cfiString) {
        ArrayList<String> parts = splitParts(cfiString);
        if (parts.size() != 3) {
            return cfiString;
        }
        String start = parts.get(0) + parts.get(1);
        String end = parts.get(0) + parts.get(2);

        // search for common CFI path
        int maxLen = Math.min(start.length(), end.length());
        int pos = 0;
        for (int i = 0; i < maxLen; i++) {
            char startPart = start.charAt(i);
            char endPart = end.charAt(i);
            if (startPart != endPart) {
                break;
            }
            if (startPart == '/') {
                pos = i;
            }
        }
        // compose the range-cfi
        StringBuilder newCfi = new StringBuilder();
        newCfi.append("epubcfi(")
                .append(start.substring(0, pos)) // common part
                .append(',')
                .append(start.substring(pos)) // diff part
                .append(',')
                .append(end.substring(pos)) // diff part
                .append(')');
        return newCfi.toString();
    }

    /**
     * Gets CFI string without the first assertion followed by an indirection.
     *
     * @param cfiString Target CFI
     * @return CFI string without assertions
     */
    public static String stripAssertion(final String cfiString) {
        if (!isEpubCfi(cfiString)) {
            return cfiString;
        }
        return bracketPattern.matcher(cfiString).replaceFirst("!");
    }

    public CfiParser(final String cfiString) {
        input = cfiString;
        position = 0;
    }

    /**
     * Read string enclosed by square brackets.
     *
     * @return extracted string
     */
    public String readBracketText() throws CfiSyntaxException {
        StringBuilder sb = new StringBuilder();
        // '^' escapes the next character.
        while (position < input.length() && input.charAt(position) != ']') {
            if (input.charAt(position) == '^') {
                position++;
                if (position >= input.length()) {
                    throw new CfiSyntaxException();
                }
            }
            sb.append(input.charAt(position));
            position++;
        }
        return sb.toString();
    }

    public boolean isDigit(final char ch) {
        return '0' <= ch && ch <= '9';
    }

    public int readNumber() throws CfiSyntaxException {
        int begin = position;
        while (position < input.length() && isDigit(input.charAt(position))) {
            position++;
        }
        try {
            return Integer.parseInt(input.substring(begin, position));
        } catch (NumberFormatException e) {
            throw new CfiSyntaxException(e);
        }
    }

    public CfiStep readStep() throws CfiSyntaxException {
        if (position >= input.length() || input.charAt(position) != '/') {
            throw new CfiSyntaxException();
        }
        position++;
        int index = readNumber();
        String assertion = null;
        if (position < input.length() && input.charAt(position) == '[') {
            position++;
            assertion = readBracketText();
            if (position >= input.length() || input.charAt(position) != ']') {
                throw new CfiSyntaxException();
            }
            position++;
        }
        return new CfiStep(index, assertion);
    }

    public List<CfiStep> parseSteps() throws CfiSyntaxException {
        List<CfiStep> list = new ArrayList<>();
        while (true) {
            if (position > input.length()) {
                throw new CfiSyntaxException();
            } else if (position == input.length() || isSpecialChar(input.charAt(position))) {
                break;
            }
            if (input.charAt(position) == '!') {
                // indirection
                position++;
            }
            list.add(readStep());
        }
        if (list.isEmpty()) {
            throw new CfiSyntaxException();
        }
        // only the last step may have an odd index
        int loopCount = 0;
        for (CfiStep cfiStep : list) {
            if (cfiStep.index % 2 != 0 && loopCount < list.size() - 1) {
                throw new CfiSyntaxException();
            }
            loopCount++;
        }
        return list;
    }

    public boolean isSpecialChar(final char ch) {
        return ch == ':' || ch == '~' || ch == '@';
    }

    /**
     * Split an EPUB CFI string into parts separated by a comma.
     *
     * <p>A comma that is escaped or inside a text assertion is not treated as a separator.</p>
     *
     * @param cfiString EPUB CFI with the format "epubcfi(" + CFI + ")"
     * @return String parts extracted from CFI parts including an empty substring
     */
    /** Writes parsed steps back as an EPUB CFI, "epubcfi(/6/4[id]!/...)". */
    public static String normalize(final List<CfiStep> steps) {
        StringBuilder sb = new StringBuilder("epubcfi(");
        int count = 0;
        for (CfiStep step : steps) {
            sb.append('/').append(step.index);
            if (step.assertion != null) {
                sb.append('[').append(step.assertion.replaceAll("([\\^\\[\\],()])", "^$1")).append(']');
            }
            if (++count == 2 && steps.size() > 2) {
                sb.append('!');
            }
        }
        return sb.append(')').toString();
    }

    public static ArrayList<String> splitParts(final String cfiString) {
        ArrayList<String> parts = new ArrayList<>();
        if (!isEpubCfi(cfiString)) {
            return parts;
        }

        final String body = cfiString.substring(8, cfiString.length() - 1);

        Matcher matcher = segmentPattern.matcher(body);
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                // escaped char, or a bracketed text assertion.
                sb.append(body.substring(pos, matcher.end()));
            } else {
                // a non-escaped comma.
                sb.append(body.substring(pos, matcher.start()));
                parts.add(sb.toString());
                sb.setLength(0);
            }
            pos = matcher.end();
        }
        if (pos < body.length()) {
            sb.append(body.substring(pos));
        }
        if (sb.length() > 0) {
            parts.add(sb.toString());
        }
        return parts;
    }
}
