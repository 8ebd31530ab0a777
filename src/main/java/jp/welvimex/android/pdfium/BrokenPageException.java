/*
 * PdfiumException subtype for a page that cannot be accessed, holding only a message.
 */
package jp.welvimex.android.pdfium;

import unnamed.NativeAccess;

/**
 * アクセス不能なページを読み込んだ時に通知されます。
 */
public class BrokenPageException extends PdfiumException {
    @NativeAccess
    public BrokenPageException(String message) {
        super(message);
    }
}
