/*
 * Provides equality, copying and hashing for byte and char arrays that accept null without
 * throwing, plus an iterator over an Object array. The hash helpers walk elements from last to
 * first.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class ArrayUtils {
    /**
     * Compares two byte arrays for equality.
     *
     * @param a first array
     * @param b second array
     * @return true if a equal b, false otherwise.
     */
    public static boolean byteArraysEqual(byte[] a, byte[] b) {
        // The same-reference check also covers both arguments being null, so two nulls compare
        // equal, while exactly one null compares unequal.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        if (a.length != b.length) {
            return false;
        }

        for (int i = 0; i != a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }
    public static boolean charArraysEqual(char[] a, char[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        if (a.length != b.length) {
            return false;
        }

        for (int i = 0; i != a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null for null input, otherwise a new array of the same length with the contents
     * copied.
     */
    public static byte[] cloneBytes(byte[] a) {
        if (a == null) {
            return null;
        }

        byte[] rv = new byte[a.length];

        System.arraycopy(a, 0, rv, 0, a.length);

        return rv;
    }

    public static int byteArrayHash(final byte[] data) {
        if (data == null) {
            return 0;
        }

        // Seeding with length plus one makes an empty array hash to 1, which differs from null's
        // 0.
        int     k = data.length + 1;

        for (int i = data.length - 1; i >= 0; i--)
        {
            // Multiplication binds before XOR: for {1}, k=2 and then 514^1=515. Bytes are
            // sign-extended, so {-1} gives 514^-1=-515, and long arrays simply wrap in int
            // arithmetic.
            k = 257 * k ^ data[i];
        }

        return k;
    }

    public static int charArrayHash(final char[] data) {
        if (data == null) {
            return 0;
        }

        int     k = data.length + 1;

        // Same scheme as byteArrayHash, but char values are unsigned, so they are never
        // sign-extended.
        for (int i = data.length - 1; i >= 0; i--)
        {
            k = 257 * k ^ data[i];
        }

        return k;
    }

    public static class ArrayIterator
            implements Iterator {
        public int position;
        public final Object[] array;

        public ArrayIterator(Object[] array) {
            this.position = 0;
            this.array = array;
        }

        public boolean hasNext() {
            return this.position < this.array.length;
        }

        public Object next() {
            // Throws once position reaches the array length, the same point at which hasNext turns
            // false.
            if (this.position == this.array.length) {
                throw new NoSuchElementException("Out of elements: " + this.position);
            } else {
                Object[] elements = this.array;
                int index = this.position++;
                return elements[index];
            }
        }

        public void remove() {
            throw new UnsupportedOperationException("Cannot remove element from an Array.");
        }
    }
}
