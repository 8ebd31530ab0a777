/*
 * Minimal contract for a file source: a path plus a readability check.
 */
package jp.co.ralbedor.android.cypherdrm;

public interface FileHandle {
    String getPath();
    boolean isValid();
}
