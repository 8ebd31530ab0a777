/*
 * Reads one 16-byte index entry at initialOffset + entryNo * 16 as two 8-byte longs, key then
 * value, in the byte order chosen by endianSpec. For example, entry 2 at offset 100 reads its key
 * at 132 and its value at 140.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decode and contain segment index entry data.
 */
public class SegmentIndexEntry extends IndexEntryBase
{
    public SegmentIndexEntry(ByteReader reader, EndianSpec endianSpec, long initialOffset, int entryNo) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(endianSpec.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        long offset = initialOffset + (entryNo * 16);
        key = reader.readLong(buffer, offset);
        offset += 8;
        value = reader.readLong(buffer, offset);
    }
}
