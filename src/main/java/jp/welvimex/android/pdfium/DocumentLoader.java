package jp.welvimex.android.pdfium;

import java.io.Closeable;

import unnamed.NativeAccess;

/**
 * The interface carries NativeAccess, so keep method names and signatures unchanged. close() comes
 * from Closeable.
 */
@NativeAccess
public interface DocumentLoader extends Closeable {
    /**
     * Read |size| bytes from |position| into |buffer|.
     */
    int getBlock(byte[] buffer, long position, int size);

    /**
     * Return the total size of the file stream, in bytes.
     */
    long getFileLength();
}
