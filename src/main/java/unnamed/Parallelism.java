/*
 * Validates a parallelism level and rejects zero or negatives with an IllegalArgumentException;
 * for example 0 fails and 1 passes.
 */
package unnamed;

public abstract class Parallelism {
    public static final void checkParallelism(int parallelism) {
        if (parallelism < 1) {
            throw new IllegalArgumentException(("Expected positive parallelism level, but got " + parallelism).toString());
        }
    }
}
