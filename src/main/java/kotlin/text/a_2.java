/*
 * Character helpers: c parses one digit in a given radix, and d compares two characters,
 * optionally ignoring case.
 */
package kotlin.text;

public class a_2 extends CharsKt__CharJVMKt {
    public static Integer c(char ch, int radix) {
        CharsKt.checkRadix(radix);
        Integer digit = CharsKt__CharJVMKt.a(ch, radix);
        // A negative value from a means ch is not a digit in this radix, and that is reported as
        // null.
        if (digit.intValue() < 0) {
            return null;
        }
        return digit;
    }

    public static final boolean d(char c, char c2, boolean ignoreCase) {
        if (c == c2) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperCase = Character.toUpperCase(c);
        char upperCase2 = Character.toUpperCase(c2);
        // Comparing the lowercase forms of the uppercase forms also matches letters whose
        // uppercase forms differ but share a lowercase form.
        if (upperCase == upperCase2 || Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2)) {
            return true;
        }
        return false;
    }
}
