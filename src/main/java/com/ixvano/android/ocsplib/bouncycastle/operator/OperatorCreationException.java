/*
 * Passes message and cause to OperatorException, which keeps the cause for getCause.
 */
package com.ixvano.android.ocsplib.bouncycastle.operator;

public class OperatorCreationException extends OperatorException {

    public OperatorCreationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
