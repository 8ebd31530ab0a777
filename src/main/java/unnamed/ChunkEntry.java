/*
 * Reads one 8-byte index entry, a 4-byte offset followed by a 4-byte size, in the file's byte
 * order. For example, instance 3 reads from baseOffset + 24 and baseOffset + 28.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChunkEntry extends IndexEntryBase {
	public ChunkEntry(ByteReader raFile, EndianSpec endianSpec, long baseOffset, int instance) throws IOException {
		final ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(endianSpec.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		// Each entry holds two 4-byte values.
		long offset = baseOffset + instance * 8;
		this.offset = raFile.readInt(buffer, offset);
		this.size = raFile.readInt(buffer, offset + 4L);
	}
}
