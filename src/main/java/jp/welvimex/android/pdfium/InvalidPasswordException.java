/*
 * PdfiumException subtype for a password that does not match, holding only a message.
 */
package jp.welvimex.android.pdfium;

import unnamed.NativeAccess;

/**
 * パスワードの不整合時に通知されます。
 */
public class InvalidPasswordException extends PdfiumException {
    @NativeAccess
    public InvalidPasswordException(String message) {
        super(message);
    }
}
