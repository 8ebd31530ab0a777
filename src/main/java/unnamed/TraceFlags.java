/*
 * Holds a tracing switch fixed at false and four per-thread slots created once at class load;
 * isEnabled always returns false.
 */
package unnamed;

public abstract class TraceFlags
{
    public static final boolean ENABLED = false;
    public static final ThreadLocal[] threadLocals;
    
    static {
        threadLocals = new ThreadLocal[4];
        for (int i = 0; i < TraceFlags.threadLocals.length; ++i) {
            TraceFlags.threadLocals[i] = new ThreadLocal();
        }
    }
    
    public static final boolean isEnabled() {
        return TraceFlags.ENABLED;
    }
}
