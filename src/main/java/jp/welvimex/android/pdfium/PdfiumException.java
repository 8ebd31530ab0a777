/*
 * Checked base exception for PDF errors; each shown subclass only passes its message here.
 */
package jp.welvimex.android.pdfium;

import unnamed.NativeAccess;

/**
 * PDF関連の各種エラーでこのクラスを継承した派生クラスで例外が通知されます。
 */
public class PdfiumException extends Exception {
    @NativeAccess
    public PdfiumException(String message) {
        super(message);
    }
}
