/*
 * Declares a single no-argument release method for implementing classes.
 */
package unnamed;

public interface Releasable {
    public void release();
}
