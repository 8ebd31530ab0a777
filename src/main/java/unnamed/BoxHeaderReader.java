/*
 * Fills the inherited time fields for one table entry by reading at fixed offsets from that
 * entry's start, passing one eight-byte buffer set to spec's byte order to every read.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BoxHeaderReader extends TimeInfo {
    public BoxHeaderReader(ByteReader byteReader, EndianSpec spec, long index) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order((spec.bigEndian) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // E.g. tableOffset 100, entrySize 48 and index 2 give 196.
        long offsetToIndex = spec.tableOffset + (index * spec.entrySize);
        startUs = byteReader.readWord(buf, offsetToIndex + 0);
        endUs = byteReader.readLong(buf, offsetToIndex + 8);
        durationUs = byteReader.readLong(buf, offsetToIndex + 16);
        positionUs = byteReader.readLong(buf, offsetToIndex + 40);
    }
}
