/*
 * Wraps an array as a fixed-size list backed by that same array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayLists {
    public static List toList(Object[] elements) {
        return Arrays.asList(elements);
    }
}
