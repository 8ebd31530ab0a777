package app.auth.error;

import error.DrmException;

public class CodedException extends DrmException
{
    /**
     * getErrorCode and setErrorCode both use this field, so they ignore any code DrmException
     * keeps itself.
     */
    public int errorCode2;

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
        return errorCode2;
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.errorCode2 = errorCode;
    }
}
