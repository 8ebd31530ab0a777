/*
 * Declares a readable byte channel that also reads bytes, fixed-width numbers, byte arrays and
 * UTF-8 text through an exposed buffer. Most read methods declare EOFException. Each number width
 * has a plain variant and one whose name ends in Le. exhausted, require and skip let callers check
 * and advance the source before reading.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

public interface BufferedSource extends SourceDelegate, ReadableByteChannel {

    Buffer2 buffer();

    boolean exhausted();

    void require(long byteCount) throws EOFException;

    InputStream inputStream();

    byte readByte() throws EOFException;
    short readShort() throws EOFException;
    short readShortLe() throws EOFException;

    int readInt() throws EOFException;
    int readIntLe() throws EOFException;

    long readLong() throws EOFException;
    long readLongLe() throws EOFException;

    void skip(long byteCount);

    byte[] readByteArray(long byteCount) throws EOFException;
    Base64Utils readByteString(long byteCount) throws EOFException;

    String readUtf8(long byteCount) throws EOFException;
    String readUtf8All() throws EOFException;
    String readUtf8Line(long byteCount) throws EOFException;

    long select(Sink sink);
}
