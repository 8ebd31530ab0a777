package unnamed;

import java.io.Serializable;

/**
 * Simple mutable box to hold an arbitrary value.
 */
public final class Box implements Serializable {
    /** The value. */
    public Object value;

    /**
     * A null value renders as "null".
     */
    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
