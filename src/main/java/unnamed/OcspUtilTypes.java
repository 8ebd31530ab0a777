package unnamed;

/**
 * Helpers for the OCSP checks' exception handling.
 */
public final class OcspUtilTypes {
    private OcspUtilTypes() {
    }

    /** True when the throwable or one of its causes is of the given type. */
    public static boolean exceptionHasCause(Throwable e, Class<? extends Throwable> type) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }
}
