/*
 * DrmException for authentication errors; both constructors set the error code, and the one taking
 * a cause also logs that cause through DrmLog.
 */
package app.auth.error;

import error.DrmException;

import unnamed.DrmLog;

public class AuthException extends DrmException {

    public AuthException(int errorCode, String messages) {
        super(errorCode, messages);
        setErrorCode(errorCode);
    }

    public AuthException(int errorCode, String messages, Throwable cause) {
        super(errorCode, messages, cause);
        setErrorCode(errorCode);
        DrmLog.logThrowable(cause);
    }

}
