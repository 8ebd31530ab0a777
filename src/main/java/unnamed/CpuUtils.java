/*
 * Returns the processor count that the Java runtime reports as available.
 */
package unnamed;

public abstract class CpuUtils {
    public static int getCpuCount() {
        Runtime rt = Runtime.getRuntime();
        return rt.availableProcessors();
    }
}
