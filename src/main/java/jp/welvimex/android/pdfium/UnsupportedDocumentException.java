/*
 * PdfiumException subtype for a file that is not supported, holding only a message.
 */
package jp.welvimex.android.pdfium;

import unnamed.NativeAccess;

/**
 * 対応していないファイルを読み込んだ時に通知されます。
 */
public class UnsupportedDocumentException extends PdfiumException {
    @NativeAccess
    public UnsupportedDocumentException(String message) {
        super(message);
    }
}
