/*
 * Accumulates character data in a reusable buffer, alongside a base URI, offset, tag names and a
 * trim flag, and build() turns them into an EpubBook3.NavPoint. build() leaves the state intact,
 * so without reset() the next item's text is appended to the previous item's text.
 */
package unnamed;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

public final class TextBuilder {
    public final StringBuilder buffer;
    public int offset;
    public URI baseUri;
    public List<String> tagNames;
    public boolean trimWhitespace;

    public TextBuilder() {
        this.buffer = new StringBuilder();
        this.offset = 0;
        this.baseUri = null;
        this.tagNames = null;
        this.trimWhitespace = false;
    }

    public void append(CharSequence chars) {
        this.buffer.append(chars);
    }

    public void appendChars(char[] cb, int start, int len) {
        this.buffer.append(cb, start, len);
    }

    public Item build() {
        // Collapses every run of whitespace, newlines included, into one space and then trims the
        // ends; for example "  Part\n\n One " becomes "Part One".
        String text = this.buffer.toString().replaceAll("((\\n|\\s)+)", " ").trim();
        return new EpubBook3.NavPoint(text, this.baseUri, this.offset, this.tagNames, this.trimWhitespace);
    }

    public void reset() {
        this.buffer.setLength(0);
        this.setBaseUri(null);
        this.setOffset(0);
        // The cast picks the varargs call with a null array, which setTagNames stores as a null
        // list rather than an empty one.
        this.setTagNames((String[]) null);
        this.setTrimWhitespace(false);
    }

    public boolean hasBaseUri() {
        return this.baseUri != null;
    }

    public void setTrimWhitespace(boolean trimWhitespace) {
        this.trimWhitespace = trimWhitespace;
    }

    public void setOffset(int offsetValue) {
        // A negative offset throws with no message; zero is accepted.
        if (offsetValue < 0) {
            throw new IllegalArgumentException();
        } else {
            this.offset = offsetValue;
        }
    }

    public void setTagNames(String... names) {
        this.tagNames = null == names ? null : Arrays.asList(names);
    }

    public void setBaseUri(URI baseUriValue) {
        this.baseUri = baseUriValue;
    }
}
