/*
 * Adapts any Appendable to the Writer API. asWriter returns an existing Writer unchanged and wraps
 * anything else in AppendableWriter. That wrapper forwards every write and append straight to the
 * target without buffering, so flush and close do nothing and never close the target. Char-array
 * writes reuse one CharArraySequence, which views the caller's array in place so the target can
 * read just the requested range. writeTo passes its arguments to DerEncoder.ELEMENT in (out, src)
 * order.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

/**
 * Static utilities for writers and appendables.
 */
public abstract class AppendableWriters {

    public static void writeTo(JsonElement2 src, DerValue out) throws IOException {
        DerEncoder.ELEMENT.write(out, src);
    }

    /**
     * Gets a {@code Writer} for an {@code Appendable}.  If it's already a {@code Writer},
     * then a cast is returned instead of a wrapper.
     *
     * @param appendable
     *         The appendable to wrap.
     * @return The resulting writer.
     */
    public static Writer asWriter(Appendable appendable) {
        return (appendable instanceof Writer) ? (Writer) appendable : new AppendableWriter(appendable);
    }

    /**
     * Adapts an {@link Appendable} to a {@link Writer}.
     */
    public static final class AppendableWriter extends Writer {

        public final Appendable target;
        /**
         * A single reusable view that every char-array write re-points at the caller's array.
         */
        public final CharArraySequence buffer;

        public AppendableWriter(Appendable target) {
            this.buffer = new CharArraySequence();
            this.target = target;
        }

        @Override
        public Writer append(CharSequence csq) throws IOException {
            target.append(csq);
            return this;
        }

        @Override
        public Writer append(CharSequence csq, int start, int end) throws IOException {
            target.append(csq, start, end);
            return this;
        }

        @Override
        public void write(int c) throws IOException {
            // The cast keeps only the low 16 bits of c, which is the char that Writer.write(int)
            // defines.
            target.append((char) c);
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            // The view spans the whole array, so the range is expressed in array indexes: off 2
            // and len 3 select chars 2 through 4 with an end of 5.
            buffer.setChars(cbuf);
            target.append(buffer, off, off + len);
        }

        @Override
        public void write(String str, int off, int len) throws IOException {
            // Rejects a null string up front; otherwise Appendable.append would write the text
            // "null" instead of failing.
            Objects.requireNonNull(str);
            target.append(str, off, off + len);
        }

        @Override
        public void flush() {
            // noop
        }

        @Override
        public void close() {
            // noop
        }

        public static class CharArraySequence implements CharSequence {

            public char[] chars;
            public String cached;

            public void setChars(char[] target) {
                this.chars = target;
                // Drops the string cached for the previous array so toString cannot return stale
                // text.
                this.cached = null;
            }

            @Override
            public int length() {
                return chars.length;
            }

            @Override
            public char charAt(int index) {
                return chars[index];
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                // Copies only the requested range into a new String; the length is end minus
                // start.
                return new String(chars, start, end - start);
            }

            @Override
            public String toString() {
                // Builds the whole-array string once and reuses it until the next setChars; later
                // edits to the same array are not reflected.
                if (cached == null) {
                    cached = new String(chars);
                }
                return cached;
            }
        }
    }
}
