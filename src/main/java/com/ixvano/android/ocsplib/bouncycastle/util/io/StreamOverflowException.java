/*
 * IOException subtype with only the default constructor, so it carries no message or cause.
 */
package com.ixvano.android.ocsplib.bouncycastle.util.io;

import java.io.IOException;

public class StreamOverflowException extends IOException {
}
