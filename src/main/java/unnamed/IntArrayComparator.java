package unnamed;

/**
 * Contains methods that aid in int array comparison.
 */
public abstract class IntArrayComparator {
    /**
     * Compare each item of two specified int array.
     *
     * @param a1 an int array
     * @param a2 an int array
     * @return 0 if both integer arrays are same; 1 if a1 sorts after a2; -1 otherwise.
     */
    public static int compare(int[] a1, int[] a2) {
        int i1 = 0;
        int i2 = 0;

        // Arrays compare element by element, and the first difference decides. If one array is a
        // prefix of the other, the shorter sorts first: {1,2} against {1,2,0} gives -1.
        while (i1 < a1.length && i2 < a2.length) {
            if (a1[i1] != a2[i2]) {
                // Comparing with > instead of subtracting avoids overflow at extreme int values.
                return a1[i1] > a2[i2] ? 1 : -1;
            }
            i1++;
            i2++;
        }

        if (a1.length == a2.length) {
            return 0;
        }

        return a1.length > a2.length ? 1 : -1;
    }
}
