package unnamed;

import auth.error.AuthException;

/**
 * Where the licence store reports an error it does not pass on: the DRM log.
 */
public class ErrorHandler {

    public static void report(AuthException e) {
        DrmLog.warn("ErrorHandler", "[" + e.getErrorCode() + "] " + e.getMessage());
        DrmLog.logThrowable(e);
    }
}
