/*
 * PdfiumException subtype for a document that cannot be accessed, holding only a message.
 */
package jp.welvimex.android.pdfium;

import unnamed.NativeAccess;

/**
 * アクセス不能なファイルを読み込んだ際に通知されます。
 */
public class BrokenDocumentException extends PdfiumException {
    @NativeAccess
    public BrokenDocumentException(String message) {
        super(message);
    }
}
