/*
 * DrmException whose error code lives in the public field codedErrorCode: the overridden setter
 * writes it, the getter reads it, and both constructors set it after calling super.
 */
package app.auth.error;

import error.DrmException;

public class CodedException extends DrmException
{
    public int codedErrorCode;

    public CodedException(int errorCode, String messages) {
        super(errorCode, messages);
        setErrorCode(errorCode);
    }

    public CodedException(int errorCode, String messages, Throwable cause) {
        super(errorCode, messages, cause);
        setErrorCode(errorCode);
    }

    @Override
    public int getErrorCode() {
        return codedErrorCode;
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.codedErrorCode = errorCode;
    }
}
